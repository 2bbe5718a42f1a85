package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

    @After
    public void tearDown() {
        IabHelper.clearTestPurchases();
    }

    @Test
    public void launchShowsLicenceRefusalAndConsolesStayLocked() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TopActivity.class.getName(), launch.getComponent().getClassName());
        TopActivity activity = Robolectric.buildActivity(TopActivity.class, launch).setup().get();
        // The refusal arrives on the main looper; TopActivity shows its dialog 500 ms later.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.licenseMessage), message.getText().toString());

        activity.findViewById(R.id.line1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseFlowEndsUnpaid() {
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotEquals(AdType.AdMode.NOT_NEED, new AppSettings(activity).getAdMode());

        activity.findViewById(R.id.btn_payment).performClick();
        ShadowLooper.idleMainLooper();

        // A paid flow would store the purchase and restart the app.
        assertNotEquals(AdType.AdMode.NOT_NEED, new AppSettings(activity).getAdMode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recordedPurchaseSwitchesAdsOff() {
        IabHelper.recordTestPurchase(new AppSettings(RuntimeEnvironment.getApplication()).getPurchaseSku());
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(AdType.AdMode.NOT_NEED, new AppSettings(activity).getAdMode());
    }
}
