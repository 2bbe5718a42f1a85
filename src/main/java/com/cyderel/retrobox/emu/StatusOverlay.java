/*
 * Shows the battery charge and a clock as two text views laid over the game screen. The
 * constructor hides whichever view is not wanted, registers for battery broadcasts and starts a
 * clock task that reposts itself on a Handler. Both keep running until release undoes them, so
 * release must be called when the screen closes. The position setters only move or resize the
 * views and can be called any time after construction.
 */
package com.cyderel.retrobox.emu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Battery level ("85%") and clock ("12:34") text over the game screen. A view that is not shown
 * is hidden and gets no updates.
 */
public class StatusOverlay {
    private final Activity activity;
    private final TextView socView;
    private final TextView timeView;
    /**
     * Bound to the looper of the thread that builds the overlay, so the clock text is always set
     * on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set only when the receiver was registered. Without it, release would unregister a receiver
     * that was never registered, which Android rejects with an exception. It also makes a second
     * release do nothing.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showBattery(intent);
        }
    };

    /**
     * Updates the clock every ten seconds.
     */
    private final Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            timeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
            // Reposts itself, so the chain lasts until release removes it. When the constructor
            // calls run directly, the first tick shows the time at once.
            handler.postDelayed(this, 10 * 1000);
        }
    };

    public StatusOverlay(Activity activity, TextView socView, boolean showSoc, TextView timeView, boolean showTime) {
        this.activity = activity;
        this.socView = socView;
        this.timeView = timeView;

        socView.setVisibility(showSoc ? View.VISIBLE : View.GONE);
        timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
        if (showSoc) {
            // The battery broadcast is sticky, so the current level comes back at once.
            showBattery(activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
            receiverRegistered = true;
        }
        if (showTime) {
            clockUpdater.run();
        }
    }

    /**
     * A negative coordinate means no stored position: the view stays where the layout put it.
     */
    public void setBatteryPosition(int x, int y, int width, int height) {
        place(socView, x, y, width, height);
    }

    public void setTimePosition(int x, int y, int width, int height) {
        place(timeView, x, y, width, height);
    }

    public void release() {
        handler.removeCallbacks(clockUpdater);
        if (receiverRegistered) {
            activity.unregisterReceiver(batteryReceiver);
            receiverRegistered = false;
        }
    }

    private void showBattery(Intent intent) {
        if (intent != null) {
            // A broadcast without a level gives -1, and the previous text stays. The scale
            // defaults to 100, so a missing scale reads the level as a percentage.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                // Integer division truncates: level 45 of scale 50 shows 90%, and level 2 of scale
                // 3 shows 66%.
                socView.setText(level * 100 / scale + "%");
            }
        }
    }

    private static void place(TextView view, int x, int y, int width, int height) {
        if (x < 0 || y < 0) {
            return;
        }
        view.setX(x);
        view.setY(y);
        // The size is applied only when both values are positive. With 0 or a negative value the
        // view keeps its layout size, but it still moves to x, y.
        if (width > 0 && height > 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }
}
