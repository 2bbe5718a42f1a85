/*
 * Tests that the save folder chosen from the global settings is where save data goes. It takes the
 * save folder preference's own intent, starts SaveFolderSelectActivity with it, types a new path
 * and presses select. It then checks that the folder was created and that AppSettings now puts a
 * ROM's save path inside it.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.console.ConsoleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveFolderSelectActivityTest {

    @Test
    @SuppressWarnings("deprecation")
    public void chosenFolderReceivesTheSaveData() {
        Context context = RuntimeEnvironment.getApplication();
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.GBA);
        File folder = new File(context.getFilesDir(), "my_saves");

        // The global settings' save folder entry opens this screen.
        GlobalPreferenceActivity settings = Robolectric.buildActivity(GlobalPreferenceActivity.class).setup().get();
        // The preference's own intent is used, so the test fails if the entry stops pointing at
        // this screen.
        Intent entry = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.global_preference_fragment))
                .findPreference("key_settings_save_data_path").getIntent();
        assertEquals(SaveFolderSelectActivity.class.getName(), entry.getComponent().getClassName());
        SaveFolderSelectActivity activity = Robolectric.buildActivity(SaveFolderSelectActivity.class, entry).setup().get();
        ((EditText) activity.findViewById(R.id.save_folder_select_path)).setText(folder.getAbsolutePath());
        activity.findViewById(R.id.save_folder_select_button_select).performClick();

        assertTrue(folder.isDirectory());
        String rom = new File(context.getFilesDir(), "game.gba").getAbsolutePath();
        // The save path of any ROM must now lie inside the chosen folder; adding the separator
        // stops a sibling such as my_saves2 from matching.
        String savePath = new AppSettings(context).getDataPath(rom, AppSettings.Key.KEY_SAVE_DATA, 0);
        assertTrue(savePath, savePath.startsWith(folder.getAbsolutePath() + File.separator));
    }
}
