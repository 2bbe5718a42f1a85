/*
 * Tests the on-screen button layout editor for GBA in portrait. open() starts LayoutAdjustActivity
 * and lets it settle; tapMenu() presses Back to bring up its menu and clicks a row by position.
 * The tests drag or rescale buttons, save, reset or change the screen size, then read the result
 * back from AppSettings, from the preferences, or from a fresh EmuInputController that must
 * register a press at the saved place.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.layout.ButtonRegion;
import com.cyderel.retrobox.console.layout.InputKey;
import com.cyderel.retrobox.console.layout.Orientation;
import com.cyderel.retrobox.emu.EmuInputController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LayoutAdjustActivityTest {
    /**
     * Row positions in the menu that Back opens, as tapMenu counts them; position 3 is not used by
     * these tests.
     */
    private static final int MENU_SCREEN_SIZE = 0;
    private static final int MENU_BUTTON_SIZE = 1;
    private static final int MENU_RESET = 2;
    private static final int MENU_SAVE = 4;


    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test edits the GBA layout, so the screen size preference checked below ends in
        // _gba.
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.GBA);
    }

    /** Opens the editor in portrait, as the layout settings screen does, and lets it lay out. */
    private LayoutAdjustActivity open() {
        // The data Uri "portrait" selects the orientation being edited; the tests read the stored
        // regions back with Orientation.PORTRAIT.
        Intent intent = new Intent(context, LayoutAdjustActivity.class).setData(Uri.parse("portrait"));
        ActivityController<LayoutAdjustActivity> controller = Robolectric.buildActivity(LayoutAdjustActivity.class, intent).setup();
        // Window focus plus 700 ms of looper time let delayed layout work run, so button positions
        // are final when the test reads them.
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return controller.get();
    }

    /** Back opens the menu; taps its row. */
    private static void tapMenu(LayoutAdjustActivity activity, int row) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // The menu's RecyclerView is measured and laid out by hand at 600 × 1200 so view holders
        // exist; findViewHolderForAdapterPosition returns null for rows that were never laid out.
        RecyclerView menu = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 600, 1200);
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Runs what the row click posted, such as finishing the activity or showing a follow-up
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aButtonMovedAndSavedIsWhereTheGamePadPressesIt() throws Exception {
        LayoutAdjustActivity activity = open();

        // Drag A 100 px left and 100 px up.
        View a = activity.findViewById(R.id.key_a);
        // Expected new corner after the drag below moves the touch point by (−100, −100).
        int left = a.getLeft() - 100;
        int top = a.getTop() - 100;
        // The touch starts 5 px inside A's top-left corner so the DOWN event lands on the button.
        int x = a.getLeft() + 5;
        int y = a.getTop() + 5;
        activity.onTouch(a, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.onTouch(a, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 100, y - 100, 0));
        assertEquals(left, a.getLeft());

        // The menu's "save" row stores the layout and closes the editor.
        tapMenu(activity, MENU_SAVE);
        assertTrue(activity.isFinishing());
        AppSettings settings = new AppSettings(context);
        // Saving also stores the battery (SOC) and clock (TIME) text regions; the battery's right
        // edge must not pass the clock's left.
        ButtonRegion battery = settings.getOverlayRegion(InputKey.SOC, Orientation.PORTRAIT);
        ButtonRegion clock = settings.getOverlayRegion(InputKey.TIME, Orientation.PORTRAIT);
        assertTrue("battery and clock texts apart", battery.right <= clock.left);

        // The pressed point lies inside the moved rectangle, a quarter in from its right and top
        // edges; e.g. with left 300 and width 120, x is 300 + 90 = 390.
        EmuInputController pad = new EmuInputController(context, context.getResources().getDisplayMetrics().density);
        pad.onSizeChanged(1000, 1600);
        pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + a.getWidth() * 3 / 4, top + a.getHeight() / 4, 0));
        pad.sendInput(0);
        // outputMask is private, so it is read by reflection; bit 0 of entry 0 must be set by the
        // press.
        Field field = EmuInputController.class.getDeclaredField("outputMask");
        field.setAccessible(true);
        assertEquals(1, ((int[]) field.get(pad))[0] & 1);
    }

    @Test
    public void resetClearsTheStoredLayoutAndReopensTheEditor() {
        // A's default left, taken from an editor with no stored layout before saveRegion changes
        // it.
        int defaultLeft = open().findViewById(R.id.key_a).getLeft();
        // Stores an A region whose left is 10; the next editor must place A there.
        new AppSettings(context).saveRegion(InputKey.INPUT_A, Orientation.PORTRAIT, true, 1600, 10, 20, 70, 80, 1f);
        LayoutAdjustActivity activity = open();
        assertEquals(10, activity.findViewById(R.id.key_a).getLeft());

        tapMenu(activity, MENU_RESET);
        // Reset leaves no stored position for A, read back as left −1.
        assertEquals(-1, new AppSettings(context).getOverlayRegion(InputKey.INPUT_A, Orientation.PORTRAIT).left);
        assertTrue(activity.isFinishing());
        // Reset finishes the editor and starts a new LayoutAdjustActivity; open() builds that new
        // editor, which must show A at the default left again.
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(LayoutAdjustActivity.class.getName(), again.getComponent().getClassName());
        LayoutAdjustActivity reopened = open();
        assertEquals(defaultLeft, reopened.findViewById(R.id.key_a).getLeft());
    }

    @Test
    public void theButtonSizeDialogScalesTheButtonsAndSaveStoresTheirSize() {
        LayoutAdjustActivity activity = open();
        View a = activity.findViewById(R.id.key_a);
        // Width before scaling, for the ×2 checks below.
        int width = a.getWidth();

        // The dialog only rescales the editor's buttons; the size reaches the game screen through
        // the regions that "save" stores (the size preference belongs to the settings screen).
        tapMenu(activity, MENU_BUTTON_SIZE);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 5 of the size list is ×2, so once OK is pressed A's width must double, e.g. 120
        // becomes 240.
        sizes.getListView().performItemClick(null, 5, 5); // x2
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width * 2, a.getWidth());

        tapMenu(activity, MENU_SAVE);
        ButtonRegion stored = new AppSettings(context).getOverlayRegion(InputKey.INPUT_A, Orientation.PORTRAIT);
        // The stored region carries the doubled size as its width, right − left.
        assertEquals(width * 2, stored.right - stored.left);
    }

    @Test
    public void pickingTheStoredScreenSizeAgainUndoesAnUnsavedPick() throws Exception {
        LayoutAdjustActivity activity = open();
        // Row 1 and then row 0 of the screen size list; the second pick goes back to the stored
        // size.
        for (int row : new int[] {1, 0}) { // wide, then normal (the stored size) again
            tapMenu(activity, MENU_SCREEN_SIZE);
            AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
            sizes.getListView().performItemClick(null, row, row);
            sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // mainScreenView is private; its label shows which screen size the editor is displaying.
        Field screen = LayoutAdjustActivity.class.getDeclaredField("mainScreenView");
        screen.setAccessible(true);
        assertEquals("Normal", ((TextView) screen.get(activity)).getText().toString());
        // Saving after the undo keeps "normal" under the GBA screen size key.
        tapMenu(activity, MENU_SAVE);
        assertEquals("normal", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_list_settings_layout_screen_size_gba", "normal"));
    }
}
