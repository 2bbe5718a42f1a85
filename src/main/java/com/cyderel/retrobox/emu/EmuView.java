/*
 * Shows the game picture in a GLSurfaceView placed beneath the container's other views, and draws
 * the on-screen controls over it. The core fills texBuf, and on each requested render the renderer
 * copies the whole buffer into one GL texture. It then draws the part the core reports into
 * screenRect, cropped and flipped. layoutScreen works out screenRect on the UI thread from the
 * view size, the orientation, the screen-size mode and the stored MAIN_SCREEN region. The GL
 * thread reads it through a volatile field. The input controller hears of size changes on the UI
 * thread and uploads and draws its controls on the GL thread.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.cyderel.retrobox.AppSettings;
import com.cyderel.retrobox.EmuRouter;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.layout.ButtonRegion;
import com.cyderel.retrobox.console.layout.InputKey;
import com.cyderel.retrobox.console.layout.Orientation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * The game picture. The core writes each frame into the texture buffer (RGB 565, getMaxWidth
 * pixels per row); the renderer uploads it, draws its top-left getWidth x getHeight part into the
 * screen rectangle and draws the on-screen controls over the whole view. The screen rectangle
 * follows the screen-size preference and the stored MAIN_SCREEN region the same way the layout
 * editor places it.
 */
public class EmuView extends GLSurfaceView {
    /**
     * Stored once per console, since appendConsoleSuffix is applied before every read and write.
     */
    private static final String SCREEN_SIZE_KEY = "key_list_settings_layout_screen_size";

    private final FrameLayout container;
    private final EmuInputController input;
    private final SharedPreferences prefs;
    private final ConsoleSettings console;
    private final AppSettings settings;
    /**
     * Fixed at construction, so the buffer, the bitmap and the texture are each sized once.
     */
    private final int maxWidth;
    private final int maxHeight;
    /**
     * Direct and in native order so it can go straight to glTexSubImage2D; RGB 565 takes 2 bytes a
     * pixel, so 256x224 gives 114,688 bytes.
     */
    private final ByteBuffer texBuf;
    private final Bitmap bitmap;
    private String screenSizeMode;
    /**
     * layoutScreen replaces it whole rather than changing it in place, so the GL thread never sees
     * a half-updated rectangle.
     */
    private volatile Rect screenRect = new Rect();
    /**
     * Set on the GL thread and read in onDrawFrame to flip y.
     */
    private volatile int surfaceHeight;

    public EmuView(Context context, FrameLayout container, EmuInputController input) {
        super(context);
        this.container = container;
        this.input = input;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        console = new ConsoleSettings(context);
        settings = new AppSettings(context);
        maxWidth = EmuRouter.getMaxWidth();
        maxHeight = EmuRouter.getMaxHeight();
        texBuf = ByteBuffer.allocateDirect(maxWidth * maxHeight * 2).order(ByteOrder.nativeOrder());
        bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.RGB_565);
        screenSizeMode = prefs.getString(console.appendConsoleSuffix(SCREEN_SIZE_KEY), "normal");

