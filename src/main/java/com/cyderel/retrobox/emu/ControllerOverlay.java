/*
 * Works out where one on-screen touch control sits and how large it is drawn, for the console the
 * app is set to. The constructor turns the numeric key code into an InputKey and fixes which
 * analog sticks the console gets. setViewport stores the reference and view sizes and runs
 * loadLayout, which asks AppSettings for a stored region for that key and the current orientation.
 * If any stored edge is -1, the private compute methods build a default rectangle by calling one
 * another, so each control is placed against its neighbours, most of them anchored in the end on
 * the Start button. getRegion is null until setViewport has run.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.AppSettings;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.layout.ButtonRegion;
import com.cyderel.retrobox.console.layout.InputKey;
import com.cyderel.retrobox.console.layout.Orientation;

import java.util.HashMap;

/**
 * One instance serves one control, picked by keyCode; loadLayout leaves its results in the
 * protected bounds and scale fields and in region.
 */
public class ControllerOverlay
{
	private final String tag = ControllerOverlay.class.getSimpleName();

	/**
	 * Zero placeholder for the reference and view sizes until setViewport supplies real ones.
	 */
	private static int INVALID = 0;

	/**
	 * referenceHeight is the divisor for scale, while default rectangles are placed using
	 * viewWidth and viewHeight.
	 */
	private int referenceWidth;
	private int referenceHeight;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Result rectangle in view pixels; loadLayout either replaces it with a fresh default or sets
	 * it from the stored region.
	 */
	protected Rect bounds;

	private Context context;
	private AppSettings overlayConfig;
	private ConsoleSettings consoleInfo;
	/**
	 * Null until the first loadLayout; holds the region from AppSettings, whose edges are
	 * overwritten with the computed default when none was stored.
	 */
	private ButtonRegion region;

	/**
	 * Keys are the decimal strings of the key codes, so lookups must go through String.valueOf; a
	 * code missing from the map yields a null InputKey.
	 */
	private HashMap<String, InputKey> keyMap;

	/**
	 * Selects both the InputKey for the stored layout and the compute method for the default one.
	 */
	private int keyCode;
	/**
	 * Height of the placed control divided by referenceHeight; stays 1 until setViewport runs.
	 */
	protected float scale;
	/**
	 * Multiplier applied to each decoded image size before the result is cut to an int, so 0.5
	 * turns a 90 px wide image into 45 px.
	 */
	private float imageScale;

	/**
	 * Read by computeAButton and computeArrowKey, which shift their controls upward in portrait
	 * depending on which sticks are on.
	 */
	private boolean analogStickL, analogStickR;

