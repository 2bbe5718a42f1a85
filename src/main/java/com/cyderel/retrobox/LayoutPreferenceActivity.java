/*
 * Shows a preference screen under a toolbar whose up arrow closes the activity. onCreate reads
 * getLayoutId and getTitleId, so a subclass that overrides them gets the same setup with its own
 * layout and title. Any such layout must contain the app_bar toolbar.
 */
package com.cyderel.retrobox;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.clashOfSuper.heroesMarvelCap.R;

/**
 * Hosts the per-console layout settings (LayoutPreferenceFragment, embedded by the layout).
 */
public class LayoutPreferenceActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitleId());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected int getLayoutId() {
        return R.layout.activity_layout_preference;
    }

    protected int getTitleId() {
        return R.string.layout_customization;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and only finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
