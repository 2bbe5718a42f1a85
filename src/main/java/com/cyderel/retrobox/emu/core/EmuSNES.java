/*
 * Loads a native emulator core on first use of the class and exposes it through static native
 * methods, with getRomTitle as the only member that has a Java body. Callers check loaded first.
 * Unlike EmuPSX it declares none of changeDisk, loadMcds, inputAnalogStick, getDiskNumImages or
 * checkRom.
 */
package com.cyderel.retrobox.emu.core;

import android.graphics.Bitmap;
import android.util.Log;

import com.cyderel.retrobox.utility.CpuFeatures;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;
import java.nio.ByteBuffer;

public class EmuSNES {

    /**
     * Holds the static block's outcome: true only when the library loaded.
     */
    public static boolean loaded = false;

    static {
        // An UnsatisfiedLinkError is swallowed here so class initialization still succeeds and
        // loaded stays false.
        try {
            // Picks the NEON library when the CPU supports it, otherwise the plain one.
            if (CpuFeatures.isSupportNeon()) {
                Log.d("EmuEngine", "Support Neon!");
                System.loadLibrary("emu_snes_neon");
            } else {
                Log.d("EmuEngine", "Not support Neon!");
                System.loadLibrary("emu_snes");
            }

            loaded = true;

        } catch (UnsatisfiedLinkError ex) {
            loaded = false;
        }
    }

    /**
     * Built from the file name alone through FileUtils.trimFileName and then toRomName.
     */
    public static String getRomTitle(File romFile) {
        String title = FileUtils.trimFileName(romFile.getName());
        title = FileUtils.toRomName(title);
        return title;
    }

    /**
     * Each native method throws UnsatisfiedLinkError if it is called after a failed load.
     */
    public native static void create();

    public native static void destroy();

    public native static void reset();

    public native static boolean startBios();

    public native static boolean loadRom(String romPath);

    public native static boolean run(ByteBuffer textureBuffer, short[] sampleBuffer);

    public native static boolean getBitmapByTexure(Bitmap image, ByteBuffer buffer);

    public native static void resetAllCheatCode();

    public native static String checkCheatCode(String cheatCode);

    public native static void setCheatCode(String cheatCode);

    public native static void saveState(String filePath);

    public native static void loadState(String filePath);

    public native static void setOption(String optName, String optValue);

    public native static void setKeyState(int playerNum, int state);

    public native static void setPlaySpeed(double speed);

    public native static void endFrame();

    public native static void loadPlayBackState(int num);

    public native static void enterPlayBackPreview(boolean flag);

    public native static void setPlayBackStateSave(boolean enabled, int num, int interval, String filePath);

    public native static int getPlayBackStateNum();

    public native static int getSoundRate();

    public native static int getSoundBufferSize();

    public native static double getFpsNow();

    public native static double getFpsTarget();

    public native static int getWidth();

    public native static int getHeight();

    public native static int getMaxWidth();

    public native static int getMaxHeight();

    public native static void setRomSaveDataFile(String filePath);

}
