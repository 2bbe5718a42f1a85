package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.emu.EmuInputController;
import com.cyderel.retrobox.input.InputMapLoader;
import com.cyderel.retrobox.input.InputMapping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExtControllerSettingActivityTest {

    static MotionEvent stick(int axis, float value) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axis, value);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void recordsTheKeyOrAxisPressedForAnEntry() {
        Activity activity = Robolectric.buildActivity(ExtControllerSettingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ext_controller_list);

        shadowOf(list).performItemClick(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        shadowOf(list).performItemClick(4);
        // A stick is taken only past half its travel.
        activity.onGenericMotionEvent(stick(MotionEvent.AXIS_Y, -0.4f));
        assertEquals(InputMapping.UNASSIGNED, new InputMapLoader(activity).load().get(0).getKeyCode(4));
        activity.onGenericMotionEvent(stick(MotionEvent.AXIS_Y, -0.8f));

        InputMapping mapping = new InputMapLoader(activity).load().get(0);
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, mapping.getKeyCode(0));
        assertFalse(mapping.isAssigned(0));
        assertEquals(InputMapping.AXIS_FLAG | 0x8, mapping.getKeyCode(4));
        assertTrue(mapping.isAssigned(4));

        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theGameScreenSendsMappedKeysAndSticksForTheMappedPlayer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.GBA);
        // The events below come from device 0; the game screen matches mappings by its descriptor.
        InputDevice device = InputDevice.getDevice(0);
        String descriptor = (device == null || device.getDescriptor() == null) ? "" : device.getDescriptor();
        InputMapping mapping = new InputMapping(descriptor, "pad");
        mapping.setPlayer(1);
        mapping.setKeyCode(0, KeyEvent.KEYCODE_BUTTON_A);
        mapping.setKeyCode(4, InputMapping.AXIS_FLAG | 0x8);
        new InputMapLoader(context).save(Collections.singletonList(mapping));

        File rom = new File(context.getFilesDir(), "input.gba");
        try (FileOutputStream out = new FileOutputStream(rom)) {
            out.write(new byte[4096]);
        }
        Intent intent = new Intent(context, SecondActivity.class)
                .putExtra("ROM_FILE", rom.getAbsolutePath()).putExtra("UNARCHIVED_FILE", "")
                .putExtra("NEW_START", true).putExtra("MODE", "NORMAL");
        SecondActivity game = Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
        Field field = SecondActivity.class.getDeclaredField("inputController");
        field.setAccessible(true);
        EmuInputController pad = (EmuInputController) field.get(game);

        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD);
        assertTrue(game.dispatchKeyEvent(down));
        assertEquals(1, sent(pad, 1) & 1);
        assertEquals(0, sent(pad, 0) & 1);

        // Stick up past half its travel holds Up (bit 4) for player 2; back in the middle, nothing.
        assertTrue(game.onGenericMotionEvent(stick(MotionEvent.AXIS_Y, -0.8f)));
        assertEquals(1 << 4, sent(pad, 1) & (1 << 4));
        game.onGenericMotionEvent(stick(MotionEvent.AXIS_Y, 0f));
        assertEquals(0, sent(pad, 1) & (1 << 4));
        game.finish();
    }

    private static int sent(EmuInputController pad, int player) throws Exception {
        pad.sendInput(player);
        Field field = EmuInputController.class.getDeclaredField("outputMask");
        field.setAccessible(true);
        return ((int[]) field.get(pad))[player];
    }
}
