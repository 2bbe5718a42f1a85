/*
 * Lets the user browse folders and choose one as the extraction destination. The constructor wires
 * up the list and the buttons, then shows startDir. Each row click changes currentDir and calls
 * showDir, which rebuilds dirNames in place; the adapter is bound to that same list. Select
 * dismisses the dialog and then passes currentDir to the listener. Cancel only dismisses, so the
 * listener is not called.
 */
package com.cyderel.retrobox.extract;

import android.app.Activity;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.clashOfSuper.heroesMarvelCap.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder browser for the extraction destination. Row 0 goes up (never above the root directory),
 * the other rows open a sub folder; the select button hands the shown folder to the listener.
 */
public class ExtractDirDialog extends AppCompatDialog {

    /**
     * Receives the chosen directory
     */
    public interface DirSelectedListener {
        void onDirSelected(String directory);
    }

    private final DirSelectedListener listener;
    private final String rootDir;
    /**
     * Changed only by row clicks. If startDir is not below rootDir, the rootDir check never
     * matches, and going up stops only at the file system root.
     */
    private String currentDir;
    /**
     * Backs the adapter in place. Index 0 is always the ".." row, so list position i is dirNames
     * entry i.
     */
    private final ArrayList<String> dirNames = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private final TextView pathText;

    public ExtractDirDialog(Activity activity, DirSelectedListener listener, String startDir, String rootDir) {
        super(activity, R.style.Theme_AppCompat_Light_Dialog);
        this.listener = listener;
        this.rootDir = rootDir;
        this.currentDir = startDir;
        setContentView(R.layout.dialog_extract_dir);
        setTitle(R.string.list_extract_dir_title);

        pathText = findViewById(R.id.extract_dir_path);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, dirNames);
        ListView dirList = findViewById(R.id.extract_dir_list);
        dirList.setAdapter(adapter);
        dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Going up is refused when currentDir equals rootDir or has no parent. The list is
                // still rebuilt and shows the same folder.
                if (position == 0) {
                    String parentDir = new File(currentDir).getParent();
                    if (parentDir != null && !new File(currentDir).equals(new File(ExtractDirDialog.this.rootDir))) {
                        currentDir = parentDir;
                    }
                } else {
                    // Descends into the clicked folder. The name comes from the last showDir
                    // listing, so it was an existing subfolder when the list was built.
                    currentDir = new File(currentDir, dirNames.get(position)).getAbsolutePath();
                }
                showDir();
            }
        });

        findViewById(R.id.extract_dir_select_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before calling the listener, so the listener runs with the dialog
                // already closed.
                dismiss();
                ExtractDirDialog.this.listener.onDirSelected(currentDir);
            }
        });
        findViewById(R.id.extract_dir_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        showDir();
    }

    /**
     * Lists the sub folders of the current directory
     */
    private void showDir() {
        pathText.setText(currentDir);
        dirNames.clear();
        dirNames.add("..");
        // listFiles returns null for a missing or unreadable folder. Only the up row is then
        // shown, so the user can still go back.
        File[] files = new File(currentDir).listFiles();
        if (files != null) {
            // Sorts by File order, which on Android's Unix paths is case-sensitive, so "Zeta"
            // comes before "alpha".
            Arrays.sort(files);
            for (File file : files) {
                // Plain files are left out of the list, so only folders can be chosen.
                if (file.isDirectory()) {
                    dirNames.add(file.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
