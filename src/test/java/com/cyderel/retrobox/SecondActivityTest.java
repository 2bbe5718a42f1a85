/*
 * Runs the full game screen, SecondActivity, with an emulation loop on its own thread, and checks
 * the loop's results from outside. The checks read the texture buffer pixel by pixel and read
 * frame counts from state files the activity writes. Tests wait in real time with sleep() while
 * the loop runs, then pause the activity so the loop settles before reading. Most tests end with
 * exit(): BUTTON_NEUTRAL leaves without saving and BUTTON_POSITIVE saves slot 0. Menu rows are
 * found by item id, and results from the slot, disk and cheat screens are handed back with
 * receiveResult.
 */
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
import android.graphics.Rect;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.cheat.CheatManager;
import com.cyderel.retrobox.cheat.CheatManagerTest;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.layout.InputKey;
import com.cyderel.retrobox.console.layout.Orientation;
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
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The game screen on the core stand-in: a GBA ROM of plain bytes. The stand-in's state file holds
 * the frame count as a little-endian long at offset 8.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest {
    /**
     * Item ids of the game menu rows, matched by tapMenu against MaterialSimpleListAdapter ids,
     * not list positions.
     */
    private static final long MENU_OPTIONS = 0;
    private static final long MENU_VIEW = 1;
    private static final long MENU_SNAPSHOT = 2;
    private static final long MENU_RESET = 3;
    private static final long MENU_EXIT = 4;
    private static final long MENU_SAVE = 5;
    private static final long MENU_LOAD = 6;
    private static final long MENU_CHEAT = 7;
    private static final long MENU_DISK_SWAP = 8;
    private static final long MENU_FDS_SIDE = 9;

    /**
     * start() sets controller and activity; intent() reads rom and mode, so useRom and any change
     * to mode must come before start().
     */
    private Context context;
    private File rom;
    private String mode = "NORMAL";
    private ActivityController<SecondActivity> controller;
    private SecondActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.GBA);
        rom = new File(context.getFilesDir(), "game.gba");
        byte[] bytes = new byte[4096];
        for (int i = 0; i < bytes.length; i++) {
            // Patterned bytes rather than zeros, so the picture differs from that of the zero ROMs
            // used later; e.g. i = 7 gives 259, stored as (byte) 3.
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
        // Frames keep running, so the texture read 300 ms later differs from the first.
        assertFalse("the texture changes", Arrays.equals(first, frame()));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The running game posts exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        tapMenu(MENU_SNAPSHOT);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast text holds the snapshot path after the "\n\r" pair; the + 2 skips those two
        // characters.
        File snapshot = new File(toast.substring(toast.indexOf("\n\r") + 2));
        assertTrue(snapshot.exists());
        byte[] image = Files.readAllBytes(snapshot.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(480, picture.getWidth());
        assertEquals(320, picture.getHeight());
        Set<Integer> colours = new HashSet<>();
        // Samples row 100 every 16 pixels, 30 points in all, and needs more than four different
        // colours, so a flat picture fails.
        for (int x = 0; x < 480; x += 16) {
            colours.add(picture.getPixel(x, 100));
        }
        assertTrue("the stand-in's gradient", colours.size() > 4);

        exit(DialogInterface.BUTTON_NEUTRAL);
        // The neutral exit must not write the slot-0 autosave.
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
        // Frames counted in the slot-3 state; the later checks compare against it.
        long saved = frameCount(slot3.getPath());

        // The slot screen left the activity paused, so resume lets the loop run on for 700 ms.
        controller.resume();
        sleep(700);
        long later = pausedFrameCount();
        assertTrue(later > saved + 10);

        // pausedFrameCount paused it again; resume before opening the menu for the load.
        controller.resume();
        chooseSlot(MENU_LOAD, 3);
        controller.resume();
        sleep(150);
        long restored = pausedFrameCount();
        // After loading slot 3 and running 150 ms, the count lies between the saved one and the
        // later one, which shows the load went back in time.
        assertTrue(restored >= saved && restored < later);

        controller.resume();
        exit(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The positive exit autosaves into slot 0 with at least the frames counted after the load.
        assertTrue(frameCount(slotPath(0)) >= restored);
    }

    @Test
    public void slotScreenShowsASaveWhoseNameHasNoDate() throws Exception {
        // A state file named "1_.sta", with nothing after the underscore, in the same folder as
        // the real slot files.
        File slot1 = new File(new File(slotPath(1)).getParentFile(), "1_.sta");
        assertTrue(slot1.createNewFile());
        Intent intent = new Intent(context, StateSaveActivity.class).putExtra("ROM_FILE_PATH", rom.getAbsolutePath());
        StateSaveActivity slots = Robolectric.buildActivity(StateSaveActivity.class, intent).setup().get();
        // The slot screen still lists all 16 rows instead of failing on that name.
        assertEquals(16, ((RecyclerView) slots.findViewById(R.id.save_state_slot_list)).getAdapter().getItemCount());
    }

    @Test
    public void queuedLoadWaitsUntilFramesRun() throws Exception {
        start(true);
        sleep(400);
        exit(DialogInterface.BUTTON_POSITIVE);
        // Autosave from the first run; the continued run below must reach at least this count.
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
        // A texture that is still all zeros means no frame has been drawn.
        assertTrue("no frame yet", Arrays.equals(new byte[frame().length], frame()));

        // Closing the menu lets frames run, and the held-back autosave load is applied.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        sleep(300);
        assertTrue(pausedFrameCount() >= autosave);
        controller.resume();
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void rewindSeekGoesBackByTheSlotsFromTheRight() throws Exception {
        // Rewind setting "1" for GBA; with it the bar below has a maximum of 15.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_list_rewind_gba", "1").commit();
        start(true);
        sleep(600);
        long now = pausedFrameCount();

        activity.findViewById(R.id.toolbar_item_rewind_button).performClick();
        ShadowLooper.idleMainLooper();
        MaterialDialog rewind = (MaterialDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) rewind.getCustomView().findViewById(R.id.rewindBar);
        assertEquals(15, bar.getMax());
        // With a maximum of 15, progress 11 is 15 − 11 = 4 slots back from the right end.
        bar.setProgress(11);
        assertEquals("-1.0sec", ((TextView) rewind.getCustomView().findViewById(R.id.rewindText)).getText().toString());
        sleep(400);
        // Slot 4 back from the newest entry, plus the one preview frame.
        assertEquals(now - 3, savedFrameCount());

        // Accepts the rewind before the usual neutral exit.
        rewind.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        controller.resume();
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void quickSaveGoesThroughTheLoopAndResetRestarts() throws Exception {
        start(true);
        sleep(500);
        activity.findViewById(R.id.toolbar_item_snap_shot_button).performClick();
        // The quick save goes through the loop thread, so this polls up to 50 × 20 ms for the
        // slot-0 file to appear.
        for (int i = 0; i < 50 && !new File(slotPath(0)).exists(); i++) {
            sleep(20);
        }
        long quick = frameCount(slotPath(0));
        assertTrue(quick > 10);

        tapMenu(MENU_RESET);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        sleep(100);
        // After reset and 100 ms of running, the count is below the quick-saved count, so the game
        // started over.
        assertTrue(pausedFrameCount() < quick);
        controller.resume();
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void fastForwardTogglesOrHoldsTheLoopsSpeed() throws Exception {
        start(true);
        // EmuRouter's FPS target is static, so it is read straight after start as the normal
        // speed.
        double normal = EmuRouter.getFpsTarget();
        View fast = activity.findViewById(R.id.toolbar_item_fast_button);
        touch(fast, MotionEvent.ACTION_DOWN);
        // The default type is a toggle: a press doubles the target and the label shows x2.0; a
        // second press brings it back.
        assertEquals(normal * 2, EmuRouter.getFpsTarget(), 0.001);
        assertEquals("x2.0", ((TextView) fast.findViewById(R.id.toolbar_item_fast_text_view)).getText().toString());
        touch(fast, MotionEvent.ACTION_UP);
        assertEquals("toggle stays fast", normal * 2, EmuRouter.getFpsTarget(), 0.001);
        touch(fast, MotionEvent.ACTION_DOWN);
        assertEquals(normal, EmuRouter.getFpsTarget(), 0.001);
        exit(DialogInterface.BUTTON_NEUTRAL);

        // Hold type with factor 4: the speed is ×4 only while the button is held down.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_list_fast_forward_type", "hold")
                .putString("key_list_fast_forward_gba", "4").commit();
        start(true);
        fast = activity.findViewById(R.id.toolbar_item_fast_button);
        touch(fast, MotionEvent.ACTION_DOWN);
        assertEquals(normal * 4, EmuRouter.getFpsTarget(), 0.001);
        touch(fast, MotionEvent.ACTION_UP);
        assertEquals(normal, EmuRouter.getFpsTarget(), 0.001);
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void viewSizeIsStoredOnApplyOnly() {
        start(true);
        tapMenu(MENU_VIEW);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 3 of the size list stored as "full" once the positive button is pressed.
        sizes.getListView().performItemClick(null, 3, 3);
        tapButton(DialogInterface.BUTTON_POSITIVE);
        String key = "key_list_settings_layout_screen_size_gba";
        assertEquals("full", PreferenceManager.getDefaultSharedPreferences(context).getString(key, null));

        tapMenu(MENU_VIEW);
        sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        sizes.getListView().performItemClick(null, 4, 4);
        // A different pick closed with the negative button leaves the stored value unchanged.
        tapButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("full", PreferenceManager.getDefaultSharedPreferences(context).getString(key, null));
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void optionsSetAutoRepeatAndSendTouchesToPlayerTwo() throws Exception {
        useRom(ConsoleSettings.ConsoleType.NES, "game.nes", new byte[4096]);
        // Stores the A button over (0, 0)–(300, 400) in portrait, so the touch at (150, 300) below
        // lands on it.
        new AppSettings(context).saveRegion(InputKey.INPUT_A, Orientation.PORTRAIT, true, 400, 0, 0, 300, 400, 1f);
        start(true);
        tapMenu(MENU_OPTIONS);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Rows 1 and 2 of the options list are ticked: B auto-repeat and touches to player 2.
        options.getListView().performItemClick(null, 1, 1);
        options.getListView().performItemClick(null, 2, 2);
        tapButton(DialogInterface.BUTTON_POSITIVE);

        tapMenu(MENU_OPTIONS);
        options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = options.getListView();
        // Laid out so the checked state of each row can be read back.
        layout(rows);
        assertFalse(rows.isItemChecked(0));
        assertTrue("B repeats", rows.isItemChecked(1));
        assertTrue("player 2", rows.isItemChecked(2));
        tapButton(DialogInterface.BUTTON_POSITIVE);

        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 300, 0));
        sleep(300);
        pauseLoop();
        // The core draws player 2's A press at (4, 20) and player 1's at (4, 4); only the player 2
        // mark may show.
        assertEquals("A of player 2", 0x07E0, pixel(4, 20));
        assertFalse("not player 1", pixel(4, 4) == 0xF800);
        controller.resume();
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void bannerSitsAboveTheGameAndTouchesLandBelowIt() throws Exception {
        useRom(ConsoleSettings.ConsoleType.NES, "game.nes", new byte[4096]);
        // A region only 40 px tall, so a touch counts only if its y is taken relative to the game
        // frame.
        new AppSettings(context).saveRegion(InputKey.INPUT_A, Orientation.PORTRAIT, true, 400, 0, 0, 300, 40, 1f);
        start(true);
        ShadowLooper.idleMainLooper();
        View banner = ((ViewGroup) activity.findViewById(R.id.video_frame_admob_base)).getChildAt(0);
        assertTrue(banner.getHeight() > 40);
        // The game frame starts right below the banner.
        assertEquals(banner.getHeight(), activity.findViewById(R.id.game_frame).getTop());

        // Touches 20 px into the frame, e.g. y = 70 for a 50 px banner, which is inside A's 0–40
        // band once the banner is taken off.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, banner.getHeight() + 20, 0));
        sleep(300);
        pauseLoop();
        assertEquals("A of player 1", 0xF800, pixel(4, 4));
        controller.resume();
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void fdsSideSwitchInvertsTheStandInsBlue() throws Exception {
        useRom(ConsoleSettings.ConsoleType.NES, "game.fds", new byte[4096]);
        // mode is read by intent(), so it is set before start().
        mode = "FDS";
        start(true);
        sleep(300);
        pauseLoop();
        // Side A shows the normal blue ramp of a zero ROM.
        assertTrue(zeroRomRow(false));

        controller.resume();
        tapMenu(MENU_FDS_SIDE);
        sleep(300);
        pauseLoop();
        // After the side switch the blue ramp is inverted.
        assertTrue("side B", zeroRomRow(true));
        controller.resume();
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void diskSwapChangesTheDiskByIndexOrFile() throws Exception {
        byte[] letters = new byte[4096];
        Arrays.fill(letters, (byte) 'A');
        // disk1 is all 'A' bytes and disk2 all zeros, so zeroRomRow tells which disk is loaded.
        File disk1 = file("disk1.bin", letters);
        file("disk2.bin", new byte[4096]);
        // The .m3u playlist lists both disks, which gives SWAP_MAX_INDEX 2 in index mode.
        useRom(ConsoleSettings.ConsoleType.PSX, "game.m3u", "disk1.bin\ndisk2.bin\n".getBytes());
        start(true);

        tapMenu(MENU_DISK_SWAP);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("index", request.getStringExtra("SWAP_MODE"));
        assertEquals(2, request.getIntExtra("SWAP_MAX_INDEX", 0));
        PsxDiskSwapActivity swap = Robolectric.buildActivity(PsxDiskSwapActivity.class, request).setup().get();
        ((ListView) swap.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        // Paused around the result, as a screen returning from another activity would be.
        controller.pause();
        shadowOf(activity).receiveResult(request, shadowOf(swap).getResultCode(), shadowOf(swap).getResultIntent());
        controller.resume();
        sleep(300);
        pauseLoop();
        assertTrue("disk 2 of zeros", zeroRomRow(false));

        // A file answer, as "all" mode gives, switches back to disk1 by path.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SWAP_FILE", disk1.getPath()));
        controller.resume();
        sleep(300);
        pauseLoop();
        assertFalse("disk 1", zeroRomRow(false));
        controller.resume();
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void enabledCheatsReachTheCoreAtStartAndAfterTheCheatScreen() throws Exception {
        CheatManager cheats = new CheatManager(context, rom.getAbsolutePath());
        // An enabled entry with two code lines and a disabled one with one line; only enabled
        // lines reach the core, so the first count is 2.
        cheats.save("two codes", "AAAA 1111\nBBBB 2222", true, 0, CheatManager.CheatOperation.USER_ADD);
        cheats.save("off", "CCCC 3333", false, 1, CheatManager.CheatOperation.USER_ADD);
        start(true);
        sleep(300);
        pauseLoop();
        assertEquals(2, cheatMarks());

        controller.resume();
        // Enabling the second entry adds 1 line.
        cheats.setEnabled(1, true);
        tapMenu(MENU_CHEAT);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        CheatActivity screen = Robolectric.buildActivity(CheatActivity.class, request).setup().get();
        // The core refuses a malformed code; a good one is checked line by line.
        shadowOf(screen).clickMenuItem(R.id.menu_cheat_add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> inputs = CheatManagerTest.views(dialog.getWindow().getDecorView(), EditText.class);
        // A malformed code keeps the dialog open and leaves the stored codes unchanged.
        inputs.get(1).setText("ZZ$$%%!!");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        CheatManager stored = new CheatManager(context, rom.getAbsolutePath());
        stored.load(false);
        assertEquals(Arrays.asList("AAAA 1111\nBBBB 2222", "CCCC 3333"), stored.codes);
        inputs.get(1).setText("DDDD 4444\nEEEE 5555");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        screen.finish();
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        sleep(300);
        pauseLoop();
        // Marks add up to 2 + 1 from the enabled entries and 2 from the new two-line code, which
        // makes 5.
        assertEquals(5, cheatMarks());
        controller.resume();
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void statusOverlayAndFpsTextShowWhenAsked() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("checkbox_show_screen_battery_soc", true)
                .putBoolean("checkbox_show_screen_time", true).putBoolean("checkbox_other_debug_show_fps", true).commit();
        // A sticky battery broadcast of level 17 out of scale 20, which shows as 17 / 20 = 85%.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 17).putExtra(BatteryManager.EXTRA_SCALE, 20));
        new AppSettings(context).setPurchased(true); // no banner above the game frame
        start(true);
        assertEquals("85%", ((TextView) activity.findViewById(R.id.status_overlay_socs)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.status_overlay_time)).getText().toString().matches("\\d\\d:\\d\\d"));

        sleep(700);
        // Idles a second of looper time so the FPS text gets updated.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.game_frame);
        // The FPS text is the last child of the game frame.
        String fps = ((TextView) frame.getChildAt(frame.getChildCount() - 1)).getText().toString();
        assertTrue(fps, fps.matches("\\d+\\.\\d fps") && Double.parseDouble(fps.split(" ")[0]) > 0);
        Rect[] texts = {onScreen(activity.findViewById(R.id.status_overlay_socs)),
                onScreen(activity.findViewById(R.id.status_overlay_time)), onScreen(frame.getChildAt(frame.getChildCount() - 1))};
        // Compares pairs (0, 1), (1, 2) and (2, 0), so no two of the three texts overlap on
        // screen.
        for (int i = 0; i < 3; i++) {
            assertFalse(Rect.intersects(texts[i], texts[(i + 1) % 3]));
        }
        exit(DialogInterface.BUTTON_NEUTRAL);
    }

    /**
     * Extras SecondActivity is started with; the game menu test sends the same set.
     */
    private Intent intent(boolean newStart) {
        return new Intent(context, SecondActivity.class)
                .putExtra("ROM_FILE", rom.getAbsolutePath())
                .putExtra("UNARCHIVED_FILE", "")
                .putExtra("NEW_START", newStart)
                .putExtra("MODE", mode);
    }

    /**
     * setup() runs the lifecycle through resume, so the loop is running when this returns.
     */
    private void start(boolean newStart) {
        controller = Robolectric.buildActivity(SecondActivity.class, intent(newStart)).setup();
        activity = controller.get();
    }

    /**
     * Copies the whole texture from position 0 up to capacity. It reads a duplicate, so the view's
     * own buffer position is left alone. It throws if the game frame has no EmuView.
     */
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

    /** Makes a ROM of these bytes for this console the one the screen starts with. */
    private void useRom(ConsoleSettings.ConsoleType type, String name, byte[] bytes) throws Exception {
        // The console is set before start() so the screen runs this ROM with that console's
        // settings.
        new ConsoleSettings(context).setConsole(type);
        rom = file(name, bytes);
    }

    /**
     * Writes the bytes into the files dir, replacing any file of that name.
     */
    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * The view's rectangle in screen coordinates, so views under different parents can be
     * compared.
     */
    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Touches at (1, 1), just inside the view's corner.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /** RGB 565 pixel of the picture (the stand-in's rows are getMaxWidth pixels apart). */
    private int pixel(int x, int y) {
        // The byte offset is (y × getMaxWidth() + x) × 2; e.g. if getMaxWidth() were 256, (4, 20)
        // reads offset (20 × 256 + 4) × 2 = 10248. The short is masked to 0–65535.
        return ByteBuffer.wrap(frame()).order(ByteOrder.nativeOrder()).getShort((y * EmuRouter.getMaxWidth() + x) * 2) & 0xFFFF;
    }

    /**
     * Whether row 100 is the stand-in's picture of a ROM of zeros: green 100 / 4, blue x / 8
     * (inverted on FDS side B), white where the moving bar is.
     */
    private boolean zeroRomRow(boolean inverted) {
        for (int x = 0; x < EmuRouter.getWidth(); x++) {
            int pixel = pixel(x, 100);
            // Blue is x / 8 kept to 5 bits, e.g. x = 100 gives 12, or 31 − 12 = 19 when inverted.
            int blue = inverted ? 31 - (x >> 3 & 31) : x >> 3 & 31;
            // White pixels (0xFFFF) are skipped; every other pixel needs the expected blue in bits
            // 0–4 and green 25 in bits 5–10.
            if (pixel != 0xFFFF && ((pixel & 31) != blue || (pixel >> 5 & 63) != 25)) {
                return false;
            }
        }
        return true;
    }

    /** The stand-in marks each cheat it holds with a cyan square along the bottom. */
    private int cheatMarks() {
        int marks = 0;
        // Counts consecutive marks 6 px apart, at x = 3, 9, 15 and so on, 5 px above the bottom
        // edge, stopping at the first pixel that is not 0x07FF.
        while (pixel(3 + marks * 6, EmuRouter.getHeight() - 5) == 0x07FF) {
            marks++;
        }
        return marks;
    }

    private void pauseLoop() throws Exception {
        // Pausing asks the loop to stop; the 200 ms of real time let its thread finish the current
        // frame.
        controller.pause();
        sleep(200);
    }

    /** Pauses the activity, lets the loop settle and saves: the save goes straight to the core. */
    private long pausedFrameCount() throws Exception {
        pauseLoop();
        return savedFrameCount();
    }

    /**
     * Saves to count.sta, overwriting it each time, and reads the frame count back. It does not
     * pause, so callers pause first when they need a settled count.
     */
    private long savedFrameCount() throws Exception {
        File file = new File(context.getFilesDir(), "count.sta");
        activity.saveStateFile(file.getPath(), false);
        return frameCount(file.getPath());
    }

    private static long frameCount(String path) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN).getLong(8);
    }

    private String slotPath(int slot) {
        // State file path of a slot for the current rom; slot 0 is also where the autosave and the
        // quick save go.
        return new AppSettings(context).getDataPath(rom.getAbsolutePath(), AppSettings.Key.KEY_STATE_SAVE_DATA, slot);
    }

    private void tapMenu(long id) {
        // Opens the toolbar menu and runs the looper so the dialog is shown.
        activity.findViewById(R.id.toolbar_item_menu_button).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        MaterialSimpleListAdapter adapter = (MaterialSimpleListAdapter) list.getAdapter();
        // Lays out the list so view holders exist for every row.
        layout(list);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Clicks each row whose id matches, whatever its position in the menu.
            if (adapter.getItem(i).getId() == id) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        // Runs what the click posted, such as a dialog or an activity start.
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
        // The slot screen returns the slot number under STATE_SELECTED_SLOT.
        assertEquals(Integer.valueOf(slot), shadow.getResultIntent().getExtras().get("STATE_SELECTED_SLOT"));

        // The activity is paused and the loop given time to stop before the result arrives.
        controller.pause();
        sleep(200);
        shadowOf(activity).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    private void exit(int button) {
        // The exit dialog's neutral button leaves without saving, and its positive button saves
        // slot 0 and finishes.
        tapMenu(MENU_EXIT);
        tapButton(button);
    }

    /**
     * Presses a button of the newest AlertDialog, then runs what it posted.
     */
    private static void tapButton(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * 480 × 4000 is tall enough for every row, including the 16 slot rows, to get a view holder.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    /**
     * Real time rather than looper time, since the emulation loop runs on its own thread.
     */
    private static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
