/*
 * Decodes the nine direction images and measures the cross's arm edges from the base image. On a
 * touch it picks up, down, left, right or a diagonal within those edges and writes the matching
 * key bits to keyState. init reads the slanting preference and decodes the images. onSizeChanged,
 * which needs init's bounds, places the pad and sizes the diagonal bands. load uploads on the GL
 * thread, and pressAt and refresh then share direction. The static helpers for padding, alpha,
 * upload and release are shared with ButtonInput and AnalogStick.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;

/**
 * On-screen directional pad drawn with GL ES 1.1 draw_texture. Each direction has its own image,
 * and pressAt turns a touch into a direction and a key bit mask in keyState.
 */
public class DirectionPad {
	
	/**
	 * These values index bitmaps, textures and directionMasks together. resIds must therefore list
	 * images in this order, with an entry for every value draw can reach (0..8).
	 */
	private final int dirNone = 0;
	private final int dirUp = 1;
	private final int dirRight = 2;
	private final int dirDown = 3;
	private final int dirLeft = 4;
	private final int dirUpRight = 5;
	private final int dirDownRight = 6;
	private final int dirDownLeft = 7;
	private final int dirUpLeft = 8;

	private Context context;
	private int[] resourceIds;
	private Bitmap[] bitmaps;
	private int[] textures;
	protected boolean visible;
	protected int alpha;
	protected int direction;
	/**
	 * Key bits per direction index, built in the constructor from id.
	 */
	private int[] directionMasks;
	/**
	 * Key bits of the last hit direction; a miss in pressAt leaves it unchanged, and resetState
	 * clears it.
	 */
	protected int keyState;
	protected ControllerOverlay layout;
	private float scale;
	
	/**
	 * The base image size at scale with origin 0,0, not a screen position; layout.bounds holds the
	 * placed rectangle.
	 */
	private Rect bounds;
	/**
	 * Either normal, large, small or off; onSizeChanged treats any other value as normal.
	 */
	private String slantingMode;
	/**
	 * The size of the diagonal bands outside the arm edges in screen pixels, set by onSizeChanged.
	 */
	private int slantWidth;
	private int slantHeight;
	/**
	 * The outer limits of the cross's arms, found by init's scan and already multiplied by scale;
	 * pressAt multiplies them by layout.scale as well.
	 */
	private int leftEdge;
	private int rightEdge;
	private int topEdge;
	private int bottomEdge;
	private int screenHeight;
	/**
	 * The direction index flashed by animateKey until animEndTime.
	 */
	private int animDirection;
	private long animEndTime;
	
	public DirectionPad(Context context, float scale, int id, int[] resIds) {
		this.context = context;
		keyState = 0;
		this.scale = scale;

		bitmaps = new Bitmap[resIds.length];
		resourceIds = new int[resIds.length];
		textures = new int[resIds.length];
		for (int i=0; i<resIds.length; i++) resourceIds[i] = resIds[i];
		// The masks are indexed by direction. With id 16, up=16, right=128, down=32 and
		// left=64. A diagonal is the sum of its two arms, so up-right is 16+128=144.
		if (id == 16) {
			directionMasks = new int[] { 0, 16, 128, 32, 64, 16 + 128, 128 + 32, 64 + 32, 64 + 16 };
		} else {
			// Any other id uses 256 for up, 512 for right, 1024 for down and 2048 for left, and
			// combines them the same way.
			directionMasks = new int[] { 0, 256, 512, 1024, 2048, 256 + 512, 512 + 1024, 2048 + 1024, 2048 + 256 };
		}
		
		visible = false;
		alpha = 255;
		screenHeight = 0;
		bounds = null;
		slantingMode = "normal";
		slantWidth = 0;
		slantHeight = 0;
		
		layout = new ControllerOverlay(this.context, id, this.scale);
	}
	
