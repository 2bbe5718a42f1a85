/*
 * Exposes an emulation core as static native methods backed by a library chosen during class
 * initialisation, NEON build or plain build, with loaded recording success. readRomTitle is plain
 * Java: it reads the first 0x150 bytes of a ROM file and decodes the title field as ASCII, so it
 * works even when the native library failed to load.
 */
package com.cyderel.retrobox.emu.core;

import android.graphics.Bitmap;
import android.util.Log;

import com.cyderel.retrobox.utility.CpuFeatures;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class EmuGBC {
	public static boolean loaded;

	static {
		loaded = false;
		try {
			if (CpuFeatures.isSupportNeon() == true) {
				Log.d("EmuEngine", "Support Neon!");
				System.loadLibrary("emu_gbc_neon");
			} else {
				Log.d("EmuEngine", "Not support Neon!");
				System.loadLibrary("emu_gbc");				
			}
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			loaded = false;
		}
	}
	
	public static native void create();
	public static native String checkCheatCode(String codes);
	public static native boolean loadRom(String path);
	public static native void reset();
	public static native boolean run(ByteBuffer buffer, short[] sampleBuffer);
	public static native void endFrame();
	public static native void destroy();
	public static native int getWidth();
	public static native int getHeight();
	public static native boolean getBitmapByTexure(Bitmap bitmap, ByteBuffer buffer);
	public static native void setKeyState(int player, int keyState);
	public static native boolean startBios();
	public static native void setOption(String key, String value);
	public static native void setRomSaveDataFile(String fPath);
	public static native int getSoundBufferSize();
	public static native int getSoundRate();
	public static native void loadState(String path);
	public static native void saveState(String path);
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

	// reads the zero-terminated title from the cartridge header (0x134..0x142)
	public static String readRomTitle(File file) {
		// Bytes the single read does not fill stay zero, as does the whole buffer if the file
		// cannot be opened; the scan below then stops early and a shorter or zero-length title is
		// returned instead of an exception.
		byte[] header = new byte[0x150];
		try (FileInputStream fin = new FileInputStream(file);
		     BufferedInputStream bin = new BufferedInputStream(fin)) {
		    header = new byte[0x150];
		    bin.read(header);
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}

		int nameLen = 0;
		// Stops at the first zero byte or after 15 bytes; e.g. nonzero bytes at 0x134..0x137 and a
		// zero at 0x138 give nameLen 4, copied to titleBytes[0..3].
		for (int i=0x134; i<0x143; i++) {
		    if (header[i] == 0) break;
		    nameLen++;
		}
		byte[] titleBytes = new byte[nameLen];
		for (int i=0x134; i<0x134+nameLen; i++) titleBytes[i-0x134] = header[i];
		String gameName = "";
		try {
			// The charset-name constructor declares UnsupportedEncodingException, an IOException;
			// bytes above 0x7F do not throw but decode to the replacement character.
			gameName = new String(titleBytes, "US-ASCII");

		} catch (IOException e) {
		    e.printStackTrace();
		}
		return gameName;
	}
}
