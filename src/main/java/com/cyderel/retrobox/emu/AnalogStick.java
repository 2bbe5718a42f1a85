/*
 * Turns a touch on the base into two axis values, and draws the base and the knob textures at the
 * ControllerOverlay bounds. The caller decodes the images with init and lays the stick out with
 * onSizeChanged, which needs init's width and height. It then uploads the textures with load on
 * the GL thread. For each touch it calls pressAt and then press, and refresh draws each frame.
 * resetState frees the holding pointer and centres the knob.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;

/**
 * On-screen analog stick drawn with GL ES 1.1 draw_texture, in the manner of DirectionPad:
 * resIds[0] is the base, resIds[1] the knob. The base is placed by ControllerOverlay from the
 * stored region of its key id (32 left, 33 right) or the default layout. A touch moves the knob
 * from the centre of the base, and getX/getY give each axis in 0..254 around 127.
 */
public class AnalogStick {

	private Context context;
	private int[] resourceIds;
	private Bitmap[] bitmaps;
	private int[] textures;
	private float scale;
	private int screenHeight;
	/**
	 * Base size in pixels at scale, set by init; onSizeChanged passes it to setViewport as the
	 * element's natural size.
	 */
	private int width;
	private int height;
	/**
	 * Knob size at scale; refresh changes it by the same ratio as the base's placed width.
	 */
	private int knobWidth;
	private int knobHeight;
	// Percent of the base's half size the knob travels for a full deflection.
	private int range;
	/**
	 * The last point given to pressAt, in screen pixels; press reads it.
	 */
	private int touchX;
	private int touchY;
	/**
	 * Axis values in 0..254, with 127 meaning rest.
	 */
	private int axisX;
	private int axisY;

	protected ControllerOverlay layout;
	protected boolean visible;
	protected int alpha;
	// The pointer id holding the stick, -1 for none.
	protected int pointerId;

	public AnalogStick(Context context, float scale, int id, int[] resIds) {
		this.context = context;
		this.scale = scale;
		resourceIds = new int[] { resIds[0], resIds[1] };
		bitmaps = new Bitmap[2];
		textures = new int[2];
		visible = false;
		alpha = 255;
		range = 100;
		pointerId = -1;
		// Both axes start centred at 127 before any touch.
		reset();
		layout = new ControllerOverlay(this.context, id, this.scale);
	}

	/**
	 * Decodes the base and the knob at scale with the alpha baked in. Needs no GL context.
	 */
	public void init() {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		for (int i = 0; i < resourceIds.length; i++) {
			Bitmap tmp = BitmapFactory.decodeResource(context.getResources(), resourceIds[i], opt);
			int w = (int) (tmp.getWidth() * scale);
			int h = (int) (tmp.getHeight() * scale);
			if (i == 0) {
				width = w;
				height = h;
			} else {
				knobWidth = w;
				knobHeight = h;
			}
			// The textures are padded to powers of two, while width, height and the knob sizes
			// keep the unpadded scaled size used for layout.
			Bitmap scaled = Bitmap.createScaledBitmap(tmp, DirectionPad.nextPowerOfTwo(w), DirectionPad.nextPowerOfTwo(h), true);
			if (scaled != tmp) tmp.recycle();
			bitmaps[i] = DirectionPad.applyAlpha(scaled, alpha);
		}
	}

	/**
	 * The knob reaches full deflection at this percent of the base's half size (100 = its edge).
	 */
	public void setShape(int range) {
		this.range = range;
	}

	public void onSizeChanged(int width, int height) {
		screenHeight = height;
		layout.setViewport(this.width, this.height, width, height);
	}

	/**
	 * Needs a current GL context on this thread. The bitmaps are decoded again, since release
	 * recycles them.
	 */
	public void load() {
		init();
		for (int i = 0; i < bitmaps.length; i++) {
			textures[i] = DirectionPad.uploadTexture(bitmaps[i]);
		}
	}

	public void release() {
		DirectionPad.releaseTextures(textures, bitmaps);
	}

	/**
	 * Unlike reset, which touches only the axes, this also lets go of the holding pointer.
	 */
	public void resetState() {
		pointerId = -1;
		reset();
	}

	/**
	 * animateKey flashes the controls whose key bits equal keyCode. A stick sends no key bits, so
	 * it has nothing to flash.
	 */
	public void animateKey(int keyCode, int duration) {
	}

	/**
	 * Records the point, whether or not it lies on the stick, so that press can follow the
	 * holding pointer outside the base. Returns true when the point is on the base.
	 */
	public boolean pressAt(int x, int y) {
		touchX = x;
		touchY = y;
		return layout.bounds != null && layout.bounds.contains(x, y);
	}

	/**
	 * Moves the knob to the last point given to pressAt, clamped to full deflection.
	 */
	public void press() {
		// press dereferences layout.bounds without a check, so it needs bounds from setViewport.
		// half is the pixel distance of full deflection: bounds 200x160 with range 100 gives 80,
		// and range 50 gives 40.
		float half = Math.min(layout.bounds.width(), layout.bounds.height()) / 2.0f * range / 100.0f;
		float dx = (touchX - layout.bounds.exactCenterX()) / half;
		float dy = (touchY - layout.bounds.exactCenterY()) / half;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// Beyond full deflection the vector is scaled back onto the unit circle, which keeps its
		// direction and caps only its length; inside that distance it is used as is.
		if (length > 1.0f) {
			dx /= length;
			dy /= length;
		}
		// dx in -1..1 maps to 0..254. A touch 40 px right of the centre with half 80 gives dx 0.5
		// and axisX 127+63=190. Screen y grows downwards, so a touch above the centre gives axisY
		// below 127.
		axisX = 127 + (int) (127.0f * dx);
		axisY = 127 + (int) (127.0f * dy);
	}

	public int getX() {
		return axisX;
	}

	public int getY() {
		return axisY;
	}

	public void reset() {
		axisX = 127;
		axisY = 127;
	}

	public void refresh() {
		if (!(layout.bounds == null || layout.bounds.isEmpty()) && visible) {
			if (textures[0] != 0) {
				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textures[0]);
				// glDrawTexiOES counts y from the bottom of the surface, hence screenHeight minus
				// the bottom edge.
				GLES11Ext.glDrawTexiOES(layout.bounds.left, screenHeight - layout.bounds.bottom, 0,
						layout.bounds.width(), layout.bounds.height());
			}
			if (textures[1] != 0) {
				// The knob keeps its size relative to the base and sits where the axes point.
				float ratio = (float) layout.bounds.width() / width;
				// The knob is scaled by the same ratio as the base, e.g. a 100 px base drawn at
				// 150 px makes a 40 px knob 60 px.
				int w = (int) (knobWidth * ratio);
				int h = (int) (knobHeight * ratio);
				float half = Math.min(layout.bounds.width(), layout.bounds.height()) / 2.0f * range / 100.0f;
				// This is the inverse of press: axisX 190 with half 80 puts the knob centre
				// 63*80/127, about 40 px, right of the base centre.
				int cx = (int) (layout.bounds.exactCenterX() + (axisX - 127) * half / 127.0f);
				int cy = (int) (layout.bounds.exactCenterY() + (axisY - 127) * half / 127.0f);
				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textures[1]);
				// The draw origin is the knob's bottom-left corner, half its size away from the
				// centre, again flipped to GL's bottom-up y.
				GLES11Ext.glDrawTexiOES(cx - w / 2, screenHeight - cy - h / 2, 0, w, h);
			}
		}
	}
}