	public void init() {
		direction = dirNone;
		// The preference is read again on every init, so a change takes effect at the next load.
		slantingMode = PreferenceManager.getDefaultSharedPreferences(context).getString("list_input_slanting_key", "normal");
		
		// A single zero id skips all loading. bitmaps and bounds stay unset, load
		// uploads nothing, and refresh finds texture 0.
		for (int i=0; i<resourceIds.length; i++) {
			if (resourceIds[i] == 0) return;
		}
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Decode at raw pixel size rather than density-scaled size, so the edge scan below works
		// in image pixels.
		opt.inScaled = false;
		Bitmap tmp = BitmapFactory.decodeResource(context.getResources(), this.resourceIds[0], opt);
		this.bounds = new Rect(0, 0, tmp.getWidth(), tmp.getHeight());
		// The scans read row 25 and column 25, so the base image must be at least 26 pixels each
		// way or getPixel throws.
		leftEdge = 0;
		rightEdge = 0;
		topEdge = 0;
		bottomEdge = 0;
		// scan row 25 and column 25 of the base image for the first and last non-black pixels
		for (int i=0; i<this.bounds.width(); i++) {
			// Only RGB is tested, so transparent black counts as empty. 0 also means "not found
			// yet", so a hit at column 0, or one that scales to 0, is replaced by the next hit.
			// Edges are stored already multiplied by scale.
			if ((tmp.getPixel(i, 25) & 0x00ffffff) != 0 && leftEdge == 0) leftEdge = (int)(i * this.scale);
			if ((tmp.getPixel(i, 25) & 0x00ffffff) != 0) rightEdge = (int)(i * this.scale);
		}
		for (int i=0; i<this.bounds.height(); i++) {
			if ((tmp.getPixel(25, i) & 0x00ffffff) != 0 && topEdge == 0) topEdge = (int)(i * this.scale);
			if ((tmp.getPixel(25, i) & 0x00ffffff) != 0) bottomEdge = (int)(i * this.scale);
		}
		// bounds holds the scaled image size. Only the texture is padded: a 150 px image at scale
		// 1.5 gives bounds 225 and texture 256.
		this.bounds.set(0, 0, (int)(this.bounds.width() * this.scale), (int)(this.bounds.height() * this.scale));
		// Padding uses the truncated scaled size: 150*1.5 = 225 pads to 256.
		int texWidth = nextPowerOfTwo((int)(tmp.getWidth() * this.scale));
		int texHeight = nextPowerOfTwo((int)(tmp.getHeight() * this.scale));
		// Every image is stretched to the base image's texture size, so all images must share its
		// proportions.
		bitmaps[0] = Bitmap.createScaledBitmap(tmp, texWidth, texHeight, true);
		// createScaledBitmap hands back tmp itself when the size is already right.
		if (bitmaps[0] != tmp) tmp.recycle();
		// alpha is baked in at load time. Changing alpha later has no effect until init runs
		// again.
		bitmaps[0] = applyAlpha(bitmaps[0], alpha);
		for (int i=1; i<this.resourceIds.length; i++) {
			tmp = BitmapFactory.decodeResource(context.getResources(), this.resourceIds[i], opt);
			bitmaps[i] = Bitmap.createScaledBitmap(tmp, texWidth, texHeight, true);
			if (bitmaps[i] != tmp) tmp.recycle();
			bitmaps[i] = applyAlpha(bitmaps[i], alpha);
		}
	}
	
	/**
	 * Needs a current GL context on this thread. The bitmaps are decoded again, since release
	 * recycles them. Null slots keep texture id 0.
	 */
	public void load() {
		// init runs again here because release recycles the bitmaps and clears their slots.
		init();
		for (int i=0; i<bitmaps.length; i++) {
			if (bitmaps[i] != null) textures[i] = uploadTexture(bitmaps[i]);
		}
	}
	
	/**
	 * Relies on bounds from init. Slant sizes are screen pixels, e.g. width 200,
	 * layout.scale 1.0, "normal": 200/4 = 50.
	 */
	public void onSizeChanged(int width, int height) {
		screenHeight = height;
		// bounds stays null when any resource id is 0, so this needs a pad that has all its
		// images.
		layout.setViewport(bounds.width(), bounds.height(), width, height);
		
		switch (slantingMode) {
		case "normal":
			slantWidth = (int)(this.bounds.width() * layout.scale / 4.0f);
			slantHeight = (int)(this.bounds.height() * layout.scale / 4.0f);
			break;
		case "large":
			// large takes a third and small an eighth: a width of 200 at layout.scale 1.0 gives 66
			// and 25.
			slantWidth = (int)(this.bounds.width() * layout.scale / 3.0f);
			slantHeight = (int)(this.bounds.height() * layout.scale / 3.0f);
			break;
		case "small":
			slantWidth = (int)(this.bounds.width() * layout.scale / 8.0f);
			slantHeight = (int)(this.bounds.height() * layout.scale / 8.0f);
			break;
		case "off":
			slantWidth = 0;
			slantHeight = 0;
			break;
		default:
			slantWidth = (int)(this.bounds.width() * layout.scale / 4.0f);
			slantHeight = (int)(this.bounds.height() * layout.scale / 4.0f);
			break;
		}
	}
	
