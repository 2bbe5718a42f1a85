package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.emu.EmuView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The game screen on the core stand-in: a GBA ROM of plain bytes. The stand-in's state file holds
 * the frame count as a little-endian long at offset 8.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest {
    private static final long MENU_SNAPSHOT = 2;
    private static final long MENU_RESET = 3;
    private static final long MENU_EXIT = 4;
    private static final long MENU_SAVE = 5;
    private static final long MENU_LOAD = 6;

    private Context context;
    private File rom;
    private ActivityController<SecondActivity> controller;
    private SecondActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.GBA);
        rom = new File(context.getFilesDir(), "game.gba");
        byte[] bytes = new byte[4096];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 37);
        }
        try (FileOutputStream out = new FileOutputStream(rom)) {
            out.write(bytes);
        }
    }

    @Test
    public void runsFramesSnapshotsAndExitsWithoutSaving() throws Exception {
        start(true);
        byte[] first = frame();
        sleep(300);
        assertFalse("the texture changes", Arrays.equals(first, frame()));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        tapMenu(MENU_SNAPSHOT);
        String toast = ShadowToast.getTextOfLatestToast();
        File snapshot = new File(toast.substring(toast.indexOf("\n\r") + 2));
        assertTrue(snapshot.exists());
        byte[] image = Files.readAllBytes(snapshot.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(480, picture.getWidth());
        assertEquals(320, picture.getHeight());
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < 480; x += 16) {
            colours.add(picture.getPixel(x, 100));
        }
        assertTrue("the stand-in's gradient", colours.size() > 4);

        exit(DialogInterface.BUTTON_NEUTRAL);
        assertFalse("no autosave", new File(slotPath(0)).exists());
    }

    @Test
    public void slotStateRestoresTheFrameCountAndExitSavesSlotZero() throws Exception {
        start(true);
        sleep(200);
        chooseSlot(MENU_SAVE, 3);
        // Paused, the save went straight to the core: the file is there at once.
        File slot3 = new File(slotPath(3));
        assertTrue(slot3.exists());
        assertNotNull(new AppSettings(context).getThumbnailPath(rom.getName(), 3));
        long saved = frameCount(slot3.getPath());

        controller.resume();
        sleep(700);
        long later = pausedFrameCount();
        assertTrue(later > saved + 10);

        controller.resume();
        chooseSlot(MENU_LOAD, 3);
        controller.resume();
        sleep(150);
        long restored = pausedFrameCount();
        assertTrue(restored >= saved && restored < later);

        controller.resume();
        exit(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(frameCount(slotPath(0)) >= restored);
    }

    @Test
    public void queuedLoadWaitsUntilFramesRun() throws Exception {
        start(true);
        sleep(400);
        exit(DialogInterface.BUTTON_POSITIVE);
        long autosave = frameCount(slotPath(0));
        assertTrue(autosave > 0);

        // Continue with the menu open from the start: the loop idles, runs no frame and holds the
        // queued autosave load back until frames run.
        controller = Robolectric.buildActivity(SecondActivity.class, intent(false)).create().start().postCreate(null);
        activity = controller.get();
        activity.findViewById(R.id.toolbar_item_menu_button).performClick();
        ShadowLooper.idleMainLooper();
        controller.resume().visible();
        sleep(300);
        assertTrue("no frame yet", Arrays.equals(new byte[frame().length], frame()));

        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        sleep(300);
        assertTrue(pausedFrameCount() >= autosave);
        controller.resume();
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void rewindSeekGoesBackByTheSlotsFromTheRight() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_list_rewind_gba", "1").commit();
        start(true);
        sleep(600);
        long now = pausedFrameCount();

        activity.findViewById(R.id.toolbar_item_rewind_button).performClick();
        ShadowLooper.idleMainLooper();
        MaterialDialog rewind = (MaterialDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) rewind.getCustomView().findViewById(R.id.rewindBar);
        assertEquals(15, bar.getMax());
        bar.setProgress(11);
        assertEquals("-1.0sec", ((TextView) rewind.getCustomView().findViewById(R.id.rewindText)).getText().toString());
        sleep(400);
        // Slot 4 back from the newest entry, plus the one preview frame.
        assertEquals(now - 3, savedFrameCount());

        rewind.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        controller.resume();
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void quickSaveGoesThroughTheLoopAndResetRestarts() throws Exception {
        start(true);
        sleep(500);
        activity.findViewById(R.id.toolbar_item_snap_shot_button).performClick();
        for (int i = 0; i < 50 && !new File(slotPath(0)).exists(); i++) {
            sleep(20);
        }
        long quick = frameCount(slotPath(0));
        assertTrue(quick > 10);

        tapMenu(MENU_RESET);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        sleep(100);
        assertTrue(pausedFrameCount() < quick);
        controller.resume();
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    private Intent intent(boolean newStart) {
        return new Intent(context, SecondActivity.class)
                .putExtra("ROM_FILE", rom.getAbsolutePath())
                .putExtra("UNARCHIVED_FILE", "")
                .putExtra("NEW_START", newStart)
                .putExtra("MODE", "NORMAL");
    }

    private void start(boolean newStart) {
        controller = Robolectric.buildActivity(SecondActivity.class, intent(newStart)).setup();
        activity = controller.get();
    }

    private byte[] frame() {
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.game_frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof EmuView) {
                ByteBuffer buffer = ((EmuView) frame.getChildAt(i)).getTexBuf().duplicate();
                buffer.position(0);
                byte[] bytes = new byte[buffer.capacity()];
                buffer.get(bytes);
                return bytes;
            }
        }
        throw new AssertionError("no EmuView in the game frame");
    }

    /** Pauses the activity, lets the loop settle and saves: the save goes straight to the core. */
    private long pausedFrameCount() throws Exception {
        controller.pause();
        sleep(200);
        return savedFrameCount();
    }

    private long savedFrameCount() throws Exception {
        File file = new File(context.getFilesDir(), "count.sta");
        activity.saveStateFile(file.getPath(), false);
        return frameCount(file.getPath());
    }

    private static long frameCount(String path) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN).getLong(8);
    }

    private String slotPath(int slot) {
        return new AppSettings(context).getDataPath(rom.getAbsolutePath(), AppSettings.Key.KEY_STATE_SAVE_DATA, slot);
    }

    private void tapMenu(long id) {
        activity.findViewById(R.id.toolbar_item_menu_button).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        MaterialSimpleListAdapter adapter = (MaterialSimpleListAdapter) list.getAdapter();
        layout(list);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getId() == id) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens the slot screen from the menu, taps the row and hands its result back while paused. */
    private void chooseSlot(long menuId, int slot) throws Exception {
        tapMenu(menuId);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(StateSaveActivity.class.getName(), request.getComponent().getClassName());
        StateSaveActivity slots = Robolectric.buildActivity(StateSaveActivity.class, request).setup().get();
        RecyclerView list = (RecyclerView) slots.findViewById(R.id.save_state_slot_list);
        layout(list);
        list.findViewHolderForAdapterPosition(slot).itemView.performClick();
        ShadowActivity shadow = shadowOf(slots);
        assertTrue(slots.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Integer.valueOf(slot), shadow.getResultIntent().getExtras().get("STATE_SELECTED_SLOT"));

        controller.pause();
        sleep(200);
        shadowOf(activity).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    private void exit(int button) {
        tapMenu(MENU_EXIT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    private static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
