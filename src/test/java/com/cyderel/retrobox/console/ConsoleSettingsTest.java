/*
 * Tests that ConsoleSettings keeps the chosen console, its key and button data, the supported ROM
 * types and the save folder, and that a new instance sees what another instance wrote.
 */
package com.cyderel.retrobox.console;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConsoleSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chosenConsoleGivesItsKeysAndButtons() {
        // Written through one instance and read through another, so the choice must be persisted,
        // not held in the object.
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.SNES);

        ConsoleSettings console = new ConsoleSettings(context);
        assertEquals("SNES", console.getConsoleCode());
        assertTrue(console.isConsole("SNES"));
        assertEquals("key_list_rewind_snes", console.appendConsoleSuffix("key_list_rewind"));
        assertTrue(console.hasXYButtons());
        assertFalse(console.hasExtraButtons());
        // Button labels and key codes are parallel arrays and must have equal length.
        assertEquals(console.getButtonLabels().length, console.getKeyCodes().length);
    }

    @Test
    public void onlyTheConsoleRomsAreSupported() {
        ConsoleSettings console = new ConsoleSettings(context);
        console.setConsole(ConsoleSettings.ConsoleType.GBA);

        // The extension is matched without regard to case, so ".GBA" is accepted for GBA.
        assertTrue(console.isSupportedFile("/sdcard/games/Game.GBA", false));
        assertFalse(console.isSupportedFile("/sdcard/games/Game.nes", false));
        assertFalse(console.isSupportedFile("/sdcard/games/Game.zip", false));
        // The second argument admits zip archives, which are refused without it.
        assertTrue(console.isSupportedFile("/sdcard/games/Game.zip", true));
    }

    @Test
    public void saveFolderIsTheChosenOneUntilCleared() {
        ConsoleSettings console = new ConsoleSettings(context);
        String defaultDir = console.getSaveDirectory(true);
        File chosen = new File(context.getFilesDir(), "saves");

        console.setSaveDataPath(chosen.getAbsolutePath());
        assertEquals(chosen.getAbsolutePath(), new ConsoleSettings(context).getSaveDirectory(true));
        // Setting the path also creates the folder.
        assertTrue(chosen.isDirectory());

        console.clearSaveDataPath();
        // Clearing the path falls back to the default read before it was set.
        assertEquals(defaultDir, console.getSaveDirectory(true));
    }
}
