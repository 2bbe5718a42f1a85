/*
 * Robolectric tests for AppSettings, run against the GBA console and a ROM path under the app's
 * files folder. They check that save, state and memory-card paths depend on kind and slot, and
 * that a state slot keeps its file and thumbnail until it is deleted. They also check that overlay
 * regions are stored per console and orientation, that a purchase removes ads, and that exporting
 * copies the save bytes.
 */
package com.cyderel.retrobox;

import android.content.Context;
import android.graphics.Bitmap;

import com.cyderel.retrobox.ads.AdType;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.layout.ButtonRegion;
import com.cyderel.retrobox.console.layout.InputKey;
import com.cyderel.retrobox.console.layout.Orientation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private Context context;
    private AppSettings settings;
    private String rom;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The console is chosen before AppSettings is built; the region test shows that stored
        // values depend on it.
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.GBA);
        settings = new AppSettings(context);
        rom = new File(context.getFilesDir(), "My_Game.gba").getAbsolutePath();
    }

    @Test
    public void pathsDependOnKindAndSlotAndAStateKeepsItsFile() throws Exception {
        String slot1 = settings.getDataPath(rom, AppSettings.Key.KEY_STATE_SAVE_DATA, 1);
        String slot2 = settings.getDataPath(rom, AppSettings.Key.KEY_STATE_SAVE_DATA, 2);
        assertNotEquals(slot1, slot2);
        // The slot list reads "MM/dd HH:mm" from the last two "_" parts of the name.
        assertTrue(slot1, new File(slot1).getName().matches("1_\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.sta"));
        assertTrue(settings.getDataPath(rom, AppSettings.Key.KEY_SAVE_DATA, 0).endsWith("My_Game.srm"));
        // The memory card path is a prefix ending in "_", not a whole file name.
        assertTrue(settings.getDataPath(rom, AppSettings.Key.KEY_MCD_DATA, 0).endsWith("My_Game_"));

        new FileOutputStream(slot1).close();
        settings.saveThumbnail("My_Game.gba", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 1);
        // Once the file exists, a fresh AppSettings returns that same path rather than a newly
        // time-stamped one.
        assertEquals(slot1, new AppSettings(context).getDataPath(rom, AppSettings.Key.KEY_STATE_SAVE_DATA, 1));
        assertTrue(new File(settings.getThumbnailPath("My_Game.gba", 1)).isFile());

        settings.deleteData(rom, AppSettings.Key.KEY_STATE_SAVE_DATA, 1);
        assertFalse(new File(slot1).exists());
        // Deleting the slot removes the state file and its thumbnail together.
        assertNull(settings.getThumbnailPath("My_Game.gba", 1));
    }

    @Test
    public void regionIsStoredPerConsoleAndOrientationUntilCleared() {
        // After the orientation come: hidden, 1600, left 10, top 20, right 110, bottom 60 and
        // scale 1. Width and height come out as 110-10=100 and 60-20=40.
        settings.saveRegion(InputKey.SOC, Orientation.PORTRAIT, false, 1600, 10, 20, 110, 60, 1f);

        ButtonRegion region = new AppSettings(context).getOverlayRegion(InputKey.SOC, Orientation.PORTRAIT);
        assertArrayEquals(new int[] {10, 20, 110, 60, 10, 20, 100, 40},
                new int[] {region.left, region.top, region.right, region.bottom, region.x, region.y, region.width, region.height});
        assertFalse(region.visible);
        // A left of -1 marks that no region is stored for that orientation.
        assertEquals(-1, settings.getOverlayRegion(InputKey.SOC, Orientation.LANDSCAPE).left);
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.NES);
        // After switching to NES, a new AppSettings no longer sees the GBA region.
        assertEquals(-1, new AppSettings(context).getOverlayRegion(InputKey.SOC, Orientation.PORTRAIT).left);

        settings.clearLayout();
        ButtonRegion cleared = settings.getOverlayRegion(InputKey.SOC, Orientation.PORTRAIT);
        assertEquals(-1, cleared.left);
        // A cleared region is visible again by default.
        assertTrue(cleared.visible);
    }

    @Test
    public void purchaseRemovesTheAds() {
        assertNotEquals(AdType.AdMode.NOT_NEED, settings.getAdMode());
        settings.setPurchased(true);
        // The purchase flag persists to a new instance.
        assertEquals(AdType.AdMode.NOT_NEED, new AppSettings(context).getAdMode());
    }

    @Test
    public void exportCopiesTheSaveData() throws Exception {
        String save = settings.getDataPath(rom, AppSettings.Key.KEY_SAVE_DATA, 0);
        byte[] data = {1, 2, 3, 4};
        Files.write(new File(save).toPath(), data);

        String copy = settings.getSaveFilePath(rom, AppSettings.Key.KEY_SAVE_DATA, 0);
        // Export goes to a separate path that holds identical bytes.
        assertNotEquals(save, copy);
        assertArrayEquals(data, Files.readAllBytes(new File(copy).toPath()));
    }
}
