/*
 * Tests for CheatManager's per-ROM cheat file and for the CheatActivity screen that edits it.
 * Cheats are kept as the parallel lists titles, codes and enabledFlags, which save() writes and
 * load() reads back; stored() builds a new manager for the same ROM, so each check sees what
 * reached the file rather than the in-memory lists. The activity tests click menu items, dialog
 * buttons and list rows, and reach the private action mode by reflection to run edit, delete and
 * clone.
 */
package com.cyderel.retrobox.cheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ListViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.CheatActivity;
import com.cyderel.retrobox.cheat.CheatManager.CheatOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheatManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The ROM file never exists; its path only selects the cheat file, which the clone test shows
     * is cheats/game.nes.txt under the app's files directory.
     */
    private final String rom = "/sdcard/roms/game.nes";

    /** The views of that type under view, in layout order. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        // Depth-first, a parent before its children, so in the cheat dialog index 0 is the title
        // field and index 1 the code field, which the tests rely on.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // The instanceof check sits in the loop condition, so a plain view skips the loop and
        // returns only itself, if it matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private CheatManager stored() {
        CheatManager manager = new CheatManager(context, rom);
        manager.load(false);
        return manager;
    }

    @Test
    public void cheatFileRoundTrip() {
        CheatManager manager = new CheatManager(context, rom);
        manager.load(true);
        // A tab in the title, a multi-line code and, below, a backslash in a title must all
        // survive the write and read unchanged.
        assertTrue(manager.save("Lives\t99", "00FF-09" + System.getProperty("line.separator") + "00FE-01", true, 0, CheatOperation.USER_ADD));
        assertTrue(manager.save("Back\\slash", "C0DE", false, 1, CheatOperation.USER_ADD));

        CheatManager loaded = stored();
        assertEquals(manager.titles, loaded.titles);
        assertEquals(manager.codes, loaded.codes);
        // The flags read back as written: true for the first cheat, false for the second.
        assertEquals(Arrays.asList(true, false), loaded.enabledFlags);
        // A different ROM path reads a separate file, so it sees none of these cheats.
        CheatManager other = new CheatManager(context, "/sdcard/roms/other.nes");
        other.load(false);
        assertEquals(0, other.titles.size());
    }

    @Test
    public void cheatsAddEditDeleteEnablePersist() throws Exception {
        Intent intent = new Intent(context, CheatActivity.class).putExtra("ROM_FILE_PATH", rom);
        CheatActivity activity = Robolectric.buildActivity(CheatActivity.class, intent).setup().get();

        // Add: an empty code is refused and the dialog stays open.
        shadowOf(activity).clickMenuItem(R.id.menu_cheat_add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> inputs = views(dialog.getWindow().getDecorView(), EditText.class);
        // Only the title is filled; with an empty code the save is refused, a toast appears and
        // nothing reaches the file.
        inputs.get(0).setText("Lives");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.cheat_save_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored().titles.size());
        // The same dialog, now with a code, saves and closes.
        inputs.get(1).setText("00FF-09");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Lives"), stored().titles);

        // Enable: the row's switch turns the cheat off.
        ListViewCompat list = (ListViewCompat) activity.findViewById(R.id.cheat_list);
        // The row is built straight from the adapter; the test relies on its switch and row views
        // carrying the adapter's listeners.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.cheat_item_switch).performClick();
        assertEquals(Arrays.asList(false), stored().enabledFlags);

        // Edit: select the row, then the action mode's edit item.
        row.findViewById(R.id.cheat_item_row).performClick();
        // Clicking the row starts the action mode that the edit item belongs to.
        actionMode(activity).getMenu().performIdentifierAction(R.id.menu_cheat_edit, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        views(dialog.getWindow().getDecorView(), EditText.class).get(1).setText("00FF-10");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("00FF-10"), stored().codes);
        // Editing the code keeps the cheat's disabled flag.
        assertEquals(Arrays.asList(false), stored().enabledFlags);

        // Delete: select the row, then the action mode's delete item and OK.
        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.cheat_item_row).performClick();
        actionMode(activity).getMenu().performIdentifierAction(R.id.menu_cheat_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper runs so the delete confirmation's click, delivered by message, reaches the
        // file and the adapter.
        ShadowLooper.idleMainLooper();
        assertEquals(0, stored().titles.size());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void cloneAppendsACopyThatTheDialogEdits() throws Exception {
        // A disabled cheat is stored before the activity loads, so the list starts with one row.
        stored().save("Lives", "00FF-09", false, 0, CheatOperation.USER_ADD);
        Intent intent = new Intent(context, CheatActivity.class).putExtra("ROM_FILE_PATH", rom);
        CheatActivity activity = Robolectric.buildActivity(CheatActivity.class, intent).setup().get();
        ListViewCompat list = (ListViewCompat) activity.findViewById(R.id.cheat_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.cheat_item_row).performClick();
        actionMode(activity).getMenu().performIdentifierAction(R.id.menu_cheat_clone, 0);
        // Cloning writes the copy, titled with " - Copy" appended, before any dialog is shown.
        assertEquals(Arrays.asList("Lives", "Lives - Copy"), stored().titles);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> inputs = views(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("Lives - Copy", inputs.get(0).getText().toString());
        inputs.get(1).setText("00FF-63");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("00FF-09", "00FF-63"), stored().codes);
        assertEquals(2, list.getAdapter().getCount());

        // A copy that cannot be stored opens no edit dialog.
        File file = new File(new File(context.getFilesDir(), "cheats"), "game.nes.txt");
        // Replacing the cheat file with a directory makes the next save fail; the && means mkdir
        // runs only once the delete has succeeded.
        assertTrue(file.delete() && file.mkdir());
        list.getAdapter().getView(0, null, list).findViewById(R.id.cheat_item_row).performClick();
        actionMode(activity).getMenu().performIdentifierAction(R.id.menu_cheat_clone, 0);
        // The latest dialog is still the earlier edit dialog, so the failed clone opened none and
        // only showed the failure toast.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(context.getString(R.string.cheat_save_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Reads the activity's private action mode; it only exists after a row has been selected.
     */
    private static ActionMode actionMode(CheatActivity activity) throws Exception {
        Field field = CheatActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }
}
