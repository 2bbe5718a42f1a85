/*
 * Shows the global settings screen. When the user confirms its reset entry, it clears a fixed set
 * of audio, video, input, layout, autofire and snapshot values from the default shared
 * preferences. The reset removes the keys, applies the change and fills absent keys from
 * pref_global's defaults. It then passes fixed numbers to several slider preferences, shows a
 * toast and restarts the activity without animation.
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
import com.pavelsikun.seekbarpreference.SeekBarPreference;

public class GlobalPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_global);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        boolean rv;
        final String key = preference.getKey();

        // Only this key is handled here; every other click goes to the base class. Returning true
        // keeps the base class from also handling the reset entry.
        if (key != null && key.equals("key_global_settings_all_reset")) {
            new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.title_reset_setting))
                .setMessage(getString(R.string.help_reset_setting))
                .setPositiveButton(getString(R.string.pref_dialog_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            resetSettings(preference);

                            // Restarting with the activity's own intent rebuilds every preference
                            // from the reset values, and the zero transitions suppress the
                            // animations.
                            getActivity().finish();
                            getActivity().overridePendingTransition(0, 0);
                            startActivity(getActivity().getIntent());
                            getActivity().overridePendingTransition(0, 0);
                        }
                    }).show();

            rv = true;
        } else {
            rv = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return rv;
    }

    private void resetSettings(Preference preference) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("list_settings_layout_direction_key");
        editor.remove("list_video_filter_mode_key");
        editor.remove("checkbox_other_debug_show_fps");
        editor.remove("checkbox_audio_active_key");
        // Because apply changes the in-memory map at once, every removal in this list is already
        // visible when setDefaultValues runs below.
        editor.remove("key_audio_volume");
        editor.remove("list_audio_delay_key");
        editor.remove("pref_vpad_alpha_key");
        editor.remove("list_input_vibrate_key");
        editor.remove("list_input_slanting_key");
        editor.remove("key_list_input_button_margin");
        editor.remove("checkbox_input_ab_detect_key");
        editor.remove("list_layout_toolbar_key");
        editor.remove("list_layout_system_bar_key");
        editor.remove("checkbox_show_screen_battery_soc");
        editor.remove("checkbox_show_screen_time");

        // Autofire
        editor.remove("key_input_a_repeat");
        editor.remove("key_input_b_repeat");
        editor.remove("key_input_x_repeat");
        editor.remove("key_input_y_repeat");

        editor.remove("checkbox_auto_hide_virtual_input_key");
        editor.remove("key_list_auto_save_when_game_exit");
        editor.remove("key_list_other_snap_shot_size");
        editor.remove("list_other_snap_shot_format_key");
        editor.remove("key_list_fast_forward_type");
        // This path is written rather than removed, so the key exists when setDefaultValues runs
        // and keeps the written value instead of any XML default.
        editor.putString("key_settings_save_data_path", "");

        editor.apply();

        // Fills in, from pref_global's declared defaults, every removed key that the XML declares.
        // Keys it does not declare stay absent.
        PreferenceManager.setDefaultValues(preference.getContext(), R.xml.pref_global, true /* read defaults again */);

        // findPreference looks the key up in this fragment's own screen. Both gain sliders get
        // 100, and neither gain key is in the removal list above.
        final SeekBarPreference leftGain= (SeekBarPreference) findPreference("key_audio_gain_left");
        leftGain.a(100);
        final SeekBarPreference rightGain= (SeekBarPreference) findPreference("key_audio_gain_right");
        rightGain.a(100);

        // The alpha slider also gets 100, after its key was removed and refilled from the defaults
        // above.
        final SeekBarPreference padAlpha= (SeekBarPreference) findPreference("pref_vpad_alpha_key");
        padAlpha.a(100);

        // Each of the four repeat sliders gets 2, after the same four keys were removed and
        // refilled above.
        final SeekBarPreference aRepeat= (SeekBarPreference) findPreference("key_input_a_repeat");
        aRepeat.a(2);
        final SeekBarPreference bRepeat= (SeekBarPreference) findPreference("key_input_b_repeat");
        bRepeat.a(2);
        final SeekBarPreference xRepeat= (SeekBarPreference) findPreference("key_input_x_repeat");
        xRepeat.a(2);
        final SeekBarPreference yRepeat= (SeekBarPreference) findPreference("key_input_y_repeat");
        yRepeat.a(2);

        // Shown before the click handler finishes and restarts the activity. It uses the
        // preference's context, not the fragment's activity.
        Toast.makeText(preference.getContext(), R.string.info_settings_reset,
            Toast.LENGTH_LONG).show();
    }
}
