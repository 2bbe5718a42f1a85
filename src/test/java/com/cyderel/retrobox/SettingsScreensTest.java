/*
 * Robolectric tests that open the four preference host activities and use their reset entries
 * against the app's default shared preferences. setUp sets the current console to PSX before each
 * test, and the layout reset test depends on that choice. Each reset test stores non-default
 * values, then calls resetAndCheckReload. That helper clicks the reset entry, accepts the
 * confirmation dialog and drains the main looper, after which the test reads the preferences back.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.console.ConsoleSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Application context set in setUp, used for ConsoleSettings and for reading the default
     * shared preferences.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // This runs before any activity is built, so the layout screen sees PSX as the current
        // console.
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.PSX);
    }

    @SuppressWarnings("deprecation")
    private static PreferenceFragment fragmentOf(Activity activity, int id) {
        // The cast assumes the fragment under this id is a framework PreferenceFragment; an id
        // with no fragment returns null, and the caller then throws a NullPointerException.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(id);
    }

    @Test
    public void eachSettingsHostShowsItsScreen() {
        Class<?>[] hosts = {GlobalPreferenceActivity.class, UnitPreferenceActivity.class,
                LayoutPreferenceActivity.class, DisplayPreferenceActivity.class};
        int[] fragments = {R.id.global_preference_fragment, R.id.unit_preference_fragment,
                R.id.layout_preference_fragment, R.id.display_preference_fragment};
        // hosts and fragments are parallel arrays: index i pairs an activity with the fragment id
        // it hosts, so both must keep the same order and length.
        for (int i = 0; i < hosts.length; i++) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) hosts[i]).setup().get();
            // The host's simple name is the failure message, so a failure names the empty screen.
            assertTrue(hosts[i].getSimpleName(),
                    fragmentOf(activity, fragments[i]).getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    /** Taps the screen's reset entry, confirms, and checks that the screen reloads itself. */
    @SuppressWarnings("deprecation")
    private static void resetAndCheckReload(Activity activity, int fragmentId, String resetKey) {
        PreferenceFragment fragment = fragmentOf(activity, fragmentId);
        // Calls the click handler directly with the reset preference, as a tap would, which should
        // open the confirmation dialog read on the next line.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(resetKey));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs whatever the positive button posted, the reset and the
        // restart included, before the asserts.
        ShadowLooper.idleMainLooper();

        // A reload counts as the activity finishing plus a started intent that names the same
        // activity class.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getClass().getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetEntryRestoresDefaultsAndReloads() {
        // A non-default language gives the reset something to undo.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_settings_display_language", "japanese").apply();
        resetAndCheckReload(Robolectric.buildActivity(DisplayPreferenceActivity.class).setup().get(),
                R.id.display_preference_fragment, "key_settings_display_reset");

        // The null fallback means a key that was removed instead of set to "default" fails this
        // check.
        assertEquals("default", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_settings_display_language", null));
    }

    @Test
    public void globalResetRestoresItsKeysAndSeekBars() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // String list values, int seek-bar values and a path string are all set, so the global
        // reset is checked for each kind.
        prefs.edit().putString("list_audio_delay_key", "3").putInt("key_audio_gain_left", 40)
                .putInt("key_input_a_repeat", 7).putString("key_settings_save_data_path", "/x").apply();
        resetAndCheckReload(Robolectric.buildActivity(GlobalPreferenceActivity.class).setup().get(),
                R.id.global_preference_fragment, "key_global_settings_all_reset");

        // The 0 and null fallbacks make a removed key fail these checks; only the stored defaults
        // "1", 100, 2 and "" pass.
        assertEquals("1", prefs.getString("list_audio_delay_key", null));
        assertEquals(100, prefs.getInt("key_audio_gain_left", 0));
        assertEquals(2, prefs.getInt("key_input_a_repeat", 0));
        assertEquals("", prefs.getString("key_settings_save_data_path", null));
    }

    @Test
    public void layoutResetClearsOnlyTheCurrentConsolesKeys() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Two PSX keys and one GBA key get non-default values; with PSX as the current console,
        // only the first two should change.
        prefs.edit().putString("key_list_settings_layout_screen_size_psx", "large")
                .putBoolean("key_checkbox_input_l3r3_psx", true)
                .putString("key_list_settings_layout_screen_size_gba", "large").apply();
        // The layout screen's reset entry uses the key "key_unit_settings_all_reset".
        resetAndCheckReload(Robolectric.buildActivity(LayoutPreferenceActivity.class).setup().get(),
                R.id.layout_preference_fragment, "key_unit_settings_all_reset");

        assertEquals("normal", prefs.getString("key_list_settings_layout_screen_size_psx", null));
        // The fallback is true, so this passes only if false is actually stored.
        assertFalse(prefs.getBoolean("key_checkbox_input_l3r3_psx", true));
        // The GBA value staying "large" shows that the reset touches only the current console's
        // keys.
        assertEquals("large", prefs.getString("key_list_settings_layout_screen_size_gba", null));
    }
}