	/**
	 * Each slot is cleared after recycling, so a second call does nothing.
	 */
	public void recycleBitmaps() {
		for (int i=0; i<bitmaps.length; i++) {
			if (bitmaps[i] != null) bitmaps[i].recycle();
			bitmaps[i] = null;
		}
	}
	
	/**
	 * Ids are reset to 0, so refresh skips them and a repeated call does nothing. The bitmaps are
	 * recycled too.
	 */
	public void release() {
		int[] tmp = new int[1];
		for (int i=0; i<textures.length; i++) {
			if (textures[i] != 0) {
				tmp[0] = textures[i];
				GLES11.glDeleteTextures(1, tmp, 0);
				textures[i] = 0;
			}
		}
		recycleBitmaps();
	}

	public void resetState() {
		direction = dirNone;
		keyState = 0;
	}

	/**
	 * Shows the image of the direction whose key bits equal keyCode for duration ms.
	 */
	public void animateKey(int keyCode, int duration) {
		// The loop starts at 1, so a keyCode of 0 never selects dirNone. With id 16, keyCode 144
		// selects up-right.
		for (int i = 1; i < directionMasks.length; i++) {
			if (directionMasks[i] == keyCode) {
				animDirection = i;
				animEndTime = System.currentTimeMillis() + duration;
			}
		}
	}
	
	/**
	 * Returns true only when a direction is hit. On a miss, direction becomes dirNone but keyState
	 * keeps its previous value.
	 */
	public boolean pressAt(int x, int y) {
		boolean pressed = true;
		if (layout.bounds != null && layout.bounds.contains(x, y)) {
			int relX = x - layout.bounds.left;
			int relY = y - layout.bounds.top;
			// Pad centre in screen pixels, relative to layout.bounds.
			int boundsCenterX = (int)(this.bounds.width() * layout.scale / 2.0f);
			int boundsCenterY = (int)(this.bounds.height() * layout.scale / 2.0f);
			int leftEdgeScaled = (int)(leftEdge * layout.scale);
			int rightEdgeScaled = (int)(rightEdge * layout.scale);
			int topEdgeScaled = (int)(topEdge * layout.scale);
			int bottomEdgeScaled = (int)(bottomEdge * layout.scale);
			// A quarter of the arm span on each side of the centre is a dead zone. With edges
			// 20..180, width is 40, so up needs relY < centre-40.
			int turnLeftRightWidth = (rightEdgeScaled - leftEdgeScaled) / 4;
			int turnUpDownWidth = (bottomEdgeScaled - topEdgeScaled) / 4;

			// Cleared first, so each test below starts from no direction.
			direction = dirNone;
			
			// Up/down is tested before left/right, so where both arms overlap the vertical one
			// wins.
			if (leftEdgeScaled <= relX && relX <= rightEdgeScaled) {
				// With a centre of 100 and edges 20..180, so a dead zone of 40, relY 50 is up, 150
				// is down and 80 is neither.
				if ((boundsCenterY - turnUpDownWidth) > relY) direction = dirUp;
				else if ((boundsCenterY + turnUpDownWidth) < relY) direction = dirDown;
			}
			if (direction != dirNone) {
				// The single-arm mask is used, e.g. 16 for up with id 16.
				keyState = directionMasks[direction];
				return pressed;
			}
			
			if (topEdgeScaled <= relY && relY <= bottomEdgeScaled) {
				if ((boundsCenterX - turnLeftRightWidth) > relX) direction = dirLeft;
				else if ((boundsCenterX + turnLeftRightWidth) < relX) direction = dirRight;
			}
			if (direction != dirNone) {
				keyState = directionMasks[direction];
				return pressed;
			}
			
			// With slanting off, diagonals never fire, and corner touches outside the arms count
			// as no press.
			if (this.slantingMode.equals("off")) {
				pressed = false;
				return pressed;
			}
			
			// Diagonal zones lie outside the arm edges, in a slantWidth by slantHeight band at
			// each corner. The strict comparisons leave the edge lines themselves unassigned.
			if ((topEdgeScaled-slantHeight) < relY && relY < topEdgeScaled) {
				// With top and left edges at 60 and slant bands of 50, relX 30 and relY 40 fall in
				// 10..60 both ways and count as up-left.
				if ((leftEdgeScaled-slantWidth) < relX && relX < leftEdgeScaled) direction = dirUpLeft;
				else if (rightEdgeScaled < relX && relX < (rightEdgeScaled+slantWidth)) direction = dirUpRight;
			}
			if (direction != dirNone) {
				keyState = directionMasks[direction];
				return pressed;
			}
			
			if (bottomEdgeScaled < relY && relY < (bottomEdgeScaled+slantHeight)) {
				if ((leftEdgeScaled-slantWidth) < relX && relX < leftEdgeScaled) direction = dirDownLeft;
				else if (rightEdgeScaled < relX && relX < (rightEdgeScaled+slantWidth)) direction = dirDownRight;
			}
			if (direction != dirNone) {
				keyState = directionMasks[direction];
				return pressed;
			}

			// The touch is on the pad but in the dead centre or an uncovered corner, so it is not
			// a press and direction stays dirNone.
			pressed = false;
		} else {
			direction = dirNone;
			pressed = false;
		}
		return pressed;
	}
	
