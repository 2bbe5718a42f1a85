/*
 * Turns touches on an on-screen pad, plus keys and stick values pushed in by other code, into
 * per-player button bit masks and four stick axes that are handed to EmuRouter. The constructor
 * picks the controls for the current console from ConsoleSettings and the shared preferences.
 * onTouchEvent feeds the TouchHandler and then updateButtons rebuilds pressedMask and axes for the
 * player chosen by setPlayerIndex. sendInput(p) later merges the pressed, hold and pending masks,
 * applies auto-repeat to A, B, X and Y, and sends the result. All per-player arrays have two rows,
 * so p must be 0 or 1.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.clashOfSuper.heroesMarvelCap.R;
import com.clashOfSuper.heroesMarvelCap.utils.SmartUtils;
import com.cyderel.retrobox.EmuRouter;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.input.TouchHandler;

import java.util.ArrayList;

public class EmuInputController {

	private final String tag = EmuInputController.class.getSimpleName();

	private ConsoleSettings settings;
	private TouchHandler touchHandler;
	private SharedPreferences prefs;
		
	private Vibrator vibrator;
	/**
	 * Read from a string preference; it is the vibration length in milliseconds, and five times it
	 * is the shortest gap between two vibrations. A value of 0 turns vibration off.
	 */
	private int vibrateLevel;
	/**
	 * Starts at 0, so the first vibration is never held back by the gap check.
	 */
	private long lastVibrateTime;
	private Context context;
	/**
	 * When false, setAllVisible does nothing, so the controls stay shown whatever the input
	 * source.
	 */
	private boolean autoHideVirtualInput;
	private boolean analogLeftEnabled;
	private boolean analogRightEnabled;
	private AnalogStick analogLeft;
	private AnalogStick analogRight;
	/**
	 * Holds "standard" or "analog"; setAnalogMode compares against it to decide whether the
	 * preference must be written.
	 */
	private String controllerType;

	public EmuInputController(Context context, float alpha) {
			
		this.context = context;
		SmartUtils.init(context);
		
		touchHandler = new TouchHandler(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		settings = new ConsoleSettings(context);

		autoHideVirtualInput = false;
		// Every axis starts at 127, the centre of the 0 to 254 range that setAnalogAxes and
		// updateButtons produce.
		controllerType = "standard";
		anyPressedLast = false;
		justPressed = false;
		pressedMask = new int[2];
		pendingMask = new int[2];
		holdMask = new int[2];
		axes = new int[2][4];
		outputMask = new int[2];
		
		for (int i = 0; i < 2; i++) {
			pressedMask[i] = 0;
			pendingMask[i] = 0;
			holdMask[i] = 0;
			axes[i][0] = 127;
			axes[i][1] = 127;
			axes[i][2] = 127;
			axes[i][3] = 127;
			outputMask[i] = 0;
		}
		
		buttons = new ArrayList<ButtonInput>();
		multiButtons = new ArrayList<DirectionPad>();
		playerIndex = 0;	

		// The third argument is the id that setAutoRepeatOn and the options rows use, and the
		// fourth is the key bit ORed into pressedMask when the control is touched (A is 1, B is
		// 2).
		buttonA = new ButtonInput(context, alpha, 0, 1, settings.getButtonImage(0, false), settings.getButtonImage(0, true));
		buttonB = new ButtonInput(context, alpha, 1, 2, settings.getButtonImage(1, false), settings.getButtonImage(1, true));
		// Start has fixed images, not ones from getButtonImage.
		ButtonInput buttonStart = new ButtonInput(context, alpha, 2, 4, R.drawable.btn_start_normal, R.drawable.btn_start_pressed);
		this.buttons.add(this.buttonA);
		this.buttons.add(this.buttonB);
		this.buttons.add(buttonStart);
		// The d-pad's key bits are not fixed here; updateButtons reads them from its keyState
		// after each pressAt.
		this.multiButtons.add(new DirectionPad(context, alpha, 16, new int[] {
			R.drawable.dpad_none, // 0
			R.drawable.dpad_up, // 1
			R.drawable.dpad_right, // 2
			R.drawable.dpad_down, // 3
			R.drawable.dpad_left, // 4
			R.drawable.dpad_up_right, // 5
			R.drawable.dpad_down_right, // 6
			R.drawable.dpad_down_left, // 7
			R.drawable.dpad_up_left // 8
		}));
		if (this.prefs.getBoolean("checkbox_input_ab_detect_key", true)) {
			// Mask 3 is A and B together. updateButtons skips this button once A or B alone is
			// pressed, and loadAlpha sets its alpha to 0.
			ButtonInput buttonAB = new ButtonInput(context, alpha, 28, 3, settings.getButtonImage(28, false), settings.getButtonImage(28, true));
			this.buttons.add(buttonAB);
		}
		if (settings.isConsole("WSC")) {
			this.multiButtons.add(new DirectionPad(context, alpha, 17, new int[] {
				R.drawable.dpad_none, // 0
				R.drawable.dpad_up, // 1
				R.drawable.dpad_right, // 2
				R.drawable.dpad_down, // 3
				R.drawable.dpad_left, // 4
				R.drawable.dpad_up_right, // 5
				R.drawable.dpad_down_right, // 6
				R.drawable.dpad_down_left, // 7
				R.drawable.dpad_up_left // 8
			}));
		}
		if (settings.hasSelectButton()) {
			ButtonInput button = new ButtonInput(context, alpha, 3, 8, R.drawable.btn_select_normal, R.drawable.btn_select_pressed);
			this.buttons.add(button);
		}
		// On MD, X and Y are only built by the six-button branch below, so buttonX and buttonY
		// stay null there unless that preference is on.
		if (!settings.isConsole("MD")) {
			if (settings.hasXYButtons()) {
				this.buttonX = new ButtonInput(context, alpha, 12, 4096, settings.getButtonImage(12, false), settings.getButtonImage(12, true));
				this.buttonY = new ButtonInput(context, alpha, 13, 8192, settings.getButtonImage(13, false), settings.getButtonImage(13, true));
				this.buttons.add(buttonX);
				this.buttons.add(buttonY);
			}
		}
		if (settings.hasLRButtons()) {
			ButtonInput buttonL = new ButtonInput(context, alpha, 14, 16384, settings.getButtonImage(14, false), settings.getButtonImage(14, true));
			ButtonInput buttonR = new ButtonInput(context, alpha, 15, 32768, settings.getButtonImage(15, false), settings.getButtonImage(15, true));
			this.buttons.add(buttonL);
			this.buttons.add(buttonR);
		}
		if (settings.hasExtraButtons()) {
			this.buttons.add(new ButtonInput(context, alpha, 24, 65536, R.drawable.btn_c_normal, R.drawable.btn_c_pressed));
			boolean useMd6btnPad = this.prefs.getBoolean("key_checkbox_core_6button_pad_md", false);
			if (useMd6btnPad) {
				ButtonInput buttonZ = new ButtonInput(context, alpha, 25, 131072, R.drawable.btn_z_normal, R.drawable.btn_z_pressed);
				this.buttonX = new ButtonInput(context, alpha, 12, 4096, settings.getButtonImage(12, false), settings.getButtonImage(12, true));
				this.buttonY = new ButtonInput(context, alpha, 13, 8192, settings.getButtonImage(13, false), settings.getButtonImage(13, true));
				this.buttons.add(buttonX);
				this.buttons.add(buttonY);
				this.buttons.add(buttonZ);
			}
		}
		if (settings.isConsole("PSX")) {
			ButtonInput buttonL2 = new ButtonInput(context, alpha, 26, 262144, R.drawable.btn_l2_normal, R.drawable.btn_l2_pressed);
			ButtonInput buttonR2 = new ButtonInput(context, alpha, 27, 524288, R.drawable.btn_r2_normal, R.drawable.btn_r2_pressed);
			this.buttons.add(buttonL2);
			this.buttons.add(buttonR2);
			boolean useL3R3 = this.prefs.getBoolean("key_checkbox_input_l3r3_psx", false);
			if (useL3R3) {
				ButtonInput buttonL3 = new ButtonInput(context, alpha, 29, 1048576, R.drawable.btn_l3_normal, R.drawable.btn_l3_pressed);
				ButtonInput buttonR3 = new ButtonInput(context, alpha, 30, 2097152, R.drawable.btn_r3_normal, R.drawable.btn_r3_pressed);
				this.buttons.add(buttonL3);
				this.buttons.add(buttonR3);
			}
		}
		// The left stick is always on for N64 and follows a preference on PSX; the right stick is
		// only possible on PSX, so on N64 analogRight stays null.
		if (settings.isConsole("PSX") || settings.isConsole("N64")) {
			if (settings.isConsole("PSX")) {
				this.analogLeftEnabled = this.prefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false);
			} else {
				this.analogLeftEnabled = true;
			}
			if (this.analogLeftEnabled) {
				this.analogLeft = new AnalogStick(context, alpha, 32, new int[] {
					R.drawable.analog_stick_base, // 0
					R.drawable.analog_stick_knob // 1
				});
			}
			if (settings.isConsole("PSX")) {
				this.analogRightEnabled = this.prefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false);
			} else {
				this.analogRightEnabled = false;
			}
			if (this.analogRightEnabled) {
				this.analogRight = new AnalogStick(context, alpha, 33, new int[] {
					R.drawable.analog_stick_base, // 0
					R.drawable.analog_stick_knob // 1
				});
			}
		}
		if (settings.isConsole("N64")) {
			this.buttons.add(new ButtonInput(context, alpha, 34, 256, R.drawable.btn_c_up_normal, R.drawable.btn_c_up_pressed));
			this.buttons.add(new ButtonInput(context, alpha, 35, 512, R.drawable.btn_c_right_normal, R.drawable.btn_c_right_pressed));
			this.buttons.add(new ButtonInput(context, alpha, 36, 1024, R.drawable.btn_c_down_normal, R.drawable.btn_c_down_pressed));
			this.buttons.add(new ButtonInput(context, alpha, 37, 2048, R.drawable.btn_c_left_normal, R.drawable.btn_c_left_pressed));
			// This Z trigger shares bit 262144 with PSX L2; the two are built for different
			// consoles, so both never sit in the same list.
			this.buttons.add(new ButtonInput(context, alpha, 38, 262144, R.drawable.btn_z_trigger_normal, R.drawable.btn_z_trigger_pressed));
		}
		if (settings.isConsole("NES")) {
			boolean micEnable = this.prefs.getBoolean("key_checkbox_core_enable_mic_nes", false);
			if (micEnable) {
				// Integer.MIN_VALUE is bit 31 alone, the sign bit, so this button's bit cannot be
				// tested with a greater-than-zero check.
				ButtonInput buttonMic = new ButtonInput(context, alpha, 31, Integer.MIN_VALUE, R.drawable.btn_mic_normal, R.drawable.btn_mic_pressed);
				this.buttons.add(buttonMic);
			}
		}
		boolean macroEnabled = this.prefs.getBoolean(settings.appendConsoleSuffix("key_checkbox_input_enable_macro"), false);
		if (macroEnabled) {
			// Mask 0 adds nothing to pressedMask; updateButtons uses this button only to set
			// justPressed.
			ButtonInput buttonMacro = new ButtonInput(context, alpha, 39, 0, R.drawable.btn_macro_normal, R.drawable.btn_macro_pressed);
			this.buttons.add(buttonMacro);
		}
		
		// These loads set alpha, vibration and auto-hide on controls that already exist, so they
		// must run after every control is built and before the init loops.
		this.loadAutoHideSetting();
		this.loadAlpha();
		this.loadVibrateSettings();
		
		// Every built control is initialised and shown at the start, even when auto-hide is on.
		int count = this.buttons.size();
		for (int j = 0; j < count; j++) {
			ButtonInput button = this.buttons.get(j);
			button.init();
			button.visible = true;
		}
		int multiCount = this.multiButtons.size();
		for (int k = 0; k < multiCount; k++) {
			DirectionPad overlay = this.multiButtons.get(k);
			overlay.init();
			overlay.visible = true;
		}
		if (this.analogLeftEnabled) {
			this.analogLeft.init();
			this.analogLeft.visible = true;
			if (settings.isConsole("PSX")) {
				this.analogLeft.setShape(40);
			}
		}
		if (this.analogRightEnabled) {
			this.analogRight.init();
			this.analogRight.visible = true;
			if (settings.isConsole("PSX")) {
				this.analogRight.setShape(40);
			}
		}

		// Runs last because it needs buttonA and buttonB, and buttonX and buttonY when they were
		// built.
		loadRepeatRates();
	}

	public void reloadAnalogSettings() {
		// Only the enable flags and the mode change here. No stick objects are built or released, so
		// a stick the constructor did not build (the right one on N64) stays off.
		if (settings.isConsole("N64")) { // N64 always uses the left analog stick
			this.analogLeftEnabled = true;
		} else {
			this.analogLeftEnabled = this.analogLeft != null && this.prefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false);
		}
		this.analogRightEnabled = this.analogRight != null && this.prefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false);
		// controllerType is read from the same key setAnalogMode writes, so setAnalogMode sees no
		// change and skips the write, but still sets both pad options and shows the toast.
		this.controllerType = this.prefs.getString("key_list_core_controller_type_psx", "standard");
		this.setAnalogMode(this.controllerType.equals("analog"));
	}

	/**
	 * Each call sets the pad type option for both PSX pads and shows a toast. The preference is
	 * written only when the mode differs from the one held before the call.
	 */
	public void setAnalogMode(boolean isAnalog) {
		String lastStatus = this.controllerType;
		this.controllerType = ( ! isAnalog) ? "standard" : "analog";
		EmuRouter.setOption("gameset_psx_pad1_type", this.controllerType);
		EmuRouter.setOption("gameset_psx_pad2_type", this.controllerType);
		Log.d(this.tag, "Psx Controller Mode = " + this.controllerType);
		if ( ! lastStatus.equals(this.controllerType)) {
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putString("key_list_core_controller_type_psx", this.controllerType);
			editor.apply();
		}
		String message = this.context.getString(R.string.controller_type) + ": ";
		message += isAnalog ? this.context.getString(R.string.controller_type_analog) : this.context.getString(R.string.controller_type_standard);
		Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
	}

	public boolean isAnalogMode() {
		return this.controllerType.equals("analog");
	}

	/**
	 * Shows the controls again (when auto-hide is on), lets the TouchHandler update its pointers,
	 * then recomputes buttons and axes for the current player. Returning true marks the event as
	 * handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		SmartUtils.showAds(context);
		this.setAllVisible(true);
		this.touchHandler.onTouchEvent(event);
		this.updateButtons();
		return true;
	}

	/**
	 * Analog sticks are loaded only while their enable flag is set, so a stick that
	 * reloadAnalogSettings turned off is skipped here and in the matching release, reset, animate
	 * and refresh loops.
	 */
	public void loadOverlays() {
		int count = this.buttons.size();
		for (int j = 0; j < count; j++) {
			ButtonInput button = this.buttons.get(j);
			button.load();
		}
		int multiCount = this.multiButtons.size();
		for (int k = 0; k < multiCount; k++) {
			DirectionPad overlay = this.multiButtons.get(k);
			overlay.load();
		}
		if (this.analogLeftEnabled) {
			this.analogLeft.load();
		}
		if (this.analogRightEnabled) {
			this.analogRight.load();
		}
	}
	
	/**
	 * Lays every control out for a surface of this size, from the stored regions or the
	 * defaults. Needs no GL context, only the bitmaps init decoded, so the view calls it when its
	 * size is known and pressAt and hitTest find the controls from then on.
	 */
	public void onSizeChanged(int width, int height) {
		for (int j = 0; j < this.buttons.size(); j++) {
			this.buttons.get(j).onSizeChanged(width, height);
		}
		for (int k = 0; k < this.multiButtons.size(); k++) {
			this.multiButtons.get(k).onSizeChanged(width, height);
		}
		if (this.analogLeftEnabled) {
			this.analogLeft.onSizeChanged(width, height);
		}
		if (this.analogRightEnabled) {
			this.analogRight.onSizeChanged(width, height);
		}
	}

	/**
	 * Passes release to every control; the lists themselves are kept, so loadOverlays can be
	 * called again on the same controls.
	 */
	public void releaseOverlays() {
		int count = this.buttons.size();
		for (int j = 0; j < count; j++) {
			ButtonInput button = this.buttons.get(j);
			button.release();
		}
		int multiCount = this.multiButtons.size();
		for (int k = 0; k < multiCount; k++) {
			DirectionPad overlay = this.multiButtons.get(k);
			overlay.release();
		}
		if (this.analogLeftEnabled) {
			this.analogLeft.release();
		}
		if (this.analogRightEnabled) {
			this.analogRight.release();
		}
	}
	
	/**
	 * Clears each control's own state only; the player masks and axes here are left as they are.
	 */
	public void resetOverlays() {
		int count = this.buttons.size();
		for (int j = 0; j < count; j++) {
			ButtonInput button = this.buttons.get(j);
			button.resetState();
		}
		int multiCount = this.multiButtons.size();
		for (int k = 0; k < multiCount; k++) {
			DirectionPad overlay = this.multiButtons.get(k);
			overlay.resetState();
		}
		if (this.analogLeftEnabled) {
			this.analogLeft.resetState();
		}
		if (this.analogRightEnabled) {
			this.analogRight.resetState();
		}
	}

	/**
	 * Every control gets the key code and decides itself whether it matches, so one call can
	 * animate several controls.
	 */
	public void animateKey(int keyCode, int animDuration) {
		int count = this.buttons.size();
		for (int j = 0; j < count; j++) {
			ButtonInput button = this.buttons.get(j);
			button.animateKey(keyCode, animDuration);
		}
		int multiCount = this.multiButtons.size();
		for (int k = 0; k < multiCount; k++) {
			DirectionPad overlay = this.multiButtons.get(k);
			overlay.animateKey(keyCode, animDuration);
		}
		if (this.analogLeftEnabled) {
			this.analogLeft.animateKey(keyCode, animDuration);
		}
		if (this.analogRightEnabled) {
			this.analogRight.animateKey(keyCode, animDuration);
		}
	}
	
	/**
	 * Chooses the row of pressedMask and axes that touch input writes into; it must be 0 or 1.
	 */
	public void setPlayerIndex(int p) {
		this.playerIndex = p;
	}
	
	public int getPlayerIndex() {
		return this.playerIndex;
	}
	
	/**
	 * Pending bits are ORed in and kept until clearPendingKeys, and sendInput includes them on
	 * every call until then.
	 */
	public void addPendingKeys(int p, int keyFlag) {
		this.pendingMask[p] |= keyFlag;
	}
	
	public void clearPendingKeys(int p) {
		this.pendingMask[p] = 0;
	}
	
	/**
	 * Adds bits from a source other than the touch pad and hides the controls when auto-hide is
	 * on. The next touch update zeroes pressedMask for the current player, which drops these bits
	 * again.
	 */
	public void pressKeys(int p, int keyFlag) {
		this.pressedMask[p] |= keyFlag;
		this.setAllVisible(false);
	}

	/**
	 * Replaces the whole hold mask for the player, unlike pressKeys which ORs bits in.
	 */
	public void setHoldKeys(int p, int keyFlag) {
		this.holdMask[p] = keyFlag;
		this.setAllVisible(false);
	}
	
	/**
	 * Clears the bits only in pressedMask; the same bits set through setHoldKeys or addPendingKeys
	 * still reach sendInput.
	 */
	public void releaseKeys(int p, int keyFlag) {
		this.pressedMask[p] &= ~keyFlag;
	}
	
	// values within +-0.02 are treated as zero
	public boolean setAnalogAxes(int p, int stickId, float rawX, float rawY) {
		// Inputs are expected in -1 to 1. Example: rawX 0.5 gives 127 + 63 = 190, -1 gives 0 and 1
		// gives 254, while 0.01 is treated as 0 and gives 127.
		boolean zeroX = (-0.02 < rawX && rawX < 0.02);
		boolean zeroY = (-0.02 < rawY && rawY < 0.02);
		float analogX = zeroX ? 0 : rawX;
		float analogY = zeroY ? 0 : rawY;
		// 32 and 33 are the ids the left and right AnalogStick are built with. Any other stickId
		// leaves axes unchanged but still gives the return value.
		if (stickId == 32) { // L
			this.axes[p][0] = 127 + (int) (127f * analogX);
			this.axes[p][1] = 127 + (int) (127f * analogY);
		} else if (stickId == 33) { // R
			this.axes[p][2] = 127 + (int) (127f * analogX);
			this.axes[p][3] = 127 + (int) (127f * analogY);
		}
		boolean deflected;
		// Only a stick with both X and Y outside the dead zone counts as deflected and hides the
		// controls; a push along one axis alone returns false.
		if ( ! zeroX && ! zeroY) {
			this.setAllVisible(false);
			deflected = true;
		} else {
			deflected = false;
		}
		return deflected;
	}

	/**
	 * Call once per emulated step for each player; auto-repeat timing counts calls, not time.
	 */
	public void sendInput(int p) {
		// Touch, held and pending bits are combined, so any source pressing a key is enough.
		int inputFlags = this.pressedMask[p] | this.holdMask[p] | this.pendingMask[p];
		int mask;
		ButtonInput[] target;
		// The repeat set is A and B, plus X and Y only when both were built.
		if (this.buttonX != null && this.buttonY != null) {
			mask = this.buttonA.mask | this.buttonB.mask | this.buttonX.mask | this.buttonY.mask;
			target = new ButtonInput[] {
				this.buttonA, this.buttonB, this.buttonX, this.buttonY
			};
		} else {
			mask = this.buttonA.mask | this.buttonB.mask;
			target = new ButtonInput[] {
				this.buttonA, this.buttonB
			};
		}		
		// Bits outside the repeat set are copied straight from the input; bits inside it keep the
		// previous output so the loop below can toggle them. Example: with A and B only, mask is
		// 3, so Start (4) follows the input directly.
		this.outputMask[p] = (inputFlags & ~mask) | (this.outputMask[p] & mask);
		int limit = target.length;
		for (int i = 0; i < limit; i++) {
			ButtonInput button = target[i];
			if (button.autoRepeat) {
				if ((button.mask & inputFlags) > 0) {
					// With repeatRate 2 the limit is 30 / 2 - 1 = 14. A held button turns on at
					// the first call, toggles off at the 15th and then toggles every 15 calls.
					// With repeatRate 30 the limit is 0 and the button toggles on every call, so
					// the first call ends with it off.
					int changeLimit = (30 / button.repeatRate) - 1;
					// -1 marks a button that was not held on the previous call, so it starts from
					// on with a fresh count.
					if (button.repeatCounts[p] == -1) {
						this.outputMask[p] |= button.mask;
						button.repeatCounts[p] = 0;
					}
					if (button.repeatCounts[p] == changeLimit) {
						if ((this.outputMask[p] & button.mask) > 0 ) {
							this.outputMask[p] &= ~button.mask; // ON => OFF
						} else {
							this.outputMask[p] |= button.mask; //  OFF => ON
						}
						button.repeatCounts[p] = 0;
					} else {
						button.repeatCounts[p]++;
					}
				} else {
					// Letting go stops the repeat at once and clears the output bit, so the next
					// press starts again from on.
					this.outputMask[p] &= ~button.mask;
					button.repeatCounts[p] = -1;
				}
			} else {
				this.outputMask[p] &= ~button.mask; // OFF
				this.outputMask[p] |= button.mask & inputFlags; // input があるときは ON
				button.repeatCounts[p] = -1; // リピート状態をリセットする
			}
		}
		// The key state is sent before the axes; both use the same player index.
		EmuRouter.setKeyState(p, this.outputMask[p]);
		EmuRouter.inputAnalogStick(p, this.axes[p][0], this.axes[p][1], this.axes[p][2], this.axes[p][3]);
	}
	
	/**
	 * Only ids 0, 1, 12 and 13 are accepted; other ids are logged as errors and change nothing. X
	 * and Y are skipped when they were not built.
	 */
	public void setAutoRepeatOn(int buttonId, boolean on) {
		switch (buttonId) {
		case 0:
			this.buttonA.autoRepeat = on;
			break;
		case 1:
			this.buttonB.autoRepeat = on;
			break;
		case 12:
			if (this.buttonX != null) {
				this.buttonX.autoRepeat = on;
			}
			break;
		case 13:
			if (this.buttonY != null) {
				this.buttonY.autoRepeat = on;
			}
			break;
		default:
			Log.e(this.tag, "argument error in setAutoRepeatOn()");
			break;
		}
	}
	
	/**
	 * Returns false when X or Y is absent or the buttonId is unknown.
	 */
	public boolean getAutoRepeatOnStatus(int buttonId) {
		boolean autoRepeatOn = false;
		switch (buttonId) {
		case 0:
			autoRepeatOn = this.buttonA.autoRepeat;
			break;
		case 1:
			autoRepeatOn = this.buttonB.autoRepeat;
			break;
		case 12:
			if (this.buttonX != null) {
				autoRepeatOn = this.buttonX.autoRepeat;
			}
			break;
		case 13:
			if (this.buttonY != null) {
				autoRepeatOn = this.buttonY.autoRepeat;
			}
			break;
		default:
			Log.e(this.tag, "argument error in getAutoRepeatOnStatus()");
			break;
		}
		return autoRepeatOn;
	}

	/**
	 * The in-game options rows for A, B, X and Y (ids 0, 1, 12, 13) are their auto-repeat
	 * switches, the only ids setAutoRepeatOn takes.
	 */
	public boolean isButtonShown(int id) {
		return getAutoRepeatOnStatus(id);
	}

	/**
	 * Writes the same auto-repeat switch that isButtonShown reads.
	 */
	public void setButtonShown(int id, boolean shown) {
		setAutoRepeatOn(id, shown);
	}

	/**
	 * The PSX row of the options is the analog controller mode.
	 */
	public boolean isExtraButtonsShown() {
		return isAnalogMode();
	}

	/**
	 * Goes through setAnalogMode, so it also sets the core options, may write the preference and
	 * shows a toast.
	 */
	public void setExtraButtonsShown(boolean shown) {
		setAnalogMode(shown);
	}

	/**
	 * True only for the single touch update in which the macro button went from untouched to
	 * touched.
	 */
	public boolean isJustPressed() {
		return this.justPressed;
	}

	public void refreshOverlays() {
		int count = this.buttons.size();
		for (int j = 0; j < count; j++) {
			ButtonInput button = this.buttons.get(j);
			button.refresh();
		}
		int multiCount = this.multiButtons.size();
		for (int k = 0; k < multiCount; k++) {
			DirectionPad overlay = this.multiButtons.get(k);
			overlay.refresh();
		}
		if (this.analogLeftEnabled) {
			this.analogLeft.refresh();
		}
		if (this.analogRightEnabled) {
			this.analogRight.refresh();
		}
	}

	/**
	 * The preference is a string, so a non-numeric value makes parseInt throw here, which happens
	 * inside the constructor.
	 */
	private void loadVibrateSettings() {
		String vibrateLevelStr = this.prefs.getString("list_input_vibrate_key", "0");
		this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		this.vibrateLevel = Integer.parseInt(vibrateLevelStr);
	}

	private void loadAutoHideSetting() {
		this.autoHideVirtualInput = this.prefs.getBoolean("checkbox_auto_hide_virtual_input_key", true);
	}

	/**
	 * With auto-hide off, visibility stays as the constructor left it.
	 */
	private void setAllVisible(boolean visible) {
		if (this.autoHideVirtualInput) {
			int count = this.buttons.size();
			for (int j = 0; j < count; j++) {
				ButtonInput button = this.buttons.get(j);
				button.visible = visible;
			}
			int mcount = this.multiButtons.size();
			for (int k = 0; k < mcount; k++) {
				DirectionPad overlay = this.multiButtons.get(k);
				overlay.visible = visible;
			}
			if (this.analogLeftEnabled) {
				this.analogLeft.visible = visible;
			}
			if (this.analogRightEnabled) {
				this.analogRight.visible = visible;
			}
		}
	}

	/**
	 * Converts a percentage to 0 to 255; for example 100 gives 255 and 50 gives 127. The alpha
	 * passed to the constructor is replaced here for every control that exists.
	 */
	private void loadAlpha() {
		int alpha = prefs.getInt("pref_vpad_alpha_key", 100);
		alpha = (alpha * 255) / 100;
		int count = this.buttons.size();
		for (int j = 0; j < count; j++) {
			ButtonInput button = this.buttons.get(j);
			// The A+B button (mask 3) always gets alpha 0, so it can be touched but is drawn fully
			// transparent.
			if (button.mask == 3) {
				button.alpha = 0;
			} else {
				button.alpha = alpha;
			}
		}
		int mcount = this.multiButtons.size();
		for (int k = 0; k < mcount; k++) {
			DirectionPad overlay = this.multiButtons.get(k);
			overlay.alpha = alpha;
		}
		if (this.analogLeftEnabled) {
			this.analogLeft.alpha = alpha;
		}
		if (this.analogRightEnabled) {
			this.analogRight.alpha = alpha;
		}
	}
	
    /**
     * Each rate is clamped to 2 to 30, so 30 / rate in sendInput is never a division by zero and
     * its limit stays between 0 and 14.
     */
    private void loadRepeatRates() {
        int r1 = prefs.getInt("key_input_a_repeat", 2);
        if (r1 < 2)  {
        	r1 = 2;
        }
        if (r1 > 30) {
        	r1 = 30;
        }
        this.buttonA.repeatRate = r1;
        int r2 = prefs.getInt("key_input_b_repeat", 2);
        if (r2 < 2)  {
        	r2 = 2;
        }
        if (r2 > 30) {
        	r2 = 30;
        }
        this.buttonB.repeatRate = r2;
        if (this.buttonX != null) {
	        int r3 = prefs.getInt("key_input_x_repeat", 2);
	        if (r3 < 2)  {
	        	r3 = 2;
	        }
	        if (r3 > 30) {
	        	r3 = 30;
	        }
	        this.buttonX.repeatRate = r3;
        }
        if (this.buttonY != null) {
	        int r4 = prefs.getInt("key_input_y_repeat", 2);
	        if (r4 < 2)  {
	        	r4 = 2;
	        }
	        if (r4 > 30) {
	        	r4 = 30;
	        }
	        this.buttonY.repeatRate = r4;
        }
        
    }

	/**
	 * Rebuilds the current player's pressedMask from scratch, so bits that pressKeys added for
	 * that player are lost here.
	 */
	private void updateButtons() {
		boolean vibrateFlag = false;
		boolean abPressed = false;
		this.pressedMask[this.playerIndex] = 0;
		int limit = this.buttons.size();
		for (int i = 0; i < limit; i++) {
			ButtonInput button = this.buttons.get(i);
			// A and B come before the A+B button in the list, so abPressed is already known when
			// that button is reached.
			boolean simul = button.mask == 3;
			boolean isMacroButton = button.mask == 0;
			// When A or B alone is pressed, the A+B button is skipped; its pressed flag keeps its
			// old value and it adds nothing to the mask.
			if (!(simul && abPressed)) {
				boolean pressed = false;
				for (int j = 0; j < this.touchHandler.pointers.length; j++) {
					TouchHandler.TouchPointer pointer = this.touchHandler.pointers[j];
					if (pointer.active && button.hitTest(pointer.x, pointer.y)) {
						pressed = true;
						break;
					}
				}
				if (isMacroButton) {
					// Edge detection: justPressed is true only on the update where the macro
					// button goes from untouched to touched. A press that lasts several updates
					// gives true once.
					if (!this.anyPressedLast && pressed) {
						this.justPressed = true;
					} else {
						this.justPressed = false;
					}
					this.anyPressedLast = pressed;
				} else if (pressed) {
					this.pressedMask[this.playerIndex] |= button.mask;
					// Vibrates only when the button changes from released to pressed, not on every
					// update while held.
					if (!button.pressed) {
						vibrateFlag = true;
					}
					if ((button.mask != 1) && (button.mask != 2)) {
						if (simul) {
							// Touching A+B also shows A and B as pressed; their own loop steps
							// have run already, so they keep this until the next update.
							this.buttonA.pressed = true;
							this.buttonB.pressed = true;
						}
					} else {
						abPressed = true;
					}
				} else {
					this.pressedMask[this.playerIndex] &= ~button.mask;
				}
				button.pressed = pressed;
			}
		}
		limit = this.multiButtons.size();
		for (int i = 0; i < limit; i++) {
			DirectionPad overlay = this.multiButtons.get(i);
			// pressAt may change keyState, so the old value is kept to detect a change of
			// direction, which also triggers a vibration.
			int prevState = overlay.keyState;
			boolean touchFlag = false;
			for (int j = 0; j < this.touchHandler.pointers.length; j++) {
				TouchHandler.TouchPointer tp = this.touchHandler.pointers[j];
				if ( ! overlay.pressAt(tp.x, tp.y) || ! tp.active) continue;
				touchFlag = true;
				break;
			}
			if (touchFlag) {
				this.pressedMask[this.playerIndex] |= overlay.keyState;
				if (prevState != overlay.keyState) vibrateFlag = true;
			} else {
				// Clears the pad's current direction bits; pressedMask was zeroed at the start, so
				// this has an effect only when the pad's bits overlap a button that was set
				// earlier in this update.
				this.pressedMask[this.playerIndex] &= ~overlay.keyState;
			}
		}
		TouchHandler.TouchPointer pointer;
		int pid;
		// The stick keeps the pointer that first touched it in pointerId, and -1 means none. A
		// pointer that holds it keeps moving it even after sliding off its area.
		if (this.analogLeftEnabled) {
			boolean pressed = false;
			for (int j = 0; j < this.touchHandler.pointers.length; j++) {
				pointer = this.touchHandler.pointers[j];
				pid = pointer.pointerId;
				if (!pointer.active) {
					if (this.analogLeft.pointerId != pid) continue;
					// the pointer holding the stick was lifted
					this.touchHandler.pointers[j].consumed = false;
					this.analogLeft.pointerId = -1;
					break;
				} else if (this.analogLeft.pressAt(pointer.x, pointer.y)) {
					// Marking the pointer consumed lets the right stick loop skip it, so one
					// finger cannot drive both sticks.
					this.touchHandler.pointers[j].consumed = true;
					this.analogLeft.pointerId = pointer.pointerId;
					this.analogLeft.press();
					pressed = true;
					break;
				} else {
					if (this.analogLeft.pointerId != pid) continue;
					this.touchHandler.pointers[j].consumed = true;
					this.analogLeft.press();
					pressed = true;
					break;
				}
			}
			if (pressed) {
				this.axes[this.playerIndex][0] = this.analogLeft.getX();
				this.axes[this.playerIndex][1] = this.analogLeft.getY();
			} else {
				// With no pointer on the stick, the axes go back to the 127 centre and the stick
				// is reset.
				this.axes[this.playerIndex][0] = 127;
				this.axes[this.playerIndex][1] = 127;
				this.analogLeft.reset();
			}
		}
		if (this.analogRightEnabled) {
			boolean pressed = false;
			for (int j = 0; j < this.touchHandler.pointers.length; j++) {
				pointer = this.touchHandler.pointers[j];
				// skip pointers already taken by another control
				if (pointer.consumed && this.analogRight.pointerId != pointer.pointerId) continue;
				if (!pointer.active) {
					if (this.analogRight.pointerId != pointer.pointerId) continue;
					this.touchHandler.pointers[j].consumed = false;
					this.analogRight.pointerId = -1;
					break;
				} else if (this.analogRight.pressAt(pointer.x, pointer.y)) {
					this.touchHandler.pointers[j].consumed = true;
					this.analogRight.pointerId = pointer.pointerId;
					this.analogRight.press();
					pressed = true;
					break;
				} else {
					if (this.analogRight.pointerId != pointer.pointerId) continue;
					this.touchHandler.pointers[j].consumed = true;
					this.analogRight.press();
					pressed = true;
					break;
				}
			}
			if (pressed) {
				this.axes[this.playerIndex][2] = this.analogRight.getX();
				this.axes[this.playerIndex][3] = this.analogRight.getY();
			} else {
				this.axes[this.playerIndex][2] = 127;
				this.axes[this.playerIndex][3] = 127;
				this.analogRight.reset();
			}
		}
		// At most one vibration per update, however many controls changed, and vibrateIfDue may
		// still skip it.
		if (vibrateFlag) {
			this.vibrateIfDue();
		}
	}

	private void vibrateIfDue() {
		// Example: vibrateLevel 20 vibrates for 20 ms and waits at least 100 ms before the next
		// one.
		if (this.vibrator != null && this.vibrateLevel != 0 && System.currentTimeMillis() - this.lastVibrateTime >= this.vibrateLevel * 5) {
			this.vibrator.vibrate(this.vibrateLevel);
			this.lastVibrateTime = System.currentTimeMillis();
		}
	}

	/**
	 * Per-player bits from the touch pad and pressKeys; index 0 or 1.
	 */
	private int[] pressedMask;
	/**
	 * Per-player bits kept until clearPendingKeys.
	 */
	private int[] pendingMask;
	/**
	 * Per-player bits replaced as a whole by setHoldKeys.
	 */
	private int[] holdMask;
	/**
	 * Per player: left X, left Y, right X, right Y, each 0 to 254 with 127 as centre.
	 */
	private int[][] axes;
	/**
	 * Per-player bits last sent to EmuRouter; the A, B, X and Y bits carry the auto-repeat toggle
	 * state from one sendInput call to the next.
	 */
	private int[] outputMask;
	private ArrayList<ButtonInput> buttons;
	private ArrayList<DirectionPad> multiButtons;
	private int playerIndex;
	private ButtonInput buttonB;
	private ButtonInput buttonA;
	/**
	 * Null unless the console has X and Y or the MD six-button preference is on; every use checks
	 * for null.
	 */
	private ButtonInput buttonX;
	private ButtonInput buttonY;
	/**
	 * Whether the macro button was touched on the previous update, used for the edge check.
	 */
	private boolean anyPressedLast;
	private boolean justPressed;

}
