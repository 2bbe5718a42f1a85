/*
 * Shows a bundled help page in a WebView that has built-in zoom and no on-screen zoom buttons. The
 * page is chosen by the default locale, and the Up button finishes the activity. The WebView is
 * resumed in onResume and destroyed in onDestroy. The last started ActionMode is kept so onPause
 * can close it.
 */
package com.cyderel.retrobox;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.MenuItem;
import android.webkit.WebView;

import com.clashOfSuper.heroesMarvelCap.R;

import java.util.Locale;

public class HelpActivity extends AppCompatActivity {
    private WebView webView;
    private ActionMode actionMode;

    /**
     * Called when the activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setupToolbar();

        // Set zoom controls programmatically
        webView = findViewById(R.id.help_web_view);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays enabled while the zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);

        Locale currentLocale = Locale.getDefault();
        // Locale.JAPAN matches only Japanese with country JP; a default of plain Japanese or any
        // other locale loads help_e.html.
        if (Locale.JAPAN.equals(currentLocale)) {
            webView.loadUrl("file:///android_asset/html/help/help.html");
        } else {
            webView.loadUrl("file:///android_asset/html/help/help_e.html");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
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
     * Called when the activity is resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onDestroy() {
        // Destroyed before super.onDestroy, and no longer usable afterwards.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Holds the last mode started on this activity; it is not cleared when that mode ends, so
        // finish may run on a mode that has already ended.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        actionMode = mode;
    }

    /**
     * Sets up the toolbar to the support action bar toolbar
     */
    private void setupToolbar() {
        Toolbar utilityToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(utilityToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.help);
            actionBar.setDisplayHomeAsUpEnabled(true); // Show Up button
        }
    }
}
