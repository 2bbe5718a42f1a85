package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.PSX);
    }

    @SuppressWarnings("deprecation")
    private static PreferenceFragment fragmentOf(Activity activity, int id) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(id);
    }

    @Test
    public void eachSettingsHostShowsItsScreen() {
        Class<?>[] hosts = {GlobalPreferenceActivity.class, UnitPreferenceActivity.class,
                LayoutPreferenceActivity.class, DisplayPreferenceActivity.class};
        int[] fragments = {R.id.global_preference_fragment, R.id.unit_preference_fragment,
                R.id.layout_preference_fragment, R.id.display_preference_fragment};
        for (int i = 0; i < hosts.length; i++) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) hosts[i]).setup().get();
            assertTrue(hosts[i].getSimpleName(),
                    fragmentOf(activity, fragments[i]).getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void resetEntryRestoresDefaultsAndReloads() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_settings_display_language", "japanese").apply();
        DisplayPreferenceActivity activity =
                Robolectric.buildActivity(DisplayPreferenceActivity.class).setup().get();
        PreferenceFragment fragment = fragmentOf(activity, R.id.display_preference_fragment);
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(),
                fragment.findPreference("key_settings_display_reset"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("default", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_settings_display_language", null));
        assertTrue(activity.isFinishing());
        assertEquals(DisplayPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
