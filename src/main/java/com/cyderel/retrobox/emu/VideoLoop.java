/*
 * Paces the emulation thread, decides for each frame whether to draw and play sound, and can show
 * an fps text. The late flag that shouldRender reads is set by waitForFrame, and endFrame advances
 * the counter that shouldPlayAudio uses, so each frame needs waitForFrame first and endFrame last.
 * speed is volatile because setSpeed may come from another thread. The timing fields are used only
 * by the thread that waits. setShowFps runs on the UI thread and posts its first update through
 * uiHandler.
 */
package com.cyderel.retrobox.emu;

import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyderel.retrobox.EmuRouter;

import java.util.Locale;

/**
 * Frame pacing for the emulation thread. Frames are due at the core's target fps times the speed
 * (the core scales its target by the speed set here). A loop that falls behind skips drawing
 * (never more than three frames in a row) and starts afresh when it is more than five frames
 * late, e.g. after a pause.
 */
public class VideoLoop {
    private static final int MAX_SKIPPED = 3;
    private static final int MAX_LATE_FRAMES = 5;

    private final FrameLayout container;
    private final Handler uiHandler;
    private volatile double speed;
    /**
     * Absolute System.nanoTime deadline of the next frame. 0 means nothing has been timed yet, so
     * the first call starts the schedule at the current time.
     */
    private long nextFrameTime;
    private boolean late;
    private int skipped;
    private long frameCount;
    private TextView fpsView;

    /**
     * Shows the core's measured fps once a second.
     */
    private final Runnable fpsUpdater = new Runnable() {
        @Override
        public void run() {
            if (fpsView != null) {
                fpsView.setText(String.format(Locale.US, "%.1f fps", EmuRouter.getFpsNow()));
                // A view posts nothing once it has left the window, so the updates end with it.
                fpsView.postDelayed(this, 1000);
            }
        }
    };

    public VideoLoop(FrameLayout container, Handler uiHandler) {
        this.container = container;
        this.uiHandler = uiHandler;
        this.speed = 1.0;
    }

    /**
     * Blocks until the next frame is due. The period is 1/(target fps); the core's target already
     * includes the speed given through setSpeed: 60 fps at x2 gives 8.3 ms.
     */
    public void waitForFrame() {
        double fps = EmuRouter.getFpsTarget();
        // At 60 fps the period is 16,666,666 ns. A target of 0 or below gives period 0: every call
        // then resets the schedule to now, never waits and is never late.
        long period = fps > 0 ? (long) (1000000000L / fps) : 0;
        long now = System.nanoTime();
        // Resyncs instead of catching up. At 60 fps, falling more than 83 ms behind drops the
        // backlog, so the loop does not race through the missed frames.
        if (nextFrameTime == 0 || now - nextFrameTime > period * MAX_LATE_FRAMES) {
            nextFrameTime = now;
        }
        long wait = nextFrameTime - now;
        if (wait > 0) {
            try {
                // Thread.sleep takes milliseconds plus a nanosecond remainder below one million. A
                // wait of 8,333,333 ns sleeps 8 ms and 333,333 ns.
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the owner of the thread still sees it. This frame
                // goes on without its full wait.
                Thread.currentThread().interrupt();
            }
        }
        // wait is negative when the deadline has passed. The frame counts as late only when it is
        // behind by more than a whole period, for example 20 ms behind at a 16.7 ms period.
        late = -wait > period;
        // Advances from the previous deadline, not from now, so small oversleeps do not add up to
        // drift.
        nextFrameTime += period;
    }

    /**
     * False for a frame that started more than one period late, unless three were skipped already.
     */
    public boolean shouldRender() {
        if (late && skipped < MAX_SKIPPED) {
            skipped++;
            return false;
        }
        skipped = 0;
        return true;
    }

    /**
     * At a speed of n only every n-th frame's sound is played, so the sound keeps its pace.
     */
    public boolean shouldPlayAudio() {
        // Rounds the speed: 1.4 plays every frame and 2.6 every third frame. Speeds below 0.5
        // round to 0, and max raises that to 1, which avoids a modulo by zero.
        long every = Math.max(1, Math.round(speed));
        return frameCount % every == 0;
    }

    public void endFrame() {
        EmuRouter.endFrame();
        frameCount++;
    }

    /**
     * Adds or removes the fps text at the top centre of the video frame, between the battery and
     * clock texts. UI thread only.
     */
    public void setShowFps(boolean show) {
        // Both removals are needed. The first update is posted through uiHandler and later ones
        // through the view, so a toggle must cancel whichever is pending before it builds a new
        // view.
        uiHandler.removeCallbacks(fpsUpdater);
        if (fpsView != null) {
            fpsView.removeCallbacks(fpsUpdater);
            container.removeView(fpsView);
            fpsView = null;
        }
        if (show) {
            fpsView = new TextView(container.getContext());
            fpsView.setTextColor(Color.WHITE);
            fpsView.setShadowLayer(2, 1, 1, Color.BLACK);
            container.addView(fpsView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            // The first text appears after one second. Until then the new view is empty.
            uiHandler.postDelayed(fpsUpdater, 1000);
        }
    }

    /**
     * Fast forward factor: the core scales its target fps by it, and the sound skips frames.
     */
    public void setSpeed(double speed) {
        this.speed = speed;
        EmuRouter.setPlaySpeed(speed);
    }
}
