/*
 * Reuses LayoutPreferenceActivity's toolbar and up-button handling, and only swaps in the display
 * layout and title through the two hooks that its onCreate reads.
 */
package com.cyderel.retrobox;

import com.clashOfSuper.heroesMarvelCap.R;

/**
 * Hosts the display settings (DisplayPreferenceFragment, embedded by the layout), the same way
 * LayoutPreferenceActivity hosts the layout settings.
 */
public class DisplayPreferenceActivity extends LayoutPreferenceActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_display_preference;
    }

    @Override
    protected int getTitleId() {
        return R.string.list_menu_display_settings;
    }
}
