package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.emu.EmuInputController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LayoutAdjustActivityTest {

    @Test
    public void aButtonMovedAndSavedIsWhereTheGamePadPressesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.GBA);
        Intent intent = new Intent(context, LayoutAdjustActivity.class).setData(Uri.parse("portrait"));
        ActivityController<LayoutAdjustActivity> controller = Robolectric.buildActivity(LayoutAdjustActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        LayoutAdjustActivity activity = controller.get();

        // Drag A 100 px left and 100 px up.
        View a = activity.findViewById(R.id.key_a);
        int left = a.getLeft() - 100;
        int top = a.getTop() - 100;
        int x = a.getLeft() + 5;
        int y = a.getTop() + 5;
        activity.onTouch(a, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.onTouch(a, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 100, y - 100, 0));
        assertEquals(left, a.getLeft());

        // Back opens the menu; its "save" row stores the layout and closes the editor.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 600, 1200);
        menu.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertTrue(activity.isFinishing());

        EmuInputController pad = new EmuInputController(context, context.getResources().getDisplayMetrics().density);
        pad.onSizeChanged(1000, 1600);
        pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + a.getWidth() * 3 / 4, top + a.getHeight() / 4, 0));
        pad.sendInput(0);
        Field field = EmuInputController.class.getDeclaredField("outputMask");
        field.setAccessible(true);
        assertEquals(1, ((int[]) field.get(pad))[0] & 1);
    }
}
