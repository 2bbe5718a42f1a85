/*
 * Shows the global settings layout under a support toolbar titled with the global settings string,
 * and the Up button closes the screen through finish().
 */
package com.cyderel.retrobox;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.clashOfSuper.heroesMarvelCap.R;

/**
 * Shows the global preference screen
 */
public class GlobalPreferenceActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_preference);
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        // Only the Up/Home item is handled here; other items go to the superclass, whose result is
        // returned.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    /**
     * Sets up the toolbar to the support action bar toolbar
     */
    private void setupToolbar() {
        Toolbar utilityToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(utilityToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_global_settings);
            actionBar.setDisplayHomeAsUpEnabled(true); // Show Up button
        }
    }
}
