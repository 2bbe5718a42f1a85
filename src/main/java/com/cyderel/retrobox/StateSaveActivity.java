/*
 * Builds sixteen save-state entries for the ROM whose path arrives in the ROM_FILE_PATH intent
 * extra and shows them in a RecyclerView through SaveSlotAdapter. Entry 0 is a reset-state entry
 * and entries 1 to 15 are numbered slots. For each entry AppSettings supplies a thumbnail path and
 * a data path, and the shown status and date come from whether that data file exists and from its
 * name. The lifecycle callbacks forward pause, resume and destroy to the two ad fields when they
 * are set.
 */
package com.cyderel.retrobox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.applovin.adview.AppLovinAdView;
import com.cyderel.retrobox.ads.BannerAd;
import com.cyderel.retrobox.adapter.SaveSlotAdapter;
import com.cyderel.retrobox.main.GameEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.clashOfSuper.heroesMarvelCap.R;

/**
 * Activity to allow the user to select a save state slot.
 */
public class StateSaveActivity extends AppCompatActivity {

    /**
     * Looks up each slot's thumbnail path and save-data path.
     */
    private AppSettings stateManager;

    /**
     * Each lifecycle callback checks these for null before using them.
     */
    private BannerAd bannerAd;
    private AppLovinAdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_state);

        setupToolbar();

        stateManager = new AppSettings(this);

        Intent intent = getIntent();
        // This path is used whole for data lookups and cut down to its file name for thumbnails.
        String romFilePath = intent.getStringExtra("ROM_FILE_PATH");

        List<GameEntry> slots = new ArrayList<>();

        String fileName = getFileName(romFilePath);

        // Index 0 is the reset entry and 1 to 15 become Slot1 to Slot15; the index is also the
        // slot position passed to AppSettings.
        for (int i = 0; i < 16; i++) {
            GameEntry slot = new GameEntry();

            if (i == 0) {
                slot.title = getString(R.string.save_state_activity_reset_state);
            } else {
                slot.title = "Slot" + i;
            }

            int position = i;

            // Thumbnails are keyed by the ROM file name alone, while save paths are looked up with the
            // full ROM path.
            slot.thumbnailPath = stateManager.getThumbnailPath(fileName, position);

            boolean fileExists = false;
            File saveFile = null;

            // A null path and a path to a missing file both show the no-data text as status;
            // otherwise the status is the file path itself.
            String path = stateManager.getDataPath(romFilePath, AppSettings.Key.KEY_STATE_SAVE_DATA, position);
            if (path == null) {
                path = getString(R.string.save_state_activity_status_no_data);
                fileExists = false;
            } else {
                saveFile = new File(path);
                fileExists = saveFile.exists();
                if (!fileExists) {
                    path = getString(R.string.save_state_activity_status_no_data);
                }
            }
            slot.status = path;

            String date;
            // Entry 0 never gets a date, even when its file exists.
            if (i != 0 && fileExists) {
                // The save file name ends with "_<date>_<time>", using '-' as separator inside both parts
                String baseName = stripExtension(saveFile.getName());
                try {
                    // The last underscore piece is the time and the one before it the date, so a
                    // base name game_A-B_C-D gives A/B C:D. With no underscore the index is -1,
                    // and the ArrayIndexOutOfBoundsException, a subclass of
                    // IndexOutOfBoundsException, leaves the date empty.
                    String timePart = baseName.split("_")[baseName.split("_").length - 1];
                    String datePart = baseName.split("_")[baseName.split("_").length - 2];
                    String time = timePart.replaceAll("-", ":");
                    String monthDay = datePart.replaceAll("-", "/");
                    date = monthDay + " " + time;
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    date = "";
                }
            } else {
                date = "";
            }
            slot.date = date;

            slots.add(slot);
        }

        setupRecyclerView(slots);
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
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }

        if (adView != null) {
            adView.b();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }

        if (adView != null) {
            adView.c();
        }
    }

    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        if (adView != null) {
            adView.d();
        }
        super.onDestroy();
    }

    private static String getFileName(final String path) {
        // Keeps only the last path component, so /roms/game.bin gives game.bin.
        return new File(path).getName();
    }

    private String stripExtension(String str) {
        int pos = str.lastIndexOf(".");
        // A dot at index 0 marks a hidden name such as .sav rather than an extension, so it stays
        // whole; a.b.c becomes a.b.
        if (pos == -1 || pos == 0) {
            return str;
        }
        return str.substring(0, pos);
    }

    private void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_save_state);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupRecyclerView(final List<GameEntry> slots) {
        final RecyclerView slotList = findViewById(R.id.save_state_slot_list);
        slotList.setLayoutManager(new LinearLayoutManager(this));
        // The list's size never depends on its content here, since all sixteen entries are built
        // once before the adapter is set.
        slotList.setHasFixedSize(true);
        slotList.setAdapter(new SaveSlotAdapter(this, slots));
    }
}
