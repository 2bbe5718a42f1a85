package com.cyderel.retrobox;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.clashOfSuper.heroesMarvelCap.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user pick the BIOS file of the current console. Row 0 goes up a folder, a folder row
 * opens it, and a file row stores the file as the BIOS and finishes with RESULT_OK.
 */
public class PsxFileSelectActivity extends AppCompatActivity {

    private AppSettings settings;
    private File dir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psx_file_select);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.select_bios);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        settings = new AppSettings(this);

        // Starts in the folder of the current BIOS, or at the storage root when there is none.
        File bios = new File(settings.getBiosPath());
        dir = bios.isFile() ? bios.getParentFile() : Environment.getExternalStorageDirectory();
        refreshFileList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshFileList() {
        final ArrayList<File> files = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        files.add(dir.getParentFile());
        names.add("..");

        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File f : children) {
                files.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }

        ListView listView = findViewById(R.id.psx_file_select_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                File file = files.get(position);
                if (file == null) {
                    return;
                }
                if (file.isDirectory()) {
                    dir = file;
                    refreshFileList();
                } else {
                    settings.setBiosPath(file.getAbsolutePath());
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
