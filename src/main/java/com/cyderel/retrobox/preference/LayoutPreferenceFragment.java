/*
 * Builds a layout settings screen for one console and resets that console's stored values on
 * request. ConsoleSettings chooses the XML resource when the fragment is created. The
 * ConsoleSettings object and the resource id stay in fields, so resetSettings removes keys for the
 * same console code and reloads defaults from the same resource. After the user confirms, the keys
 * are removed, defaults are written back, AppSettings is refreshed and the activity restarts
 * without animation.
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
import com.cyderel.retrobox.AppSettings;
import com.cyderel.retrobox.console.ConsoleSettings;

@SuppressWarnings("deprecation")
public class LayoutPreferenceFragment extends PreferenceFragment {

    /**
     * Created in onCreate and read again in resetSettings for the console code. It is null until
     * onCreate has run, and the reset path depends on that order.
     */
    private ConsoleSettings layoutConfig;
    /**
     * The resource id from layoutConfig. It is used both to build the screen and as the source of
     * defaults on reset, which keeps the two in step.
     */
    private int layoutResource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from the application context. The console it reports decides which preference
        // resource the screen loads.
        layoutConfig = new ConsoleSettings(getActivity().getApplicationContext());
        layoutResource = layoutConfig.getLayoutPreferences();
        addPreferencesFromResource(layoutResource);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        boolean rv;
        final String key = preference.getKey();

        // Only the reset key is handled here. Returning true stops the base class from handling it
        // again, and every other key goes straight to the base class.
        if (key != null && key.equals("key_unit_settings_all_reset")) {
            new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.title_reset_setting))
                .setMessage(getString(R.string.help_reset_setting))
                .setPositiveButton(getString(R.string.pref_dialog_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            resetSettings(preference);

                            // Restarting with the same intent rebuilds the screen from the reset
                            // values. Because the restarted fragment runs onCreate again, it
                            // builds a new ConsoleSettings and loads the layout resource again.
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

        // Picks the keys to remove by console code. Each group has screen size, portrait and
        // landscape button size, and macro keys with the code as a lowercase suffix, plus keys for
        // only that console. For example, "NES" removes five keys ending in _nes, one of them the
        // microphone toggle, and "PSX" removes eight. A code that matches no case removes nothing,
        // but apply, setDefaultValues and the toast still run. A null code throws, as any switch
        // on a null String does.
        switch (layoutConfig.getConsoleCode()) {
            case "GBA":
                editor.remove("key_list_settings_layout_screen_size_gba");
                editor.remove("key_list_settings_layout_button_size_portrait_gba");
                editor.remove("key_list_settings_layout_button_size_landscape_gba");
                editor.remove("key_checkbox_input_enable_macro_gba");
                break;
            case "GBC":
                editor.remove("key_list_settings_layout_screen_size_gbc");
                editor.remove("key_list_settings_layout_button_size_portrait_gbc");
                editor.remove("key_list_settings_layout_button_size_landscape_gbc");
                editor.remove("key_checkbox_input_enable_macro_gbc");
                break;
            case "MD":
                editor.remove("key_list_settings_layout_screen_size_md");
                editor.remove("key_list_settings_layout_button_size_portrait_md");
                editor.remove("key_list_settings_layout_button_size_landscape_md");
                editor.remove("key_checkbox_core_6button_pad_md");
                editor.remove("key_checkbox_input_enable_macro_md");
                break;
            case "NES":
                editor.remove("key_list_settings_layout_screen_size_nes");
                editor.remove("key_list_settings_layout_button_size_portrait_nes");
                editor.remove("key_list_settings_layout_button_size_landscape_nes");
                editor.remove("key_checkbox_core_enable_mic_nes");
                editor.remove("key_checkbox_input_enable_macro_nes");
                break;
            case "PCE":
                editor.remove("key_list_settings_layout_screen_size_pce");
                editor.remove("key_list_settings_layout_button_size_portrait_pce");
                editor.remove("key_list_settings_layout_button_size_landscape_pce");
                editor.remove("key_checkbox_input_enable_macro_pce");
                break;
            case "PSX":
                editor.remove("key_list_settings_layout_screen_size_psx");
                editor.remove("key_list_settings_layout_button_size_portrait_psx");
                editor.remove("key_list_settings_layout_button_size_landscape_psx");
                editor.remove("key_checkbox_input_l3r3_psx");
                editor.remove("key_checkbox_input_analog_stick_l_psx");
                editor.remove("key_checkbox_input_analog_stick_r_psx");
                editor.remove("key_checkbox_input_analog_stick_psx");
                editor.remove("key_checkbox_input_enable_macro_psx");
                break;
            case "SNES":
                editor.remove("key_list_settings_layout_screen_size_snes");
                editor.remove("key_list_settings_layout_button_size_portrait_snes");
                editor.remove("key_list_settings_layout_button_size_landscape_snes");
                editor.remove("key_checkbox_input_enable_macro_snes");
                break;
            case "N64":
                editor.remove("key_list_settings_layout_screen_size_n64");
                editor.remove("key_list_settings_layout_button_size_portrait_n64");
                editor.remove("key_list_settings_layout_button_size_landscape_n64");
                editor.remove("key_checkbox_input_enable_macro_n64");
                break;
            case "WSC":
                editor.remove("key_list_settings_layout_screen_size_wsc");
                editor.remove("key_list_settings_layout_button_size_portrait_wsc");
                editor.remove("key_list_settings_layout_button_size_landscape_wsc");
                editor.remove("key_checkbox_core_enable_portrait_mode_wsc");
                editor.remove("key_checkbox_input_enable_macro_wsc");
                break;
        }

        // apply updates the in-memory map at once, so setDefaultValues below already sees the
        // removed keys as absent even before the disk write ends.
        editor.apply();

        // Uses the resource that built this screen, so only keys declared in this console's XML
        // are filled in. Removed keys get their declared defaults, and keys that were left alone
        // keep their values.
        PreferenceManager.setDefaultValues(preference.getContext(), layoutResource, true /* read defaults again */);

        // Called after the defaults are back in place, so whatever it reads from the preferences
        // already has the reset values.
        new AppSettings(preference.getContext()).refresh();

        // Shown before the click handler finishes and restarts the activity, using the
        // preference's context.
        Toast.makeText(preference.getContext(), R.string.info_settings_reset,
            Toast.LENGTH_LONG).show();
    }
}
