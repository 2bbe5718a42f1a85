/*
 * Robolectric tests for the external controller mapping screen and for the game screen that uses
 * its saved mappings. Mappings are saved through InputMapLoader, and a game screen is started on a
 * zero-filled ROM, then paused so that only the test's sent() calls push input. sent() triggers
 * sendInput and reads the private per-player outputMask by reflection. The tests cover recording
 * keys and half-travel stick axes, routing to a player, the prompt for an unmapped key, and the
 * core bits each console receives.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExtControllerSettingActivityTest {

    /**
     * Builds a one-pointer joystick move event whose only set axis is the given one, so the screen
     * sees a single stick direction.
     */
    static MotionEvent stick(int axis, float value) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axis, value);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** A mapping for device 0, which sends the events below; the game screen matches it by descriptor. */
    private static InputMapping mapping() {
        InputDevice device = InputDevice.getDevice(0);
        // Robolectric may report no device 0, or a device with no descriptor; "" is then used as
        // the descriptor.
        return new InputMapping((device == null || device.getDescriptor() == null) ? "" : device.getDescriptor(), "pad");
    }

    private static KeyEvent key(int action, int code) {
        // The gamepad source matters, because keyboard-source keys are not mapped, as the first
        // test shows.
        return new KeyEvent(0, 0, action, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /** Starts the game screen on a ROM of zeros for the console, as the game menu does. */
    private ActivityController<SecondActivity> startGame(ConsoleSettings.ConsoleType type, String romName) throws Exception {
        new ConsoleSettings(context).setConsole(type);
        File rom = new File(context.getFilesDir(), romName);
        try (FileOutputStream out = new FileOutputStream(rom)) {
            // 4096 zero bytes; these tests look only at input, not at what the ROM does.
            out.write(new byte[4096]);
        }
        Intent intent = new Intent(context, SecondActivity.class)
                .putExtra("ROM_FILE", rom.getAbsolutePath()).putExtra("UNARCHIVED_FILE", "")
                .putExtra("NEW_START", true).putExtra("MODE", "NORMAL");
        // setup drives the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(SecondActivity.class, intent).setup();
    }

    private static EmuInputController pad(SecondActivity game) throws Exception {
        Field field = SecondActivity.class.getDeclaredField("inputController");
        field.setAccessible(true);
        // inputController is private, so it is read by reflection; renaming that field breaks
        // these tests.
        return (EmuInputController) field.get(game);
    }

    @Test
    public void recordsTheKeyOrAxisPressedForAnEntry() {
        Activity activity = Robolectric.buildActivity(ExtControllerSettingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ext_controller_list);

        // Clicking entry 0 makes the screen wait to record the next input for that entry.
        shadowOf(list).performItemClick(0);
        // A keyboard's key is not taken: the game screen does not map keyboard-source keys.
        KeyEvent keyboard = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        keyboard.setSource(InputDevice.SOURCE_KEYBOARD);
        activity.dispatchKeyEvent(keyboard);
        assertTrue(new InputMapLoader(activity).load().isEmpty());
        // This key, not marked as keyboard-source, is recorded for entry 0.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // Entry 4 now waits for input.
        shadowOf(list).performItemClick(4);
        // A stick is taken only past half its travel.
        activity.onGenericMotionEvent(stick(MotionEvent.AXIS_Y, -0.4f));
        // -0.4 is under half travel, so entry 4 stays unassigned.
        assertEquals(InputMapping.UNASSIGNED, new InputMapLoader(activity).load().get(0).getKeyCode(4));
        activity.onGenericMotionEvent(stick(MotionEvent.AXIS_Y, -0.8f));

        InputMapping mapping = new InputMapLoader(activity).load().get(0);
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, mapping.getKeyCode(0));
        assertFalse(mapping.isAssigned(0));
        // Axis entries carry AXIS_FLAG, which keeps them apart from plain key codes stored in the
        // same int.
        assertEquals(InputMapping.AXIS_FLAG | 0x8, mapping.getKeyCode(4));
        assertTrue(mapping.isAssigned(4));

        activity.finish();
        // Closing the screen sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theGameScreenSendsMappedKeysAndSticksForTheMappedPlayer() throws Exception {
        InputMapping mapping = mapping();
        // Player index 1 is the second player, so only that player's mask should change.
        mapping.setPlayer(1);
        mapping.setKeyCode(0, KeyEvent.KEYCODE_BUTTON_A);
        mapping.setKeyCode(4, InputMapping.AXIS_FLAG | 0x8);
        new InputMapLoader(context).save(Collections.singletonList(mapping));
        ActivityController<SecondActivity> controller = startGame(ConsoleSettings.ConsoleType.GBA, "input.gba");
        SecondActivity game = controller.get();
        EmuInputController pad = pad(game);
        controller.pause(); // the loop stops sending input; sent() alone hands keys to the core
        // Gives the paused loop time to stop before outputMask is read.
        Thread.sleep(200);

        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        // Bit 0 belongs to the key mapped at entry 0 and is set only in player 1's mask.
        assertEquals(1, sent(pad, 1) & 1);
        assertEquals(0, sent(pad, 0) & 1);

        // Stick up past half its travel holds Up (bit 4) for player 2; back in the middle, nothing.
        assertTrue(game.onGenericMotionEvent(stick(MotionEvent.AXIS_Y, -0.8f)));
        // -0.8 is past half travel, so Up is held; a value of 0 below releases it.
        assertEquals(1 << 4, sent(pad, 1) & (1 << 4));
        game.onGenericMotionEvent(stick(MotionEvent.AXIS_Y, 0f));
        assertEquals(0, sent(pad, 1) & (1 << 4));
        game.finish();
    }

    @Test
    public void anUnmappedKeyDuringPlayOffersTheMappingScreenAndWorksOnceMapped() throws Exception {
        ActivityController<SecondActivity> controller = startGame(ConsoleSettings.ConsoleType.GBA, "unmapped.gba");
        SecondActivity game = controller.get();
        EmuInputController pad = pad(game);
        controller.pause(); // the loop stops sending input; sent() alone hands keys to the core
        Thread.sleep(200);

        // X has no mapping, so the screen posts a prompt to the main looper, which is why the
        // looper is idled before reading the dialog.
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Accepting the prompt starts the mapping screen for a result, marked as called during
        // play.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        assertTrue(request.getBooleanExtra("CALLED_PLAYING", false));

        // Map the key to A there; back on the game screen the same key presses A.
        ExtControllerSettingActivity settings = Robolectric.buildActivity(ExtControllerSettingActivity.class, request).setup().get();
        shadowOf((ListView) settings.findViewById(R.id.ext_controller_list)).performItemClick(0);
        settings.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        settings.finish();
        // Delivers the mapping screen's result; after this, the newly mapped X press sends bit 0.
        shadowOf(game).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)));
        // Exactly 1: only the A bit is set, and nothing else is held.
        assertEquals(1, sent(pad, 0));
        game.finish();
    }

    @Test
    public void mappedKeysSendEachConsolesCoreBits() throws Exception {
        // Entry 4 is Up (bit 4) everywhere; NES entry 31 is the mic (sign bit), PSX entry 29 is L3
        // (bit 20), N64 entry 34 is C-up (bit 8).
        assertEquals((1 << 4) | (1 << 31), keyBits(ConsoleSettings.ConsoleType.NES, "keys.nes", 31));
        assertEquals((1 << 4) | (1 << 20), keyBits(ConsoleSettings.ConsoleType.PSX, "keys.bin", 29));
        assertEquals((1 << 4) | (1 << 8), keyBits(ConsoleSettings.ConsoleType.N64, "keys.z64", 34));
    }

    /** Presses Up and the key mapped to the entry on the console's game screen; what reaches the core. */
    private int keyBits(ConsoleSettings.ConsoleType type, String romName, int entry) throws Exception {
        InputMapping mapping = mapping();
        mapping.setKeyCode(4, KeyEvent.KEYCODE_DPAD_UP);
        // Up is mapped to DPAD_UP and the entry to BUTTON_L1, so the result is the OR of Up's bit
        // and the entry's bit.
        mapping.setKeyCode(entry, KeyEvent.KEYCODE_BUTTON_L1);
        new InputMapLoader(context).save(Collections.singletonList(mapping));
        ActivityController<SecondActivity> controller = startGame(type, romName);
        controller.pause();
        Thread.sleep(200);
        SecondActivity game = controller.get();
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
        // Reads player 0's mask, since this mapping leaves its player unset.
        int bits = sent(pad(game), 0);
        game.finish();
        return bits;
    }

    private static int sent(EmuInputController pad, int player) throws Exception {
        // sendInput fills outputMask for that player before the array is read; reading first would
        // give stale bits.
        pad.sendInput(player);
        Field field = EmuInputController.class.getDeclaredField("outputMask");
        field.setAccessible(true);
        return ((int[]) field.get(pad))[player];
    }
}
