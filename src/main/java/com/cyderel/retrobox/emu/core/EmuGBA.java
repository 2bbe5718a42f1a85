/*
 * Exposes one emulation core to Java as static native methods on a single global instance, keeping
 * no Java-side state besides the loaded flag. The static block picks the NEON or plain build of
 * the native library from a CPU check and records whether loading worked, so callers can test
 * loaded before touching anything native. getRomName is the only method with a Java body.
 */
package com.cyderel.retrobox.emu.core;

import android.graphics.Bitmap;
import android.util.Log;

import com.cyderel.retrobox.utility.CpuFeatures;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;
import java.nio.ByteBuffer;

public class EmuGBA {
	/**
	 * Set true here only after System.loadLibrary returns normally; being public and non-final,
	 * other classes can also read or overwrite it.
	 */
	public static boolean loaded;

	static {
		loaded = false;
		try {
			// On Android loadLibrary maps these names to libemu_gba_neon.so or libemu_gba.so, so
			// which build runs hinges on isSupportNeon alone.
			if (CpuFeatures.isSupportNeon() == true) {
				Log.d("EmuEngine", "Support Neon!");
				System.loadLibrary("emu_gba_neon");
			} else {
				Log.d("EmuEngine", "Not support Neon!");
				System.loadLibrary("emu_gba");				
			}
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			loaded = false;
		}
	}
	
	/**
	 * Declarations from create through enterPlayBackPreview have no body; if the load failed, each
	 * call throws UnsatisfiedLinkError.
	 */
	public static native void create();
	public static native String checkCheatCode(String codes);
	public static native boolean loadRom(String fileName);
	public static native void reset();
	public static native boolean run(ByteBuffer buffer, short[] sampleBuffer);
	public static native void endFrame();
	public static native void destroy();
	public static native int getWidth();
	public static native int getHeight();
	public static native boolean getBitmapByTexure(Bitmap bmp, ByteBuffer buffer);
	public static native void setKeyState(int player, int keyState);
	public static native boolean startBios();
	public static native void setOption(String key, String value);
	public static native void setRomSaveDataFile(String fileName);
	public static native int getSoundBufferSize();
	public static native int getSoundRate();
	public static native void loadState(String fileName);
	public static native void saveState(String fileName);
	public static native void setCheatCode(String codes);
	public static native void resetAllCheatCode();
	public static native void setPlayBackStateSave(boolean enabled, int num, int interval, String path);
	public static native void loadPlayBackState(int index);
	public static native int getPlayBackStateNum();
	public static native int getMaxHeight();
	public static native int getMaxWidth();
	public static native double getFpsNow();
	public static native double getFpsTarget();
	public static native void setPlaySpeed(double rate);
	public static native void enterPlayBackPreview(boolean isEnter);
	
	public static String getRomName(File file) {
		String fName = FileUtils.trimFileName(file.getName());
		return FileUtils.toRomName(fName);
	}
}