        setRenderer(new FrameRenderer());
        // Frames are drawn only when a render is requested, so new content in texBuf shows only
        // after requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // Index 0 keeps the views of the video frame above the picture.
        container.addView(this, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public ByteBuffer getTexBuf() {
        return texBuf;
    }

    /**
     * The current frame as a bitmap of the maximum size; its top-left getWidth x getHeight part is
     * the picture.
     */
    public Bitmap getBitmap() {
        // The same bitmap is returned every time and is overwritten by the next call.
        EmuRouter.copyTextureToBitmap(bitmap, texBuf);
        return bitmap;
    }

    /**
     * Draws the picture at this screen size; save also stores it as the console's preference.
     */
    public void setScreenSize(String mode, boolean save) {
        screenSizeMode = mode;
        if (save) {
            prefs.edit().putString(console.appendConsoleSuffix(SCREEN_SIZE_KEY), mode).apply();
        }
        layoutScreen(getWidth(), getHeight());
        requestRender();
    }

    /**
     * Goes back to the stored screen size after a preview.
     */
    public void resetScreenSize() {
        // Used after a preview with save false, to draw the stored mode again without writing it.
        setScreenSize(prefs.getString(console.appendConsoleSuffix(SCREEN_SIZE_KEY), "normal"), false);
    }

    public void destroy() {
        container.removeView(this);
    }

    /**
     * The controls are laid out for the view's size here, so touches find them before (and
     * without) any GL surface.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        input.onSizeChanged(w, h);
        layoutScreen(w, h);
    }

    /**
     * The rules of the layout editor: "full" fills the view, "originalxN" is N times the core's
     * size, "custom" is the stored rectangle, and "wide", "vga" and "normal" keep 16:9, 4:3 or
     * the console's ratio. A stored position is used when the picture fits there.
     */
    private void layoutScreen(int areaWidth, int areaHeight) {
        Orientation orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        ButtonRegion region = settings.getOverlayRegion(InputKey.MAIN_SCREEN, orientation);
        int left = region.left;
        int top = region.top;
        // A region counts as stored only when all four sides are at least 0.
        boolean stored = region.left >= 0 && region.top >= 0 && region.right >= 0 && region.bottom >= 0;
        int width;
        int height;
        int defaultLeft;
        int defaultTop;

        if (screenSizeMode.equals("full")) {
            width = areaWidth;
            height = areaHeight;
            defaultLeft = 0;
            defaultTop = 0;
        } else if (screenSizeMode.matches("original.*")) {
            // charAt(9) is the digit after the nine letters of originalx, so originalx3 gives 3;
            // any other original mode, including originalx5, gives 1.
            int scale = screenSizeMode.matches("originalx[234]") ? screenSizeMode.charAt(9) - '0' : 1;
            // The multiple is of the maximum size, not the current one: 256x224 at x2 gives
            // 512x448.
            width = maxWidth * scale;
            height = maxHeight * scale;
            if (stored) {
                // Centred on the stored rectangle: a region from 0 to 600 wide with width 512
                // gives left 300-256 = 44.
                defaultLeft = region.left + (region.right - region.left) / 2 - width / 2;
                defaultTop = region.top + (region.bottom - region.top) / 2 - height / 2;
            } else {
                defaultLeft = (areaWidth - width) / 2;
                defaultTop = orientation == Orientation.PORTRAIT ? 0 : (areaHeight - height) / 2;
            }
        } else if (screenSizeMode.equals("custom") && stored) {
            width = region.right - region.left;
            height = region.bottom - region.top;
            defaultLeft = region.left;
            defaultTop = region.top;
        } else {
            int ratioWidth;
            int ratioHeight;
            if (screenSizeMode.equals("wide")) {
                ratioWidth = 16;
                ratioHeight = 9;
            } else if (screenSizeMode.equals("vga")) {
                ratioWidth = 4;
                ratioHeight = 3;
            } else {
                ratioWidth = console.getRatioWidth();
                ratioHeight = console.getRatioHeight();
            }
            // A tall area takes the full width at the top: 1080x1920 at 4:3 gives 1080x810.
            if (areaHeight > areaWidth) {
                width = areaWidth;
                height = Math.min(ratioHeight * areaWidth / ratioWidth, areaHeight);
                defaultLeft = 0;
                defaultTop = 0;
            } else {
                // A wide area takes the full height, centred: 1920x1080 at 4:3 gives 1440x1080 at
                // left 240.
                width = Math.min(ratioWidth * areaHeight / ratioHeight, areaWidth);
                height = areaHeight;
                defaultLeft = (areaWidth - width) / 2;
                defaultTop = (areaHeight - height) / 2;
            }
        }

        // A stored top-left is kept only when the picture fits from it; with left 900 and width
        // 1440 in 1920, the default is used instead. Only the right and bottom edges are checked.
        if (!stored || left + width > areaWidth || top + height > areaHeight) {
            left = defaultLeft;
            top = defaultTop;
        }
        screenRect = new Rect(left, top, left + width, top + height);
    }

    private class FrameRenderer implements GLSurfaceView.Renderer {
        private final int[] frameTexture = new int[1];

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glDisable(GL10.GL_DITHER);
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            // Blending lets the controls' baked-in alpha show the picture through them.
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glClearColor(0, 0, 0, 1);

            // One texture of the next power-of-two size holds the whole buffer.
            gl.glGenTextures(1, frameTexture, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, frameTexture[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // The texture is allocated empty at padded size, e.g. 256x224 becomes 256x256, and
            // onDrawFrame fills its top-left corner.
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, DirectionPad.nextPowerOfTwo(maxWidth),
                    DirectionPad.nextPowerOfTwo(maxHeight), 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, null);

            // A new surface has a new context, so the controls upload their images again.
            input.loadOverlays();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);
            surfaceHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

            // The duplicate shares the content but has its own position, so rewinding it leaves
            // texBuf's position alone.
            ByteBuffer frame = texBuf.duplicate();
            frame.position(0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, frameTexture[0]);
            // The whole maximum-size buffer is uploaded every frame, whatever the current picture
            // size.
            gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, maxWidth, maxHeight, GL10.GL_RGB,
                    GL10.GL_UNSIGNED_SHORT_5_6_5, frame);

            // The crop rectangle is the picture, upside down because GL counts rows from the bottom.
            int width = EmuRouter.getWidth();
            // Read every frame, so a new size from the core shows on the next draw; a 224-line
            // picture gives the crop {0, 224, width, -224}.
            int height = EmuRouter.getHeight();
            ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                    new int[]{0, height, width, -height}, 0);
            // One read of the volatile field keeps both coordinates from the same rectangle; y is
            // flipped to count from the surface bottom.
            Rect rect = screenRect;
            ((GL11Ext) gl).glDrawTexiOES(rect.left, surfaceHeight - rect.bottom, 0, rect.width(), rect.height());

            // Drawn after the picture so the controls lie on top.
            input.refreshOverlays();
        }
    }
}
