/*
 * Exercises macro parsing and the macro screen under Robolectric. Key strings split on commas into
 * steps. A plus joins several buttons into one step whose code is the OR of their key codes. An
 * unknown label yields -1 when parsed, but the edit dialog refuses it. After every step the screen
 * test reads macros back through a freshly loaded MacroManager, so the assertions check what was
 * saved.
 */
package com.cyderel.retrobox.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.MacroActivity;
import com.cyderel.retrobox.cheat.CheatManagerTest;
import com.cyderel.retrobox.console.ConsoleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MacroManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keyLabelsParse() {
        ConsoleSettings console = new ConsoleSettings(context);
        console.setConsole(ConsoleSettings.ConsoleType.NES);
        List<String> labels = Arrays.asList(console.getButtonLabels());
        // Codes are looked up by label position, so the expected values follow whatever codes the
        // NES layout gives A and B.
        int a = console.getKeyCodes()[labels.indexOf("A")];
        int b = console.getKeyCodes()[labels.indexOf("B")];

        MacroManager macros = new MacroManager(context);
        // Three steps: A alone, A with B held together, and PUNCH, which is not an NES label; the
        // selected-code queries below read this entry.
        macros.addEntry("combo", 50, "A,A+B,PUNCH", true);
        assertEquals(3, macros.countSelectedCodes());
        assertEquals(50, macros.getSelectedInterval());
        assertEquals(a, macros.getKeyCode(0));
        // A step joined with + holds both buttons at once, so its code is the bitwise OR of the
        // two.
        assertEquals(a | b, macros.getKeyCode(1));
        // The unknown label is kept as a step with code -1 rather than dropped, which is why the
        // count above is 3.
        assertEquals(-1, macros.getKeyCode(2));
    }

    /**
     * A new manager that loads what was persisted, so a check cannot pass on the activity's
     * in-memory copy alone.
     */
    private static MacroManager stored(Context context) {
        MacroManager macros = new MacroManager(context);
        macros.load();
        return macros;
    }

    @Test
    public void macrosAreAddedChosenAndDeleted() {
        // The console is set before the activity is built, so the key strings typed below are
        // checked against SNES labels.
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.SNES);
        MacroActivity activity = Robolectric.buildActivity(MacroActivity.class).setup().get();

        // Menu item id 1 opens the add form; its EditTexts are, in order, name, interval and key
        // string, as the reads at the edit step confirm.
        shadowOf(activity).clickMenuItem(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> inputs = CheatManagerTest.views(dialog.getWindow().getDecorView(), EditText.class);
        inputs.get(0).setText("Hadouken");
        inputs.get(1).setText("120");
        inputs.get(2).setText("DOWN,RIGHT,A+B");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Hadouken"), stored(context).names);
        // Adding saves the macro but does not select it, so no codes are active yet.
        assertEquals(0, stored(context).countSelectedCodes());

        // A tap makes it the active macro, which the game screen then plays.
        ListView list = (ListView) activity.findViewById(R.id.macro_list);
        list.performItemClick(null, 0, 0);
        MacroManager macros = stored(context);
        assertEquals(3, macros.countSelectedCodes());
        // The interval typed in the dialog, 120, is stored and reported as given.
        assertEquals(120, macros.getSelectedInterval());

        // A long tap offers edit and delete. Edit refuses an empty field or a key that is no
        // button label, and keeps the macro active.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        inputs = CheatManagerTest.views(dialog.getWindow().getDecorView(), EditText.class);
        // Item 0 of the long-tap menu is edit, and its form starts with the macro's current key
        // string.
        assertEquals("DOWN,RIGHT,A+B", inputs.get(2).getText().toString());
        inputs.get(2).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // On invalid input the positive button shows the macro_invalid toast and leaves the dialog
        // open instead of dismissing it.
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.macro_invalid), ShadowToast.getTextOfLatestToast());
        inputs.get(2).setText("UP,JUMP");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        // JUMP is no SNES label, so the save is refused and the stored key string is unchanged.
        assertEquals(Arrays.asList("DOWN,RIGHT,A+B"), stored(context).codes);
        // A space after the comma is accepted: both LEFT and A resolve below.
        inputs.get(2).setText("LEFT, A");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        macros = stored(context);
        // The edited macro stays the selected one, now with two steps.
        assertEquals(2, macros.countSelectedCodes());
        ConsoleSettings console = new ConsoleSettings(context);
        List<String> labels = Arrays.asList(console.getButtonLabels());
        assertEquals(console.getKeyCodes()[labels.indexOf("LEFT")], macros.getKeyCode(0));
        assertEquals(console.getKeyCodes()[labels.indexOf("A")], macros.getKeyCode(1));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the same menu deletes the macro, leaving no names stored.
        actions.performItemClick(null, 1, 1);
        assertEquals(0, stored(context).names.size());
    }
}
