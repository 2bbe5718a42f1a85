/*
 * Shows the display settings screen from an XML resource and intercepts clicks on three keys. The
 * reset key asks for confirmation. It then removes four stored display values from the default
 * shared preferences, writes the XML defaults back and restarts the host activity without
 * animation, so the screen shows the defaults. The box-art and language keys show a help dialog
 * and then get the base class's normal click handling.
 */
package com.cyderel.retrobox.preference;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.clashOfSuper.heroesMarvelCap.R;

public class DisplayPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // resetSettings reads this same resource again for its defaults, so the screen and the
        // reset use one set of declared values.
        addPreferencesFromResource(R.xml.pref_display);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        boolean rv;
        final String key = preference.getKey();

        // The null check covers preferences declared without a key. Setting true below marks the
        // click as handled, so the base class does nothing more for the reset entry.
        if (key != null && key.equals("key_settings_display_reset")) {
            new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.title_reset_setting))
                .setMessage(getString(R.string.help_reset_setting))
                .setPositiveButton(getString(R.string.pref_dialog_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            resetSettings(preference);

                            // Finishing the activity and restarting it with its own intent
                            // rebuilds the screen, so every preference shows its reset value. The
                            // zero transitions turn off the close and open animations.
                            getActivity().finish();
                            getActivity().overridePendingTransition(0, 0);
                            startActivity(getActivity().getIntent());
                            getActivity().overridePendingTransition(0, 0);
                        }
                    }).show();

            rv = true;
        } 
		else if (key != null && key.equals("key_settings_display_enable_box_art")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
            // Reads the clicked key's stored value, which is false when absent. The help dialog
            // appears only when the value is true, and the base class handles the click either
            // way.
            if (prefs.getBoolean(key, false)) {
                new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.title_box_art))
                    .setMessage(getString(R.string.help_box_art))
                    .setPositiveButton(getString(R.string.pref_dialog_ok), null).show();
            }
            rv = super.onPreferenceTreeClick(
                preferenceScreen, preference);
        } 
		else if (key != null && key.equals("key_settings_display_language")) {
            new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.title_language_key))
                .setMessage(getString(R.string.help_language_key))
                .setPositiveButton(getString(R.string.pref_dialog_ok), null).show();
            rv = super.onPreferenceTreeClick(preferenceScreen, preference);
        } else {
            rv = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return rv;
    }

    private void resetSettings(Preference preference) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());

        SharedPreferences.Editor editor = prefs.edit();

        // Removing the keys, rather than writing values, leaves them absent, and that is what lets
        // setDefaultValues fill them in below.
        editor.remove("key_settings_display_language");
        editor.remove("key_settings_display_view_type");
        editor.remove("key_settings_display_enable_box_art");
        editor.remove("settings_display_show_box_art");

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the setDefaultValues call that follows already sees these keys as missing.
        editor.apply();

        // With readAgain set to true the XML is parsed again. Defaults are written only for keys
        // that are not present, so the four removed keys return to their declared defaults and all
        // other keys keep their values.
        PreferenceManager.setDefaultValues(preference.getContext(), R.xml.pref_display, true /* read defaults again */);

        Toast.makeText(preference.getContext(), R.string.info_settings_reset,
            Toast.LENGTH_LONG).show();
    }
}
