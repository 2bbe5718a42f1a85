/*
 * Holds the state of one button and draws it. The caller decodes the images with init, places the
 * button with onSizeChanged, uploads with load on the GL thread and draws with refresh each frame.
 * Here pressed only chooses the image, and mask is only compared in animateKey. autoRepeat,
 * repeatRate and repeatCounts are only set here and cleared in resetState. animateKey can flash
 * the pressed image for a while without changing pressed.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;

/**
 * One round on-screen button drawn with GL ES 1.1 draw_texture, in the manner of
 * DirectionPad: a normal and a pressed image, placed by ControllerOverlay from the stored
 * region of its key id or the default layout. mask is the core key bit it sends.
 */
public class ButtonInput {

	private Context context;
	private int[] resourceIds;
	private Bitmap[] bitmaps;
	private int[] textures;
	private float scale;
	private int screenHeight;
	/**
	 * Wall-clock ms until which refresh shows the pressed image; 0 means no flash.
	 */
	private long animEndTime;

	protected ControllerOverlay layout;
	/**
	 * The scaled size of the normal image, set by init and passed to setViewport as the element's
	 * natural size.
	 */
	protected int width;
	protected int height;

	protected boolean visible;
	protected int alpha;
	protected boolean pressed;
	protected int mask;
	protected boolean autoRepeat;
	protected int repeatRate;
	// One counter per player. -1 means the key was up at the last sendInput.
	protected int[] repeatCounts;

	public ButtonInput(Context context, float scale, int id, int mask, int normalRes, int pressedRes) {
		this.context = context;
		this.scale = scale;
		this.mask = mask;
		resourceIds = new int[] { normalRes, pressedRes };
		bitmaps = new Bitmap[2];
		textures = new int[2];
		visible = false;
		alpha = 255;
		pressed = false;
		autoRepeat = false;
		repeatRate = 2;
		// Two slots, one per player, both starting as up.
		repeatCounts = new int[] { -1, -1 };
		layout = new ControllerOverlay(this.context, id, this.scale);
	}

	/**
	 * Decodes both images at scale with the alpha baked in, as DirectionPad does. Needs no
	 * GL context.
	 */
	public void init() {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		for (int i = 0; i < resourceIds.length; i++) {
			Bitmap tmp = BitmapFactory.decodeResource(context.getResources(), resourceIds[i], opt);
			if (i == 0) {
				width = (int) (tmp.getWidth() * scale);
				height = (int) (tmp.getHeight() * scale);
			}
			// Both images are stretched to the normal image's padded size, so the pressed image
			// must share its proportions. A 90x90 image at scale 1.5 is 135x135 in layout and
			// 256x256 as a texture.
			Bitmap scaled = Bitmap.createScaledBitmap(tmp, DirectionPad.nextPowerOfTwo(width), DirectionPad.nextPowerOfTwo(height), true);
			// createScaledBitmap can return tmp itself, which must then stay alive.
			if (scaled != tmp) tmp.recycle();
			bitmaps[i] = DirectionPad.applyAlpha(scaled, alpha);
		}
	}

	/**
	 * Places the button for a surface of this size. Relies on the size from init.
	 */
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

	public void resetState() {
		pressed = false;
		for (int p = 0; p < repeatCounts.length; p++) {
			repeatCounts[p] = -1;
		}
	}

	/**
	 * Shows the pressed image for duration ms when keyCode is this button's key bits.
	 */
	public void animateKey(int keyCode, int duration) {
		// Only an exact match flashes, so a keyCode that carries another bit as well is ignored.
		if (keyCode == mask) {
			animEndTime = System.currentTimeMillis() + duration;
		}
	}

	public boolean hitTest(int x, int y) {
		return layout.bounds != null && layout.bounds.contains(x, y);
	}

	public void refresh() {
		if (!(layout.bounds == null || layout.bounds.isEmpty()) && visible) {
			// Slot 1 is the pressed image. The clock is read each frame, so the flash ends on its
			// own once animEndTime passes.
			int tex = textures[(pressed || System.currentTimeMillis() < animEndTime) ? 1 : 0];
			if (tex != 0) {
				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, tex);
				// GL counts y from the bottom, so the element's bottom edge (top plus height) is
				// taken from the surface height.
				GLES11Ext.glDrawTexiOES(
						layout.bounds.left,
						screenHeight - layout.bounds.top - layout.bounds.height(),
						0,
						layout.bounds.width(),
						layout.bounds.height());
			}
		}
	}
}