	/**
	 * The scale argument only sizes the images (imageScale). The public scale stays 1 until
	 * loadLayout derives it from the height of the place, stored or default, so that it is the
	 * size the control is drawn at relative to its image (0.8 for the N64 default d-pad).
	 */
	public ControllerOverlay(Context context, int keyCode, float scale)
	{
		this.context = context;
		this.keyCode = keyCode;
		this.referenceWidth = INVALID;
		this.referenceHeight = INVALID;
		this.viewWidth = INVALID;
		this.viewHeight = INVALID;
		this.scale = 1;
		this.imageScale = scale;

		this.keyMap = new HashMap<String, InputKey>();
		keyMap.put(String.valueOf(0), InputKey.INPUT_A);
		keyMap.put(String.valueOf(1), InputKey.INPUT_B);
		keyMap.put(String.valueOf(24), InputKey.INPUT_C);
		keyMap.put(String.valueOf(12), InputKey.INPUT_X);
		keyMap.put(String.valueOf(13), InputKey.INPUT_Y);
		keyMap.put(String.valueOf(25), InputKey.INPUT_Z);
		keyMap.put(String.valueOf(14), InputKey.INPUT_L);
		keyMap.put(String.valueOf(15), InputKey.INPUT_R);
		keyMap.put(String.valueOf(26), InputKey.INPUT_L2);
		keyMap.put(String.valueOf(27), InputKey.INPUT_R2);
		keyMap.put(String.valueOf(2), InputKey.INPUT_START);
		keyMap.put(String.valueOf(3), InputKey.INPUT_SELECT);
		keyMap.put(String.valueOf(16), InputKey.INPUT_ARROW_KEY);
		keyMap.put(String.valueOf(17), InputKey.INPUT_ARROW_KEY_Y);
		keyMap.put(String.valueOf(28), InputKey.INPUT_AB);
		keyMap.put(String.valueOf(29), InputKey.INPUT_L3);
		keyMap.put(String.valueOf(30), InputKey.INPUT_R3);
		keyMap.put(String.valueOf(31), InputKey.INPUT_MIC);
		keyMap.put(String.valueOf(32), InputKey.INPUT_ANALOG_STICK_L);
		keyMap.put(String.valueOf(33), InputKey.INPUT_ANALOG_STICK_R);
		keyMap.put(String.valueOf(34), InputKey.INPUT_C1);
		keyMap.put(String.valueOf(35), InputKey.INPUT_C2);
		keyMap.put(String.valueOf(36), InputKey.INPUT_C3);
		keyMap.put(String.valueOf(37), InputKey.INPUT_C4);
		keyMap.put(String.valueOf(38), InputKey.INPUT_Z_TRIGGER);
		keyMap.put(String.valueOf(39), InputKey.INPUT_MACRO);

		this.overlayConfig = new AppSettings(this.context);
		this.consoleInfo = new ConsoleSettings(this.context);

		this.bounds = new Rect();
		this.region = null;

		// load preferences
		if (consoleInfo.isConsole("PSX"))
		{
			// Only PSX makes the sticks optional; both flags come from the default shared
			// preferences and are off when never set.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			analogStickL = prefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false);
			analogStickR = prefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false);
		}
		else if (consoleInfo.isConsole("N64"))
		{
			analogStickL = true; // analog stick L only
			analogStickR = false;
		}
		else
		{
			analogStickL = false; // no analog sticks for other consoles
			analogStickR = false;
		}
	}

	/**
	 * Each call reloads the layout from scratch, so calling it again after a size or orientation
	 * change replaces region, bounds and scale; the orientation used is read from the context at
	 * that moment, not inferred from width and height.
	 */
	public void setViewport(int referenceWidth, int referenceHeight, int width, int height)
	{
		this.referenceWidth = referenceWidth;
		this.referenceHeight = referenceHeight;
		this.viewWidth = width;
		this.viewHeight = height;
		loadLayout();
	}

	/**
	 * Returns the same object loadLayout filled, not a copy; null before the first setViewport.
	 */
	public ButtonRegion getRegion()
	{
		return this.region;
	}

	private void loadLayout()
	{
		// The stored region is looked up by this key together with the current orientation.
		InputKey key = this.keyMap.get(String.valueOf(this.keyCode));
		this.region = overlayConfig.getOverlayRegion(key, getOrientation());
		// A -1 on any single edge counts as no stored layout, so a partly filled region is
		// discarded whole and replaced by the default.
		if (this.region.left == -1 || this.region.top == -1 || this.region.right == -1 || this.region.bottom == -1)
		{
			// no stored layout: compute the default position
			// On MD, codes 0/24 and 12/25 swap their default positions, A with C and X with Z. The
			// key itself keeps its code.
			switch (this.keyCode)
			{
				case 0:
					this.bounds = (consoleInfo.isConsole("MD")) ? computeCButton() : computeAButton();
					break;
				case 1:
					this.bounds = computeBButton();
					break;
				case 12:
					this.bounds = (consoleInfo.isConsole("MD")) ? computeZButton() : computeXButton();
					break;
				case 13:
					this.bounds = computeYButton();
					break;
				case 14:
					this.bounds = computeLButton();
					break;
				case 15:
					this.bounds = computeRButton();
					break;
				case 26:
					this.bounds = computeL2Button();
					break;
				case 27:
					this.bounds = computeR2Button();
					break;
				case 2:
					this.bounds = computeStartButton();
					break;
				case 3:
					this.bounds = computeSelectButton();
					break;
				case 29:
					this.bounds = computeL3Button();
					break;
				case 30:
					this.bounds = computeR3Button();
					break;
				case 31:
					this.bounds = computeMicButton();
					break;
				case 16:
					this.bounds = computeArrowKey(false);
					break;
				case 17:
					this.bounds = computeArrowKey(true);
					break;
				case 24:
					this.bounds = (consoleInfo.isConsole("MD")) ? computeAButton() : computeCButton();
					break;
				case 25:
					this.bounds = (consoleInfo.isConsole("MD")) ? computeXButton() : computeZButton();
					break;
				case 28:
					this.bounds = computeABButton();
					break;
				case 32:
					this.bounds = computeAnalogStickLButton();
					break;
				case 33:
					this.bounds = computeAnalogStickRButton();
					break;
				case 34:
					this.bounds = computeC1Button();
					break;
				case 35:
					this.bounds = computeC2Button();
					break;
				case 36:
					this.bounds = computeC3Button();
					break;
				case 37:
					this.bounds = computeC4Button();
					break;
				case 38:
					this.bounds = computeZTriggerButton();
					break;
				case 39:
					this.bounds = computeMacroButton();
					break;
				// An unknown code gets an empty rectangle at the origin, which also makes scale 0
				// below when referenceHeight is positive.
				default:
					Log.e(tag, "invalid key code in load()");
					this.bounds.set(0, 0, 0, 0);
					break;
			}
			// Copying the default into region lets getRegion report the same edges as bounds.
			region.left = this.bounds.left;
			region.top = this.bounds.top;
			region.right = this.bounds.right;
			region.bottom = this.bounds.bottom;
			// Default scale uses the computed height, e.g. a 96 px tall rectangle against
			// referenceHeight 480 gives 0.2.
			this.scale = (float) this.bounds.height() / (float) (referenceHeight);
		}
		else
		{
			this.bounds.set(region.left, region.top, region.right, region.bottom);
			// The scale is the stored height relative to the reference height. For example, a 120
			// px tall region with referenceHeight = 480 gives 0.25. Because this is float division,
			// referenceHeight = 0 produces Infinity or NaN rather than an exception.
			this.scale = (float) (region.bottom - region.top) / (float) (referenceHeight);
		}
	}

	/**
	 * Right-hand face button, placed against the right margin and above Start, so its vertical
	 * place follows the Start button and the view height.
	 */
	private Rect computeAButton()
	{
		Rect tmp = new Rect();
		Rect start = computeStartButton();
		// Decoding only the bounds fills outWidth and outHeight without building a bitmap, and
		// inScaled off keeps the resource's own pixel size rather than a density-scaled one; every
		// compute method that reads an image does it this way.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), consoleInfo.getButtonImage(0, false), options);
		// Casting truncates, so a 75 px image at imageScale 1.5 gives 112, not 112.5.
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		// The right edge sits a thirtieth of the view width in from the edge, e.g. 64 px on a 1920
		// px wide view.
		tmp.left = viewWidth - dx - viewWidth / 30;
		tmp.right = tmp.left + dx;

		// On N64, A sits just a quarter height above Start, much closer than the other consoles'
		// two and a quarter heights.
		if (consoleInfo.isConsole("N64"))
		{
			tmp.bottom = start.top - dy / 4;
			tmp.top = tmp.bottom - dy;
		}
		else
		{
			// This places A two and a quarter heights above Start. With dy = 80, top = start.top -
			// 180, and diamond buttons add 20 more.
			tmp.top = start.top - dy * 2 - dy / 4;
			if (consoleInfo.hasDiamondButtons()) tmp.top -= dy / 4; // more spacing for diamond buttons
			tmp.bottom = tmp.top + dy;
		}

		// In portrait with the right stick on, A moves up a twentieth of the view height, 96 px on
		// a 1920 px tall view; bottom is reset so the height stays dy.
		if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (analogStickR)
			{
				tmp.top -= viewHeight / 20;
				tmp.bottom = tmp.top + dy;
			}
		}

		return tmp;
	}

	/**
	 * Left neighbour of A, and the anchor that C, C3 and the AB combo build on.
	 */
	private Rect computeBButton()
	{
		Rect tmp = new Rect();
		Rect a = computeAButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), consoleInfo.getButtonImage(1, false), options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		// N64 keeps B level with A; MD puts B's top half a height above A's bottom; others start B
		// at A's bottom, one full step lower.
		if (consoleInfo.isConsole("N64"))
			tmp.top = a.top;
		else if (consoleInfo.isConsole("MD"))
			tmp.top = a.bottom - dy / 2;
		else
			tmp.top = a.bottom;
		tmp.bottom = tmp.top + dy;

		// On N64 a gap of half B's width separates it from A; elsewhere the two touch.
		if (consoleInfo.isConsole("N64"))
		{
			tmp.right = a.left - dx / 2;
			tmp.left = tmp.right - dx;
		}
		else
		{
			tmp.right = a.left;
			tmp.left = tmp.right - dx;
		}

		return tmp;
	}

	/**
	 * Uses computeCButton on MD because the MD swap in loadLayout places the A key there.
	 */
	private Rect computeABButton()
	{
		Rect tmp = new Rect();
		Rect a = (!consoleInfo.isConsole("MD")) ? computeAButton() : computeCButton();
		Rect b = computeBButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), consoleInfo.getButtonImage(28, false), options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.left = b.left + (b.width() / 2);
		// Moves left halfway toward A's centre: with B's centre at 300 and A's at 500, left
		// becomes 400, then half the image width is taken off so the image is centred there.
		tmp.left += ((a.left + a.width() / 2) - tmp.left) / 2; // center
		tmp.left -= dx / 2;
		tmp.right = tmp.left + dx;

		tmp.top = a.top + a.width() / 2;
		tmp.bottom = tmp.top + dy;

		return tmp;
	}

	/**
	 * Uses the fixed btn_c_normal image for every console rather than consoleInfo's per-key image,
	 * and sits directly left of B.
	 */
	private Rect computeCButton()
	{
		Rect tmp = new Rect();
		Rect b = computeBButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_c_normal, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.right = b.left;
		tmp.left = tmp.right - dx;

		// MD starts C half its height above B's bottom; elsewhere C starts at B's bottom, a full
		// step lower.
		if (consoleInfo.isConsole("MD"))
			tmp.top = b.bottom - dy / 2;
		else
			tmp.top = b.bottom;
		tmp.bottom = tmp.top + dy;

		return tmp;
	}

	/**
	 * Sits directly above A, its bottom on A's top.
	 */
	private Rect computeXButton()
	{
		Rect tmp = new Rect();
		Rect a = computeAButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), consoleInfo.getButtonImage(12, false), options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		// On MD its right edge reaches half its width into A's column; elsewhere it ends at A's
		// left edge.
		if (consoleInfo.isConsole("MD"))
			tmp.right = a.left + dx / 2;
		else
			tmp.right = a.left;
		tmp.left = tmp.right - dx;

		tmp.bottom = a.top;
		tmp.top = tmp.bottom - dy;

		return tmp;
	}

	/**
	 * Left of X, so its place depends on A twice, once directly and once through X.
	 */
	private Rect computeYButton()
	{
		Rect tmp = new Rect();
		Rect x = computeXButton();
		Rect a = computeAButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), consoleInfo.getButtonImage(13, false), options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.right = x.left;
		tmp.left = tmp.right - dx;

		// Elsewhere Y's top is A's top, which equals X's bottom, so Y sits one row below X and one
		// column left.
		if (consoleInfo.isConsole("MD"))
			tmp.top = x.bottom - dy / 2;
		else
			tmp.top = a.top;
		tmp.bottom = tmp.top + dy;

		return tmp;
	}

	/**
	 * Uses the fixed btn_z_normal image and continues the row left of Y, its top half a height
	 * above Y's bottom on MD or at Y's bottom elsewhere.
	 */
	private Rect computeZButton()
	{
		Rect tmp = new Rect();
		Rect y = computeYButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_z_normal, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.right = y.left;
		tmp.left = tmp.right - dx;

		if (consoleInfo.isConsole("MD"))
			tmp.top = y.bottom - dy / 2;
		else
			tmp.top = y.bottom;
		tmp.bottom = tmp.top + dy;

		return tmp;
	}

	/**
	 * C1 lands directly above C3, two rows up: C2 is one row up and one column right of C3, and C1
	 * is one row up and one column left of C2; with C4, the four form a diamond with C3 at the
	 * bottom.
	 */
	private Rect computeC1Button()
	{
		Rect tmp = new Rect();
		Rect c2 = computeC2Button();
		int dx = c2.width();
		int dy = c2.height();

		tmp.right = c2.left;
		tmp.left = tmp.right - dx;

		tmp.bottom = c2.top;
		tmp.top = tmp.bottom - dy;

		return tmp;
	}

	/**
	 * One column right of C3 and one row up, sharing C3's size.
	 */
	private Rect computeC2Button()
	{
		Rect tmp = new Rect();
		Rect c3 = computeC3Button();
		int dx = c3.width();
		int dy = c3.height();

		tmp.left = c3.right;
		tmp.right = tmp.left + dx;

		tmp.bottom = c3.top;
		tmp.top = tmp.bottom - dy;

		return tmp;
	}

	/**
	 * Only C3 decodes an image; C1, C2 and C4 copy its width and height.
	 */
	private Rect computeC3Button()
	{
		Rect tmp = new Rect();
		Rect a = computeAButton();
		Rect b = computeBButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_c_down_normal, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		// Centres C3 on the gap between B's right edge and A's left edge, e.g. b.right 300 and
		// a.left 360 give a centre of 330.
		tmp.right = b.right + (a.left - b.right) / 2 + dx / 2; // center
		tmp.left = tmp.right - dx;

		tmp.bottom = a.top - dy / 4;
		tmp.top = tmp.bottom - dy;

		return tmp;
	}

	/**
	 * One column left of C3 and one row up, forming the diamond's left corner.
	 */
	private Rect computeC4Button()
	{
		Rect tmp = new Rect();
		Rect c3 = computeC3Button();
		int dx = c3.width();
		int dy = c3.height();

		tmp.right = c3.left;
		tmp.left = tmp.right - dx;

		tmp.bottom = c3.top;
		tmp.top = tmp.bottom - dy;

		return tmp;
	}

	/**
	 * Right shoulder at the right margin, above the d-pad's top by a quarter height on N64 or half
	 * elsewhere, so it moves whenever the d-pad does.
	 */
	private Rect computeRButton()
	{
		Rect tmp = new Rect();
		Rect arrow = computeArrowKey(false);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), consoleInfo.getButtonImage(15, false), options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.left = viewWidth - dx - viewWidth / 30;
		tmp.right = tmp.left + dx;

		if (consoleInfo.isConsole("N64"))
			tmp.bottom = arrow.top - dy / 4;
		else
			tmp.bottom = arrow.top - dy / 2;
		tmp.top = tmp.bottom - dy;

		return tmp;
	}

	/**
	 * Left shoulder on the left margin, sharing R's top so both shoulders line up.
	 */
	private Rect computeLButton()
	{
		Rect tmp = new Rect();
		Rect r = computeRButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), consoleInfo.getButtonImage(14, false), options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.left = viewWidth / 30;
		tmp.right = tmp.left + dx;

		tmp.top = r.top;
		tmp.bottom = tmp.top + dy;

		return tmp;
	}

	/**
	 * Inward from R with a gap of a quarter of its own width, level with R; R3 repeats the same
	 * step inward from R2.
	 */
	private Rect computeR2Button()
	{
		Rect tmp = new Rect();
		Rect r = computeRButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_r2_normal, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.right = r.left - dx / 4;
		tmp.left = tmp.right - dx;

		tmp.top = r.top;
		tmp.bottom = tmp.top + dy;

		return tmp;
	}

	/**
	 * Mirrors R2 on the left, with the same quarter-width gap from L.
	 */
	private Rect computeL2Button()
	{
		Rect tmp = new Rect();
		Rect l = computeLButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_l2_normal, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.left = l.right + dx / 4;
		tmp.right = tmp.left + dx;

		tmp.top = l.top;
		tmp.bottom = tmp.top + dy;

		return tmp;
	}

	private Rect computeR3Button()
	{
		Rect tmp = new Rect();
		Rect r2 = computeR2Button();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_r3_normal, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.right = r2.left - dx / 4;
		tmp.left = tmp.right - dx;

		tmp.top = r2.top;
		tmp.bottom = tmp.top + dy;

		return tmp;
	}

	/**
	 * Repeats the L2 step one place further inward.
	 */
	private Rect computeL3Button()
	{
		Rect tmp = new Rect();
		Rect l2 = computeL2Button();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_l3_normal, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.left = l2.right + dx / 4;
		tmp.right = tmp.left + dx;

		tmp.top = l2.top;
		tmp.bottom = tmp.top + dy;

		return tmp;
	}

	/**
	 * Starts at the same point beside L as L2 does, with its own image width.
	 */
	private Rect computeZTriggerButton()
	{
		Rect tmp = new Rect();
		Rect l = computeLButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_z_trigger_normal, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.left = l.right + dx / 4;
		tmp.right = tmp.left + dx;

		tmp.top = l.top;
		tmp.bottom = tmp.top + dy;

		return tmp;
	}

	/**
	 * Anchor of most default positions: it depends only on the view size and its own image.
	 */
	private Rect computeStartButton()
	{
		Rect tmp = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_start_normal, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		// With a Select button, Start begins 20 px right of centre and Select ends 20 px left of
		// it. Without them, Start is centred alone.
		if (consoleInfo.hasSelectButton())
			tmp.left = viewWidth / 2 + 20; // on the right
		else
			tmp.left = viewWidth / 2 - dx / 2; // center
		tmp.right = tmp.left + dx;

		// The bottom margin is a thirtieth of the view height; with viewHeight 1080 and dy 60 the
		// top is 1080 - 60 - 36 = 984.
		tmp.top = viewHeight - dy - viewHeight / 30;
		tmp.bottom = tmp.top + dy;

		return tmp;
	}

	/**
	 * Always left of centre with a 20 px gap, whether or not the console has a Select button.
	 */
	private Rect computeSelectButton()
	{
		Rect tmp = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_select_normal, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.left = viewWidth / 2 - dx - 20; // on the left
		tmp.right = tmp.left + dx;

		tmp.top = viewHeight - dy - viewHeight / 30;
		tmp.bottom = tmp.top + dy;

		return tmp;
	}

	/**
	 * D-pad on the left margin; arrowY returns the same rectangle moved up by its own height plus
	 * 20 px.
	 */
	private Rect computeArrowKey(boolean arrowY)
	{
		Rect tmp = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.dpad_none, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);
		if (consoleInfo.isConsole("N64"))
		{
			// The compound multiply casts back to int, so a 150 px pad becomes 120 and a 151 px
			// pad also becomes 120.
			dx *= 0.80;
			dy *= 0.80;
		}

		tmp.left = viewWidth / 30;
		tmp.right = tmp.left + dx;

		// WSC bottom-aligns the pad with Start; N64 puts it above the left stick with an
		// eighth-height gap; the rest line it up with A.
		if (consoleInfo.isConsole("WSC"))
		{
			tmp.top = computeStartButton().bottom - dy;
			tmp.bottom = tmp.top + dy;
		}
		else
		{
			if (consoleInfo.isConsole("N64"))
			{
				tmp.bottom = computeAnalogStickLButton().top - dy / 8;
				tmp.top = tmp.bottom - dy;
			}
			else
			{
				Rect a = computeAButton();

				// With diamond buttons the pad's top sits half its height above A's bottom;
				// otherwise its centre matches A's centre.
				if (consoleInfo.hasDiamondButtons())
					tmp.top = a.bottom - (dy) / 2;
				else
					tmp.top = a.top + a.height() / 2 - dy / 2; // center

				tmp.bottom = tmp.top + dy;
			}
		}

		if (arrowY)
		{
			tmp.top -= (dy + 20);
			tmp.bottom -= (dy + 20);
		}

		// Only PSX in portrait with the left stick on and the right stick off moves the pad up a
		// twentieth of the view height; this runs after the arrowY shift, so both apply.
		if (consoleInfo.isConsole("PSX"))
		{
			// move up in portrait
			Configuration config = this.context.getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				if (analogStickL && !analogStickR)
				{
					tmp.top -= viewHeight / 20;
					tmp.bottom = tmp.top + dy;
				}
			}
		}

		return tmp;
	}

	/**
	 * Left analog stick; N64 enlarges it by a fifth, so after the int cast a 100 px base becomes
	 * 120.
	 */
	private Rect computeAnalogStickLButton()
	{
		Rect tmp = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.analog_stick_base, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);
		if (consoleInfo.isConsole("N64"))
		{
			dx *= 1.20;
			dy *= 1.20;
		}

		Configuration config = this.context.getResources().getConfiguration();
		// Non-N64 landscape places it right of the d-pad, its top dropped by half the pad's width
		// below the pad's top.
		if (!consoleInfo.isConsole("N64") && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// right of the arrow key
			Rect arrow = computeArrowKey(false);
			tmp.left = arrow.right + viewWidth / 30;
			tmp.right = tmp.left + dx;

			tmp.top = arrow.top + arrow.width() / 2;
			tmp.bottom = tmp.top + dy;
		}
		else if (consoleInfo.isConsole("N64"))
		{
			// N64 places it near the left edge with its vertical centre on A's centre, and the N64
			// d-pad then stacks above it.
			tmp.left = viewWidth / 20;
			tmp.right = tmp.left + dx;

			Rect a = computeAButton();
			tmp.bottom = a.top + a.height() / 2 + dy / 2;
			tmp.top = tmp.bottom - dy;
		}
		else
		{
			// bottom-left button
			tmp.left = 0;
			tmp.right = tmp.left + dx;

			// Flush with the bottom and left edges, with no margin, unlike the d-pad's
			// thirtieth-of-width inset.
			tmp.bottom = viewHeight;
			tmp.top = tmp.bottom - dy;
		}

		return tmp;
	}

	/**
	 * Right stick; in landscape it takes its top from the left stick, so both sticks share a row.
	 */
	private Rect computeAnalogStickRButton()
	{
		Rect tmp = new Rect();
		Rect l = computeAnalogStickLButton();
		Rect y = computeYButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.analog_stick_base, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		Configuration config = this.context.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// left of the Y button
			tmp.right = y.left - viewWidth / 30;
			tmp.left = tmp.right - dx;

			tmp.top = l.top; // same height as l
			tmp.bottom = tmp.top + dy;
		}
		else
		{
			// bottom-right button
			tmp.left = viewWidth - dx;
			tmp.right = tmp.left + dx;

			tmp.bottom = viewHeight;
			tmp.top = tmp.bottom - dy;
		}

		return tmp;
	}

	/**
	 * Centred horizontally 20 px above Start, using the view centre even when Start itself is
	 * offset right for a Select button.
	 */
	private Rect computeMicButton()
	{
		Rect tmp = new Rect();
		Rect start = computeStartButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_mic_normal, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.left = viewWidth / 2 - dx / 2;
		tmp.right = tmp.left + dx;

		tmp.bottom = start.top - 20;
		tmp.top = tmp.bottom - dy;

		return tmp;
	}

	/**
	 * Macro button centred on the mic's vertical centre line, so its position follows Start
	 * through the mic.
	 */
	private Rect computeMacroButton()
	{
		Rect tmp = new Rect();
		Rect mic = computeMicButton();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_macro_normal, options);
		int dx = (int) (options.outWidth * this.imageScale);
		int dy = (int) (options.outHeight * this.imageScale);

		tmp.left = mic.left + mic.width() / 2 - dx / 2; // center
		tmp.right = tmp.left + dx;

		// NES stacks it 20 px above the mic; other consoles align its bottom with the mic's
		// bottom.
		if (consoleInfo.isConsole("NES"))
			tmp.bottom = mic.top - 20;
		else
			tmp.bottom = mic.bottom;
		tmp.top = tmp.bottom - dy;

		return tmp;
	}

	/**
	 * Maps the platform orientation to the layout enum; any value other than landscape, including
	 * undefined or square, counts as portrait.
	 */
	private Orientation getOrientation()
	{
		Orientation o;
		switch (this.context.getResources().getConfiguration().orientation)
		{
			case Configuration.ORIENTATION_LANDSCAPE:
				o = Orientation.LANDSCAPE;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
			default:
				o = Orientation.PORTRAIT;
				break;
		}
		return o;
	}
}
