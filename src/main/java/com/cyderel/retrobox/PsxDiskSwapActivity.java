package com.cyderel.retrobox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.clashOfSuper.heroesMarvelCap.R;

/**
 * Disk swap screen started by SecondActivity. SWAP_MODE "index" lists DISK1..DISKn for the
 * SWAP_MAX_INDEX images of the loaded disk list and returns the 0-based SWAP_INDEX; any other mode
 * lists the files in the folder of ROM_FILE_PATH and returns the chosen path as SWAP_FILE. Back
 * returns RESULT_CANCELED.
 */
public class PsxDiskSwapActivity extends AppCompatActivity {

    private boolean indexMode;
    private final List<String> files = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.dialog_menu_title_disk_swap);

        Intent intent = getIntent();
        indexMode = "index".equals(intent.getStringExtra("SWAP_MODE"));

        List<String> labels = new ArrayList<>();
        if (indexMode) {
            int maxIndex = intent.getIntExtra("SWAP_MAX_INDEX", 1);
            for (int i = 0; i < maxIndex; i++) {
                labels.add("DISK" + (i + 1));
            }
        } else {
            String romPath = intent.getStringExtra("ROM_FILE_PATH");
            File folder = romPath != null ? new File(romPath).getParentFile() : null;
            File[] list = folder != null ? folder.listFiles() : null;
            if (list != null) {
                Arrays.sort(list);
                for (File file : list) {
                    if (file.isFile()) {
                        files.add(file.getAbsolutePath());
                        labels.add(file.getName());
                    }
                }
            }
        }

        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                if (indexMode) {
                    result.putExtra("SWAP_INDEX", position);
                } else {
                    result.putExtra("SWAP_FILE", files.get(position));
                }
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(listView);
    }
}
