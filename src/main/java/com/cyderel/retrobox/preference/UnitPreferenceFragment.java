/*
 * Shows the per-console unit settings by asking a ConsoleSettings, built on the application
 * context, for a preference resource, then inflating it once in onCreate.
 */
package com.cyderel.retrobox.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.cyderel.retrobox.console.ConsoleSettings;

/**
 * Per-console unit (core) settings, embedded by unit_preference_activity. The screen is the
 * console's unit preference XML.
 */
@SuppressWarnings("deprecation")
public class UnitPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first, because PreferenceFragment creates its preference manager here and
        // addPreferencesFromResource needs it.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(new ConsoleSettings(getActivity().getApplicationContext()).getUnitPreferences());
    }
}
