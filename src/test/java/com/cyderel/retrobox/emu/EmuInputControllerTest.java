/*
 * Tests for EmuInputController, which turns touches on the on-screen pad into per-player key
 * bitmasks and analog axis values for the emulator core. Each test picks a console through
 * ConsoleSettings and EmuRouter, optionally stores button regions the way the layout editor saves
 * them, then builds a pad sized W by H so it lays out its controls from those settings. Because
 * the pad reads settings when built, they must be written before pad(). sent() calls sendInput and
 * reads the private outputMask by reflection, so assertions check the exact bits that would go to
 * the core.
 */
package com.cyderel.retrobox.emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.cyderel.retrobox.AppSettings;
import com.cyderel.retrobox.EmuRouter;
import com.cyderel.retrobox.SecondActivity;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.layout.InputKey;
import com.cyderel.retrobox.console.layout.Orientation;
import com.cyderel.retrobox.input.TouchHandler;
import com.cyderel.retrobox.macro.MacroManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EmuInputControllerTest {

    /**
     * A portrait screen of 1000 by 1600 pixels, matching Robolectric's default orientation.
     */
    private static final int W = 1000;
    private static final int H = 1600;
    private final Context context = RuntimeEnvironment.getApplication();

    private void console(ConsoleSettings.ConsoleType type) {
        new ConsoleSettings(context).setConsole(type);
        // The core must match the chosen console before a pad is built for it.
        EmuRouter.loadSystemEnabled(context);
        EmuRouter.createCore();
    }

    // Stores a 60 px square for the key, as LayoutAdjustActivity saves it (Robolectric is portrait).
    private void place(InputKey key, int left, int top) {
        // For example place(INPUT_A, 400, 600) stores the square from 400,600 to 460,660, so a
        // touch at 430,630 lands at its centre.
        new AppSettings(context).saveRegion(key, Orientation.PORTRAIT, true, H, left, top, left + 60, top + 60, 1f);
    }

    private EmuInputController pad() {
        EmuInputController pad = new EmuInputController(context, 1f);
        // Sizing the pad lays out its controls; until then no touch can hit a button.
        pad.onSizeChanged(W, H);
        return pad;
    }

    private static void touch(EmuInputController pad, int action, int x, int y) {
        // A single pointer with id 0 at x, y.
        pad.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    // What sendInput hands to EmuRouter.setKeyState for the player.
    static int sent(EmuInputController pad, int player) throws Exception {
        // sendInput fills outputMask, indexed by player, which is then read back for that player.
        pad.sendInput(player);
        Field field = EmuInputController.class.getDeclaredField("outputMask");
        field.setAccessible(true);
        return ((int[]) field.get(pad))[player];
    }

    @Test
    public void touchOnAButtonsAreaPressesItForTheCurrentPlayer() throws Exception {
        console(ConsoleSettings.ConsoleType.GBA);
        place(InputKey.INPUT_A, 400, 600);
        EmuInputController pad = pad();
        // Touches now drive player 1, so player 0's mask must stay empty.
        pad.setPlayerIndex(1);

        touch(pad, MotionEvent.ACTION_DOWN, 430, 630);
        // Bit 0 (mask 1) is A; it clears again on release.
        assertEquals(1, sent(pad, 1) & 1);
        assertEquals(0, sent(pad, 0));

        touch(pad, MotionEvent.ACTION_UP, 430, 630);
        assertEquals(0, sent(pad, 1) & 1);
    }

    @Test
    public void theABButtonPressesAAndBTogether() throws Exception {
        console(ConsoleSettings.ConsoleType.GBA);
        place(InputKey.INPUT_A, 400, 600);
        place(InputKey.INPUT_B, 400, 800);
        place(InputKey.INPUT_AB, 400, 1000);
        EmuInputController pad = pad();

        touch(pad, MotionEvent.ACTION_DOWN, 430, 1030);
        // The A+B region sets A's bit 0 and B's bit 1 together, giving 3.
        assertEquals(3, sent(pad, 0) & 3);
    }

    // One event carrying a finger (ids 0, 1, ...) at each x, y pair.
    private static MotionEvent fingers(int action, int... xy) {
        // One pointer per x, y pair, so the array length is half the argument count.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // All pointers in one event, with zero meta and button state, precision 1 and zero device,
        // edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aCancelledTwoFingerTouchReleasesBothButtonsAndAFirstPressKeepsItsStartPoint() throws Exception {
        // Multitouch support is switched on so the pad follows the second finger.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        console(ConsoleSettings.ConsoleType.GBA);
        place(InputKey.INPUT_A, 400, 600);
        place(InputKey.INPUT_B, 400, 800);
        EmuInputController pad = pad();

        pad.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 430, 630));
        // The second finger's pointer index, 1, is packed into the action's index bits.
        pad.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 430, 630, 430, 830));
        // The first finger's start point must still be its own down point after the second finger
        // joins.
        TouchHandler.TouchPointer first = ((TouchHandler) field(pad, "touchHandler")).pointers[0];
        assertEquals(430, first.startX);
        assertEquals(630, first.startY);
        assertEquals(3, sent(pad, 0) & 3);

        // A cancel carrying both fingers must release A and B at once.
        pad.onTouchEvent(fingers(MotionEvent.ACTION_CANCEL, 430, 630, 430, 830));
        assertEquals(0, sent(pad, 0) & 3);
    }

    @Test
    public void reloadedStickSettingsLeaveOffAStickThePadDidNotBuild() throws Exception {
        console(ConsoleSettings.ConsoleType.PSX);
        EmuInputController pad = pad();
        // Both stick settings are turned on only after the pad was built, so the reload must cope
        // with sticks the pad has no layout for.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_checkbox_input_analog_stick_l_psx", true)
                .putBoolean("key_checkbox_input_analog_stick_r_psx", true).commit();
        pad.reloadAnalogSettings();
        touch(pad, MotionEvent.ACTION_DOWN, 430, 630);
        // 127 is the centred axis value, so this touch moved no stick.
        assertEquals(127, ((int[][]) field(pad, "axes"))[0][0]);

        // The N64 pad is reloaded with the PSX stick settings still stored; the test passes only
        // if the following touch throws nothing.
        console(ConsoleSettings.ConsoleType.N64);
        pad = pad();
        pad.reloadAnalogSettings();
        touch(pad, MotionEvent.ACTION_DOWN, 430, 630);
    }

    @Test
    public void autoRepeatTogglesAHeldKeyAtItsRate() throws Exception {
        console(ConsoleSettings.ConsoleType.GBA);
        // Auto-repeat rate 5 for the A key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("key_input_a_repeat", 5).commit();
        EmuInputController pad = pad();
        pad.setButtonShown(0, true);
        assertTrue(pad.isButtonShown(0));

        // Rate 5 turns the bit over every 30 / 5 = 6 frames: on for frames 1-5, off for 6-11.
        pad.pressKeys(0, 1);
        StringBuilder frames = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            frames.append((sent(pad, 0) & 1) != 0 ? '1' : '0');
        }
        // Frames 1-5 on, 6-11 off, and frame 12 starts the next on phase.
        assertEquals("111110000001", frames.toString());
    }

    @Test
    public void analogAxesKeepADeadZoneAndTheStickFollowsTheTouch() throws Exception {
        console(ConsoleSettings.ConsoleType.N64);
        place(InputKey.INPUT_ANALOG_STICK_L, 400, 600);
        EmuInputController pad = pad();
        Field field = EmuInputController.class.getDeclaredField("axes");
        field.setAccessible(true);
        // axes holds each player's x and y axis values.
        int[][] axes = (int[][]) field.get(pad);

        // Within +-0.02 an axis is centred, and only a deflection on both axes counts.
        assertFalse(pad.setAnalogAxes(0, 32, 0.01f, 1f));
        assertEquals(127, axes[0][0]);
        assertEquals(254, axes[0][1]);
        // x -1 gives 0, y 0.5 gives 127 + 63.5, truncated to 190.
        assertTrue(pad.setAnalogAxes(0, 32, -1f, 0.5f));
        assertEquals(0, axes[0][0]);
        assertEquals(190, axes[0][1]);

        // A touch at the right edge of the on-screen stick is a full deflection to the right.
        touch(pad, MotionEvent.ACTION_DOWN, 459, 630);
        assertTrue(axes[0][0] > 240);
        assertEquals(127, axes[0][1], 5);
        touch(pad, MotionEvent.ACTION_UP, 459, 630);
        // Lifting the finger re-centres the stick.
        assertEquals(127, axes[0][0]);
    }

    @Test
    public void consoleButtonsSendTheirCoreBits() throws Exception {
        // The microphone option is set before the console is chosen so the NES pad builds a mic
        // button.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_checkbox_core_enable_mic_nes", true).commit();
        console(ConsoleSettings.ConsoleType.NES);
        place(InputKey.INPUT_MIC, 400, 600);
        EmuInputController pad = pad();
        touch(pad, MotionEvent.ACTION_DOWN, 430, 630);
        // The mic sends bit 31, the sign bit, hence Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, sent(pad, 0) & Integer.MIN_VALUE);

        console(ConsoleSettings.ConsoleType.PSX);
        place(InputKey.INPUT_L2, 400, 600);
        pad = pad();
        touch(pad, MotionEvent.ACTION_DOWN, 430, 630);
        // PSX L2 sends bit 18.
        assertEquals(1 << 18, sent(pad, 0) & (1 << 18));

        console(ConsoleSettings.ConsoleType.N64);
        place(InputKey.INPUT_C1, 400, 600);
        pad = pad();
        touch(pad, MotionEvent.ACTION_DOWN, 430, 630);
        // N64 C1 sends bit 8.
        assertEquals(1 << 8, sent(pad, 0) & (1 << 8));
    }

    /**
     * Reads a private field of the pad by reflection.
     */
    private static Object field(EmuInputController pad, String name) throws Exception {
        Field field = EmuInputController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(pad);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyConsolesDefaultPadKeepsItsControlsApartAndOnScreen() throws Exception {
        // Screen widths 360 and 400, each tried in portrait and landscape.
        for (int w = 360; w <= 400; w += 40) {
            for (String orientation : new String[] {"port", "land"}) {
                // The qualifier switches the resource orientation so the default layout for that
                // orientation is used.
                RuntimeEnvironment.setQualifiers(orientation);
                // A 9:5 aspect: w 360 gives 360x648 in portrait and 648x360 in landscape.
                int width = orientation.equals("port") ? w : w * 9 / 5;
                int height = orientation.equals("port") ? w * 9 / 5 : w;
                for (ConsoleSettings.ConsoleType type : ConsoleSettings.ConsoleType.values()) {
                    new ConsoleSettings(context).setConsole(type);
                    // As the game screen builds it at mdpi and the default button size.
                    EmuInputController pad = new EmuInputController(context, 1f);
                    pad.onSizeChanged(width, height);
                    List<Rect> bounds = new ArrayList<>();
                    List<Integer> masks = new ArrayList<>();
                    for (ButtonInput button : (List<ButtonInput>) field(pad, "buttons")) {
                        bounds.add(button.layout.bounds);
                        masks.add(button.mask);
                    }
                    for (DirectionPad dpad : (List<DirectionPad>) field(pad, "multiButtons")) {
                        bounds.add(dpad.layout.bounds);
                        // -1 marks a control that is not a plain button, so it never qualifies for
                        // the A+B exception.
                        masks.add(-1);
                    }
                    if (field(pad, "analogLeft") != null) {
                        bounds.add(((AnalogStick) field(pad, "analogLeft")).layout.bounds);
                        masks.add(-1);
                    }
                    for (int i = 0; i < bounds.size(); i++) {
                        String where = type + " " + width + "x" + height + ": " + bounds.get(i);
                        // Every control must lie wholly inside the screen.
                        assertTrue(where, new Rect(0, 0, width, height).contains(bounds.get(i)));
                        for (int j = 0; j < i; j++) {
                            // A+B (mask 3, unseen in the game) is the zone between A and B and lies over them.
                            boolean ab = masks.get(i) == 3 && (masks.get(j) == 1 || masks.get(j) == 2);
                            assertTrue(where + " " + bounds.get(j), ab || !Rect.intersects(bounds.get(i), bounds.get(j)));
                        }
                    }
                }
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theN64DefaultDpadPressesEachArmAndNothingAtItsCentre() throws Exception {
        console(ConsoleSettings.ConsoleType.N64);
        EmuInputController pad = pad();
        Rect dpad = ((List<DirectionPad>) field(pad, "multiButtons")).get(0).layout.bounds;
        // Each arm is touched one sixth of the pad in from its edge, expecting 0x10 up, 0x80
        // right, 0x20 down, 0x40 left, and nothing at the centre.
        int[][] arms = {
            {dpad.centerX(), dpad.top + dpad.height() / 6, 0x10},
            {dpad.right - dpad.width() / 6, dpad.centerY(), 0x80},
            {dpad.centerX(), dpad.bottom - dpad.height() / 6, 0x20},
            {dpad.left + dpad.width() / 6, dpad.centerY(), 0x40},
            {dpad.centerX(), dpad.centerY(), 0}};
        for (int[] arm : arms) {
            touch(pad, MotionEvent.ACTION_DOWN, arm[0], arm[1]);
            // Only the direction bits in 0xf0 are compared.
            assertEquals(arm[2], sent(pad, 0) & 0xf0);
            touch(pad, MotionEvent.ACTION_UP, arm[0], arm[1]);
        }
    }

    @Test
    public void theMacroButtonSendsTheChosenMacroKeyByKeyAtItsInterval() throws Exception {
        new ConsoleSettings(context).setConsole(ConsoleSettings.ConsoleType.GBA);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_checkbox_input_enable_macro_gba", true).commit();
        // The macro button covers 0,0 to 300,400, so the touch at 150,300 below hits it.
        new AppSettings(context).saveRegion(InputKey.INPUT_MACRO, Orientation.PORTRAIT, true, 400, 0, 0, 300, 400, 1f);
        File rom = new File(context.getFilesDir(), "macro.gba");
        // A 4096-byte file of zeros serves as the ROM the game screen opens.
        Files.write(rom.toPath(), new byte[4096]);
        Intent intent = new Intent(context, SecondActivity.class).putExtra("ROM_FILE", rom.getAbsolutePath())
                .putExtra("UNARCHIVED_FILE", "").putExtra("NEW_START", true).putExtra("MODE", "NORMAL");
        ActivityController<SecondActivity> game = Robolectric.buildActivity(SecondActivity.class, intent).setup();
        Field field = SecondActivity.class.getDeclaredField("inputController");
        field.setAccessible(true);
        EmuInputController pad = (EmuInputController) field.get(game.get());
        // Paused, the loop sends nothing: sent() alone hands the keys to the core.
        game.pause();
        Thread.sleep(200);

        // A press with no macro registered only shows a notice; the next press still runs.
        for (int press = 0; press < 2; press++) {
            game.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 300, 0));
            game.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 300, 0));
            // The first press happens before any macro exists; the macro is registered after it,
            // so the second press has one to run.
            new MacroManager(context).addEntry("combo", 100, "A,UP,A+B", true);
        }
        // One step each 100 ms, read every 50 ms, then released.
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // The first read comes immediately, then one every 50 ms, so each 100 ms step is read
            // twice.
            ShadowLooper.idleMainLooper(i == 0 ? 0 : 50, TimeUnit.MILLISECONDS);
            keys.append(sent(pad, 0)).append(' ');
        }
        // A (1) twice, UP (16) twice, A+B (3) twice, then 0 once the macro ends and its keys are
        // released.
        assertEquals("1 1 16 16 3 3 0 0 ", keys.toString());
        // Finishing the activity ends the game screen started for this test.
        game.get().finish();
    }
}