	public void refresh() {
		// The pad is drawn only when placed and visible. While no direction is held and an
		// animateKey flash is running, the flashed image is used instead, so a held direction
		// always wins.
		if (!(layout.bounds == null || layout.bounds.isEmpty()) && visible) {
			// The texture for the current direction shows the pressed image. Id 0 means nothing is
			// uploaded.
			int tex = textures[(direction == dirNone && System.currentTimeMillis() < animEndTime) ? animDirection : direction];
			if (tex != 0) {
				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, tex);
				// y is flipped to GL's bottom-up count from the element's bottom edge.
				GLES11Ext.glDrawTexiOES(
						layout.bounds.left,
						screenHeight - layout.bounds.top - layout.bounds.height(),
						0,
						layout.bounds.width(),
						layout.bounds.height());
			}
		}
	}
	
	static Bitmap applyAlpha(Bitmap src, int alpha) {
		// At full opacity the same bitmap comes back and no copy is made.
		if (alpha == 255) {
			return src;
		} else {
			// Otherwise a new ARGB_8888 copy is drawn with the alpha. src is not recycled here.
			Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dst);
			Paint paint = new Paint();
			Rect src_rect = new Rect(0, 0, dst.getWidth(), dst.getHeight());
			Rect dst_rect = new Rect(0, 0, dst.getWidth(), dst.getHeight());
			paint.setAlpha(alpha);
			canvas.drawBitmap(src, src_rect, dst_rect, paint);
			return dst;
		}
	}

	/**
	 * Texture sides are kept to powers of two, which GL ES 1.1 textures need.
	 */
	static int nextPowerOfTwo(int val) {
		// The smallest result is 2, and an exact power is kept: 0→2, 256→256, 257→512.
		int n = 2;
		while (val > n) n *= 2;
		return n;
	}
	
	static int uploadTexture(Bitmap bmp) {
		int[] tmp = new int[1];
		GLES11.glGenTextures(1, tmp, 0);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, tmp[0]);
		// The whole padded bitmap becomes level 0 of the texture bound just above.
		GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bmp, 0);
		// crop rectangle with negative height flips the image for glDrawTexiOES
		int[] buffer = new int[] { 0, bmp.getHeight(), bmp.getWidth(), -bmp.getHeight() };
		GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, buffer, 0);
		// Linear filtering smooths the stretch from image size to the power-of-two size and then
		// to screen size.
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		// Clamping keeps the linear filter from blending the opposite edge into the border pixels.
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
		// REPLACE makes texture colours ignore the current GL colour.
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);
		
		// The new texture is left bound when this returns.
		return tmp[0];
	}

	/**
	 * Deletes the textures and recycles the bitmaps of a button or stick. Ids go back to 0, so a
	 * repeated call does nothing. Needs a current GL context on this thread.
	 */
	static void releaseTextures(int[] textures, Bitmap[] bitmaps) {
		for (int i = 0; i < textures.length; i++) {
			// glDeleteTextures reads the id at offset i, so no temporary array is needed as in
			// release.
			if (textures[i] != 0) GLES11.glDeleteTextures(1, textures, i);
			textures[i] = 0;
			if (bitmaps[i] != null) bitmaps[i].recycle();
			bitmaps[i] = null;
		}
	}
}
