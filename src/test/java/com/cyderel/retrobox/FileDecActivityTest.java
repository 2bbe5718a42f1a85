/*
 * Robolectric tests for the archive extraction screen. The first extracts a zip holding a NES ROM,
 * with the async task forced to run inline, then checks the file, the result flag and the main
 * game list. The second restores the screen from a state saved mid-extraction with no task alive
 * and checks that it can still finish. The third opens the destination picker, checks its title,
 * and checks that choosing a folder fills the destination field.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.console.ConsoleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileDecActivityTest {

    @Test
    public void extractedRomShowsInTheGameList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The NES console is selected so that the main screen lists the extracted .nes file.
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.NES);
        File dir = new File(context.getFilesDir(), "downloads");
        dir.mkdirs();
        File zip = new File(dir, "archive.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("packed.nes"));
            // A few bytes are enough, since only the file's presence and name are checked.
            out.write(new byte[] {'N', 'E', 'S', 0x1a, 2, 1});
            out.closeEntry();
        }
        // The task runs in place; its result is then posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });

        Intent intent = new Intent(context, FileDecActivity.class).putExtra("FILE", zip.getAbsolutePath());
        FileDecActivity activity = Robolectric.buildActivity(FileDecActivity.class, intent).setup().get();
        activity.findViewById(R.id.file_dec_extract_btn).performClick();
        // Drains the posted result so its effects happen before the asserts.
        ShadowLooper.idleMainLooper();

        // The entry lands in the archive's own folder.
        assertTrue(new File(dir, "packed.nes").isFile());
        activity.finish();
        // The result tells the caller that a file was added.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("NEW_FILE_ADDED", false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // listedNames is a helper in MainActivityTest that reads the names shown in the main list.
        assertTrue(MainActivityTest.listedNames(main).contains("packed.nes"));
    }

    @Test
    public void restoredAfterTheProcessWasKilledMidExtractionTheScreenCanClose() {
        Context context = RuntimeEnvironment.getApplication();
        File zip = new File(context.getFilesDir(), "archive.zip");
        Bundle saved = new Bundle(); // saved while an extraction ran; no task runs in this process
        saved.putBoolean("IN_PROGRESS", true);
        Intent intent = new Intent(context, FileDecActivity.class).putExtra("FILE", zip.getAbsolutePath());
        // setup(saved) hands the bundle to onCreate, as if the process had been restarted.
        FileDecActivity activity = Robolectric.buildActivity(FileDecActivity.class, intent).setup(saved).get();
        activity.finish();
        // The stale in-progress flag must not block finish.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destinationPickerShowsItsTitleAndSetsTheFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.NES);
        File zip = new File(context.getFilesDir(), "archive.zip");
        // An empty zip is enough, because nothing is extracted here.
        new ZipOutputStream(new FileOutputStream(zip)).close();
        Intent intent = new Intent(context, FileDecActivity.class).putExtra("FILE", zip.getAbsolutePath());
        FileDecActivity activity = Robolectric.buildActivity(FileDecActivity.class, intent).setup().get();

        activity.findViewById(R.id.file_dec_destination_extend_button).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.title);
        // The picker shows its title view with the extraction folder title.
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(activity.getString(R.string.list_extract_dir_title), title.getText().toString());

        String shown = ((TextView) dialog.findViewById(R.id.extract_dir_path)).getText().toString();
        dialog.findViewById(R.id.extract_dir_select_button).performClick();
        ShadowLooper.idleMainLooper();
        // Select copies the path shown in the picker into the destination field.
        assertEquals(shown, ((EditText) activity.findViewById(R.id.file_dec_destination_text)).getText().toString());
    }
}
