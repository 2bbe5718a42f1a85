/*
 * Tests the disk swap picker on its own by starting it with a SWAP_MODE, a maximum index and a ROM
 * path, clicking a list row, and reading the result it finishes with. Index mode answers with an
 * index, "all" mode with a file path from the ROM's folder, and Back cancels.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PsxDiskSwapActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * SWAP_MODE is "index" or "all"; SWAP_MAX_INDEX gives the row count in index mode;
     * ROM_FILE_PATH names the ROM whose folder "all" mode lists.
     */
    private PsxDiskSwapActivity start(String mode, int maxIndex, String romPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PsxDiskSwapActivity.class);
        intent.putExtra("SWAP_MODE", mode);
        intent.putExtra("SWAP_MAX_INDEX", maxIndex);
        intent.putExtra("ROM_FILE_PATH", romPath);
        return Robolectric.buildActivity(PsxDiskSwapActivity.class, intent).setup().get();
    }

    private void click(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The real item id is passed, so the click listener sees the same id a user's tap would
        // give.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void indexModeReturnsChosenIndex() {
        // SWAP_MAX_INDEX of 3 gives three rows; the ROM path need not exist in index mode.
        PsxDiskSwapActivity activity = start("index", 3, "/sdcard/game.m3u");
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());

        click(activity, 1);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(1, shadow.getResultIntent().getIntExtra("SWAP_INDEX", -1));
        // Index mode answers with SWAP_INDEX only, never SWAP_FILE.
        assertFalse(shadow.getResultIntent().hasExtra("SWAP_FILE"));
    }

    @Test
    public void fileModeReturnsChosenFileOfRomFolder() throws Exception {
        // Two files in one temporary folder; in "all" mode the rows come from the folder holding
        // ROM_FILE_PATH.
        File disc1 = folder.newFile("game_disc1.bin");
        File disc2 = folder.newFile("game_disc2.bin");
        PsxDiskSwapActivity activity = start("all", 1, disc1.getAbsolutePath());

        // Position 1 is expected to be game_disc2.bin, so game_disc1.bin must be listed before it.
        click(activity, 1);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(disc2.getAbsolutePath(), shadow.getResultIntent().getStringExtra("SWAP_FILE"));
    }

    @Test
    public void backCancels() {
        PsxDiskSwapActivity activity = start("index", 2, "/sdcard/game.m3u");

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
