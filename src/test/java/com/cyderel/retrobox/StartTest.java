/*
 * Starts the app through its launch intent, waits for the licence refusal dialog, then checks the
 * top screen's line views and the dialog's licence message. collectTexts gathers visible texts
 * from the activity window and then from the dialog window, and they must contain the package's
 * versionName. draw then renders the activity window and, on top of it, the dialog into one bitmap
 * that is written out as a PNG.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.clashOfSuper.heroesMarvelCap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: launches the launcher activity as a tap on the icon would, prints the texts on
 * screen and saves what the window shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTopScreenWithRefusedLicence() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so assertNotNull fails if the manifest
        // declares no launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        // The activity is always built as TopActivity with that intent; the intent's target
        // component is not compared.
        Activity activity = Robolectric.buildActivity(TopActivity.class, launch).setup().get();
        // The licence server's refusal arrives later on the main looper.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The nine line ids must only be found in the view tree; their text and visibility are not
        // checked.
        int[] consoles = {R.id.line1, R.id.line2, R.id.line3, R.id.line4, R.id.line5,
                R.id.line6, R.id.line7, R.id.line8, R.id.line9};
        for (int id : consoles) {
            assertNotNull(activity.findViewById(id));
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // The latest dialog is taken to be the licence dialog, and the message check below
        // confirms it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .equals(context.getString(R.string.licenseMessage)));
        // Dialog texts are added after the activity texts, so the versionName may come from either
        // window.
        collectTexts(dialog.getWindow().getDecorView(), texts);
        System.out.println("Screen texts:\n" + texts);
        assertTrue(texts.toString().contains(
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The window is sized exactly to the whole 720x1280 bitmap.
        draw(root, canvas, 720, 1280, View.MeasureSpec.EXACTLY);
        View dialogView = dialog.getWindow().getDecorView();
        // save, translate and restore move only the dialog drawing to (60, 400); a width of 600
        // leaves 60 pixels on each side of 720, and a height of at most 480 ends by y 880.
        canvas.save();
        canvas.translate(60, 400);
        draw(dialogView, canvas, 600, 480, View.MeasureSpec.AT_MOST);
        canvas.restore();
        // The system property "start.png" overrides the path; the parent directory must already
        // exist or the stream constructor throws.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // try-with-resources closes the stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Width is always exact, while height uses the given mode: EXACTLY fills it and AT_MOST lets
     * the view be shorter. The layout then uses the measured height, so a dialog measured 300 tall
     * covers y 400 to 700 after the translate.
     */
    private static void draw(View view, Canvas canvas, int width, int height, int mode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, mode));
        view.layout(0, 0, width, view.getMeasuredHeight());
        view.draw(canvas);
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Returning before the child walk skips the whole subtree under a hidden or gone view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses such as Button count as well; empty texts are skipped, and each kept text
        // ends with a newline.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        // Children are visited depth-first in child order, so texts appear in tree order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
