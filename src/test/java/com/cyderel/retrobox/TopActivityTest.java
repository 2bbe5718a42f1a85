/*
 * Robolectric tests that drive the launcher activity, TopActivity, through its startup dialogs and
 * buttons: the licence refusal, the ad-removal purchase, the about dialog, the storage permission
 * prompt and self-restart, the store update offer and the display language. Each test builds a
 * fresh activity with setup() and, where work is posted, runs the main looper before asserting, so
 * dialogs and click results have appeared. Purchases are injected through IabHelper's test hooks,
 * and tearDown clears them after every test.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.ads.AdType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

    @After
    public void tearDown() {
        // Recorded purchases outlive a single activity, so without this the purchase from
        // recordedPurchaseSwitchesAdsOff would leave ads off for whichever test runs next.
        IabHelper.clearTestPurchases();
    }

    @Test
    public void launchShowsLicenceRefusalAndConsolesStayLocked() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the real launch intent checks that the manifest makes TopActivity the entry
        // point, not merely that the class can be built.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TopActivity.class.getName(), launch.getComponent().getClassName());
        TopActivity activity = Robolectric.buildActivity(TopActivity.class, launch).setup().get();
        // The refusal arrives on the main looper; TopActivity shows its dialog 500 ms later.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.licenseMessage), message.getText().toString());

        // While the licence is refused, tapping the first console row must start no activity.
        activity.findViewById(R.id.line1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // AlertDialog delivers button clicks through a handler message, so the looper is run
        // before checking that declining closes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseFlowEndsUnpaid() {
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The starting mode must differ from NOT_NEED, otherwise the check after the click could
        // not show that nothing changed.
        assertNotEquals(AdType.AdMode.NOT_NEED, new AppSettings(activity).getAdMode());

        activity.findViewById(R.id.btn_payment).performClick();
        ShadowLooper.idleMainLooper();

        // A paid flow would store the purchase and restart the app.
        assertNotEquals(AdType.AdMode.NOT_NEED, new AppSettings(activity).getAdMode());
        // Not finishing shows that no purchase triggered the restart.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recordedPurchaseSwitchesAdsOff() {
        // The SKU is read from AppSettings so the recorded purchase matches exactly what the
        // activity queries for on start.
        IabHelper.recordTestPurchase(new AppSettings(RuntimeEnvironment.getApplication()).getPurchaseSku());
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(AdType.AdMode.NOT_NEED, new AppSettings(activity).getAdMode());
    }

    /**
     * Reads the text of a TextView in a shown dialog; the id must name a TextView in that dialog's
     * layout, or the cast or the call fails.
     */
    private static String textOf(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void infoButtonShowsAboutDialog() {
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        // The about dialog is shown directly from the click, so no looper run is needed before
        // reading it.
        activity.findViewById(R.id.btn_info).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // alertTitle is the support library's title view, where AlertDialog puts its title.
        assertEquals(activity.getString(R.string.info_dialog_title), textOf(dialog, R.id.alertTitle));
        assertEquals(activity.getString(R.string.info_dialog_message), textOf(dialog, android.R.id.message));
    }

    @Test
    public void storagePromptAsksUntilGrantedAndGrantRestartsTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        // The prompt is already the latest dialog right after setup, so it is shown during startup
        // without running the looper.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_message), textOf(prompt, android.R.id.message));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Both storage permissions are requested in one call, write before read.
        assertArrayEquals(storage, request.requestedPermissions);

        // The system grants and answers; the app schedules its own start and closes.
        shadowOf(app).grantPermissions(storage);
        // Robolectric does not answer a permission request itself, so the test grants the
        // permissions and calls the callback with the same request code and two GRANTED results.
        activity.onRequestPermissionsResult(request.requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The restart is an alarm whose PendingIntent points back at TopActivity.
        assertEquals(TopActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The restarted screen no longer asks.
        Robolectric.buildActivity(TopActivity.class).setup();
        // The shown-dialog list spans the whole test, so a count of 1 means only the first
        // activity's prompt was shown and the new one, with permissions granted, asked nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void updateOfferedOnlyForAStoreVersionSortingAfterTheInstalledOne() {
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        // Baseline count, because setup may already have shown the permission prompt.
        int shown = ShadowDialog.getShownDialogs().size();
        // An inner task bound to this activity; calling onPostExecute directly on the test thread
        // skips the background lookup and feeds chosen store versions.
        TopActivity.VersionCheckTask task = activity.new VersionCheckTask();
        // "" is what the task gets without network; the installed version is "1.0".
        task.onPostExecute("");
        // An equal version is not newer, so neither call adds a dialog.
        task.onPostExecute("1.0");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // "1.1" sorts after the installed "1.0", so this call shows the update offer.
        task.onPostExecute("1.1");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_available_message), textOf(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the package_name resource, not from the running package
        // name.
        assertEquals("market://details?id=" + activity.getString(R.string.package_name), store.getDataString());
    }

    @Test
    public void languageSettingIsAppliedAtStart() {
        // The preference is written before the activity is built so that its start reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_settings_display_language", "japanese").apply();
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        assertEquals(Locale.JAPAN, activity.getResources().getConfiguration().locale);
        // The app's own texts turn Japanese too (values-ja).
        assertEquals("広告を削除", ((TextView) activity.findViewById(R.id.btn_payment)).getText().toString());
    }
}
