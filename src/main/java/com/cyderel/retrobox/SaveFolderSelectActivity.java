/*
 * Lets the user pick a save-data folder by browsing directories or typing a path, then stores it
 * through ConsoleSettings. The path text field is the shared state: onCreate seeds it from the
 * stored save directory, refreshFileList lists the subdirectories of whatever path it holds, and
 * tapping a list entry rewrites the field and lists again. The select button stores the path only
 * after it can be created or written to, and reset clears the stored path and reloads the field.
 * An info button shows a help dialog, which onDestroy dismisses if it is still open.
 */
package com.cyderel.retrobox;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.console.ConsoleSettings;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity to allow a user to browse for and select a save folder.
 */
public class SaveFolderSelectActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the path being browsed; the listing and the select action both read their path from
     * this field's text, so it must be filled before refreshFileList runs.
     */
    private EditText pathInput;

    private ConsoleSettings folderStore;

    /**
     * Kept so onDestroy can dismiss a dialog that is still showing; replaced each time the info
     * button is pressed.
     */
    private AlertDialog confirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_folder_select);

        setupToolbar();

        folderStore = new ConsoleSettings(this);
        pathInput = findViewById(R.id.save_folder_select_path);

        // Filled before the first listing because refreshFileList reads its directory from this
        // field.
        pathInput.setText(folderStore.getSaveDirectory(true));

        setupButtons();
        refreshFileList();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_folder_select_button_info:
                showConfirmDialog();
                break;
            case R.id.save_folder_select_button_select:
                createSaveFolder();
                break;
            case R.id.save_folder_select_button_reset:
                resetSaveFolder();
                // Reset changes the field's text, so the list is rebuilt to match the new path.
                refreshFileList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window, which Android
        // reports as a leaked window.
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    private void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_save_folder_select);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupButtons() {
        Button selectButton = findViewById(R.id.save_folder_select_button_select);
        // Each button is wired only if the layout contains it, so a layout without one of them
        // does not crash.
        if (selectButton != null) {
            selectButton.setOnClickListener(this);
        }
        Button resetButton = findViewById(R.id.save_folder_select_button_reset);
        if (resetButton != null) {
            resetButton.setOnClickListener(this);
        }
        Button infoButton = findViewById(R.id.save_folder_select_button_info);
        if (infoButton != null) {
            infoButton.setOnClickListener(this);
        }
    }

    private void showConfirmDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.help_title_selecting_save_files));
        dialogBuilder.setMessage(getString(R.string.help_detail_selecting_save_files));
        // A null listener means OK simply closes the dialog.
        dialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
        confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    private void refreshFileList() {

        // The directory is whatever text the field holds, typed or navigated to, not necessarily
        // the stored save folder.
        final String filePath = pathInput.getText().toString();
        final File dir = new File(filePath);

        final ArrayList<String> fileList = new ArrayList<>();
        // listFiles returns null when the path is not a readable directory, and the list then
        // shows only the up entry.
        final File[] files = dir.listFiles();

        // Position 0 is always the up entry; the click handler relies on this to tell going up
        // apart from opening a subfolder.
        fileList.add(getString(R.string.folder_up));

        if (files != null) {
            for (File f : files) {
                // Only directories are listed, since the choice is a folder.
                if (f.isDirectory()) {
                    fileList.add(f.getName());
                }
            }
        }

        final ArrayAdapter<String> fileListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, fileList);
        ListView fileListView = findViewById(R.id.save_folder_select_file_list);
        if (fileListView != null) {
            fileListView.setAdapter(fileListAdapter);
            fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if (position == 0) {
                        // dir and filePath are captured when the list is built, so a tap acts on
                        // the listed path even if the field was edited since. getParent returns
                        // null at the root, so going up stops there.
                        String parentDir = dir.getParent();
                        if (parentDir == null) {
                            return;
                        }

                        if (!new File(parentDir).exists()) {
                            return;
                        }

                        pathInput.setText(parentDir);
                        refreshFileList();
                    } else {
                        // Example: while listing /sdcard, tapping saves sets the field to
                        // /sdcard/saves and lists again, which also attaches a new click handler
                        // holding the new path.
                        pathInput.setText(filePath + "/" + fileList.get(position));
                        refreshFileList();
                    }
                }
            });
        }
    }

    private void createSaveFolder() {

        final String selectedPath = pathInput.getText().toString();
        // Stays false unless directory creation or the write probe succeeds.
        boolean isValid = false;

        try {
            File newDir = new File(selectedPath);
            if (!newDir.exists()) {
                // mkdirs also creates any missing parent folders and returns false if it cannot
                // create the directory.
                isValid = newDir.mkdirs();
            } else {
                // Check that the existing folder is writable by creating and removing a test folder
                File testFile = new File(selectedPath + "/permission_test");
                isValid = testFile.mkdirs();
                // The probe folder is removed only if it was created, leaving the chosen folder as
                // it was.
                if (isValid) {
                    //noinspection ResultOfMethodCallIgnored
                    testFile.delete();
                }
            }
        } catch (SecurityException e) {
            // File calls throw SecurityException when a security manager denies access; that
            // counts as an unusable folder.
            e.printStackTrace();
            isValid = false;
        }

        if (!isValid) {
            Toast.makeText(this, R.string.save_folder_select_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // The path is stored exactly as entered; nothing is stored when the check fails.
        folderStore.setSaveDataPath(selectedPath);
        pathInput.setText(selectedPath);
        Toast.makeText(this, R.string.save_folder_select_succeeded, Toast.LENGTH_LONG).show();
    }

    private void resetSaveFolder() {
        folderStore.clearSaveDataPath();

        // The field is refilled from getSaveDirectory, so it shows the directory ConsoleSettings
        // reports once the stored path is cleared.
        pathInput.setText(folderStore.getSaveDirectory(true));

        Toast.makeText(this, R.string.save_folder_reset_done, Toast.LENGTH_LONG).show();
    }

}
