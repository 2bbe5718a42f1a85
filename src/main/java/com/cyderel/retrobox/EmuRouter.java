/*
 * Routes each emulator request from the app to one of ten core classes, chosen by a console code
 * string. loadSystemEnabled reads the code from ConsoleSettings, stores it in the static
 * currentSystem and returns that core's loaded flag. Every other method switches on that stored
 * code, so loadSystemEnabled must run first: a switch over a null String throws
 * NullPointerException. Codes outside the ten cases match nothing, so void methods do nothing and
 * value methods return fixed defaults. Some methods check the core's loaded flag and supply
 * fallbacks, while others call the core whatever the flag says.
 */
package com.cyderel.retrobox;

import android.content.Context;
import android.graphics.Bitmap;

import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.emu.core.EmuGBA;
import com.cyderel.retrobox.emu.core.EmuGBC;
import com.cyderel.retrobox.emu.core.EmuMD;
import com.cyderel.retrobox.emu.core.EmuN64;
import com.cyderel.retrobox.emu.core.EmuNDS;
import com.cyderel.retrobox.emu.core.EmuNES;
import com.cyderel.retrobox.emu.core.EmuPCE;
import com.cyderel.retrobox.emu.core.EmuPSX;
import com.cyderel.retrobox.emu.core.EmuSNES;
import com.cyderel.retrobox.emu.core.EmuWSC;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Holds no instance state. Each public method maps the stored console code to a static method on
 * the matching core class. Supporting another console therefore means adding a case to every
 * switch that should handle it; any switch that lacks the case falls to its default.
 */
public class EmuRouter {
    /**
     * Console code from the latest loadSystemEnabled call, or null until then, and shared by every
     * caller in the process. Cases match through String.equals, so the code must equal one of the
     * ten labels exactly (for example "PSX" or "N64") to reach a core.
     */
    private static String currentSystem;

    /**
     * Builds a new ConsoleSettings on the context and reads its console code. It records the code
     * for all later dispatch and returns the static loaded flag of that core. The flag is only
     * read here; this method loads nothing. Example: code "GBA" stores "GBA" and returns
     * EmuGBA.loaded.
     */
    public static boolean loadSystemEnabled(Context context) {
        // If getConsoleCode returned null, the assignment would still go through, but the switch
        // below would throw NullPointerException.
        String CONSOLECODE = new ConsoleSettings(context).getConsoleCode();

        //special case.  we need to use this so many times so use a "cheat sheet"
        currentSystem = CONSOLECODE;

        // The store happens before this switch, so an unrecognised code is kept as currentSystem
        // even though one of the branches below still returns a value.
        switch(CONSOLECODE) {
            case "PSX":
                return EmuPSX.loaded;
            case "N64":
                return EmuN64.loaded;
            case "NDS":
                return EmuNDS.loaded;
            case "GBA":
                return EmuGBA.loaded;
            case "SNES":
                return EmuSNES.loaded;
            case "GBC":
                return EmuGBC.loaded;
            case "NES":
                return EmuNES.loaded;
            case "PCE":
                return EmuPCE.loaded;
            case "MD":
                return EmuMD.loaded;
            case "WSC":
                return EmuWSC.loaded;
            default:
                // An unrecognised code reports PSX's flag, but currentSystem keeps that code.
                // Later calls then match no case and take each method's default branch instead of
                // the PSX core. Example: for "XYZ" this returns EmuPSX.loaded, and a following
                // loadRom returns false.
                return EmuPSX.loaded;
        }
    }

    /**
     * Creates the active core only when its loaded flag is set. When the flag is false, or the
     * code is unrecognised, it returns silently, so the caller cannot learn from this call whether
     * a core was created.
     */
    public static void createCore() {
        switch(currentSystem) {
            case "PSX":
                // The guard means create() is never called on a core whose flag is false; each
                // case below follows the same pattern.
                if (EmuPSX.loaded) EmuPSX.create();
                break;
            case "N64":
                if (EmuN64.loaded) EmuN64.create();
                break;
            case "NDS":
                if (EmuNDS.loaded) EmuNDS.create();
                break;
            case "GBA":
                if (EmuGBA.loaded) EmuGBA.create();
                break;
            case "SNES":
                if (EmuSNES.loaded) EmuSNES.create();
                break;
            case "GBC":
                if (EmuGBC.loaded) EmuGBC.create();
                break;
            case "NES":
                if (EmuNES.loaded) EmuNES.create();
                break;
            case "PCE":
                if (EmuPCE.loaded) EmuPCE.create();
                break;
            case "MD":
                if (EmuMD.loaded) EmuMD.create();
                break;
            case "WSC":
                if (EmuWSC.loaded) EmuWSC.create();
                break;
        }
    }

    /**
     * Counterpart of createCore, under the same loaded-flag guard. It does not clear
     * currentSystem, so later calls still dispatch to the same system after the core is destroyed.
     */
    public static void destroyCore() {
        switch(currentSystem) {
            case "PSX":
                if (EmuPSX.loaded) EmuPSX.destroy();
                break;
            case "N64":
                if (EmuN64.loaded) EmuN64.destroy();
                break;
            case "NDS":
                if (EmuNDS.loaded) EmuNDS.destroy();
                break;
            case "GBA":
                if (EmuGBA.loaded) EmuGBA.destroy();
                break;
            case "SNES":
                if (EmuSNES.loaded) EmuSNES.destroy();
                break;
            case "GBC":
                if (EmuGBC.loaded) EmuGBC.destroy();
                break;
            case "NES":
                if (EmuNES.loaded) EmuNES.destroy();
                break;
            case "PCE":
                if (EmuPCE.loaded) EmuPCE.destroy();
                break;
            case "MD":
                if (EmuMD.loaded) EmuMD.destroy();
                break;
            case "WSC":
                if (EmuWSC.loaded) EmuWSC.destroy();
                break;
        }
    }

    /**
     * Resets the core under the same loaded-flag guard as createCore. It does nothing when the
     * flag is false or the code is unrecognised.
     */
    public static void resetCore() {
        switch(currentSystem) {
            case "PSX":
                if (EmuPSX.loaded) EmuPSX.reset();
                break;
            case "N64":
                if (EmuN64.loaded) EmuN64.reset();
                break;
            case "NDS":
                if (EmuNDS.loaded) EmuNDS.reset();
                break;
            case "GBA":
                if (EmuGBA.loaded) EmuGBA.reset();
                break;
            case "SNES":
                if (EmuSNES.loaded) EmuSNES.reset();
                break;
            case "GBC":
                if (EmuGBC.loaded) EmuGBC.reset();
                break;
            case "NES":
                if (EmuNES.loaded) EmuNES.reset();
                break;
            case "PCE":
                if (EmuPCE.loaded) EmuPCE.reset();
                break;
            case "MD":
                if (EmuMD.loaded) EmuMD.reset();
                break;
            case "WSC":
                if (EmuWSC.loaded) EmuWSC.reset();
                break;
        }
    }

    /**
     * Passes the path to the core's loadRom unchanged and returns its result. Unlike createCore it
     * has no loaded-flag check, so the call reaches the core even when its flag is false.
     */
    public static boolean loadRom(String romPath){
        switch(currentSystem) {
            case "PSX":
                return EmuPSX.loadRom(romPath);
            case "N64":
                return EmuN64.loadRom(romPath);
            case "NDS":
                return EmuNDS.loadRom(romPath);
            case "GBA":
                return EmuGBA.loadRom(romPath);
            case "SNES":
                return EmuSNES.loadRom(romPath);
            case "GBC":
                return EmuGBC.loadRom(romPath);
            case "NES":
                return EmuNES.loadRom(romPath);
            case "PCE":
                return EmuPCE.loadRom(romPath);
            case "MD":
                return EmuMD.loadRom(romPath);
            case "WSC":
                return EmuWSC.loadRom(romPath);
            default:
                // An unrecognised code returns false without touching any core, so a caller sees
                // the same result as a failed load.
                return false;
        }
    }

    /**
     * Only PSX makes a real check. Every other code, recognised or not, returns true without
     * looking at the path.
     */
    public static boolean isRomValid(String romPath) {
        switch(currentSystem) {
            case "PSX":
                // The double negation equals loaded && checkRom(romPath). Because || stops at the
                // first true operand, checkRom is never called when EmuPSX.loaded is false, and
                // the result is then false. Example: loaded true and checkRom false gives !(false
                // || true), which is false.
                return !(!EmuPSX.loaded || !EmuPSX.checkRom(romPath));
            default:
                return true;
        }
    }

    /**
     * Forwards to the core's startBios with no loaded-flag guard and returns its result; an
     * unrecognised code gives false.
     */
    public static boolean startBios() {
        switch(currentSystem) {
            case "PSX":
                return EmuPSX.startBios();
            case "N64":
                return EmuN64.startBios();
            case "NDS":
                return EmuNDS.startBios();
            case "GBA":
                return EmuGBA.startBios();
            case "SNES":
                return EmuSNES.startBios();
            case "GBC":
                return EmuGBC.startBios();
            case "NES":
                return EmuNES.startBios();
            case "PCE":
                return EmuPCE.startBios();
            case "MD":
                return EmuMD.startBios();
            case "WSC":
                return EmuWSC.startBios();
            default:
                return false;
        }
    }

    /**
     * Hands the speed value to the core unchanged. No range is checked here, so any limits on the
     * value are up to the core. An unrecognised code ignores it.
     */
    public static void setPlaySpeed(double speed) {
        switch(currentSystem) {
            case "PSX":
                EmuPSX.setPlaySpeed(speed);
                break;
            case "N64":
                EmuN64.setPlaySpeed(speed);
                break;
            case "NDS":
                EmuNDS.setPlaySpeed(speed);
                break;
            case "GBA":
                EmuGBA.setPlaySpeed(speed);
                break;
            case "SNES":
                EmuSNES.setPlaySpeed(speed);
                break;
            case "GBC":
                EmuGBC.setPlaySpeed(speed);
                break;
            case "NES":
                EmuNES.setPlaySpeed(speed);
                break;
            case "PCE":
                EmuPCE.setPlaySpeed(speed);
                break;
            case "MD":
                EmuMD.setPlaySpeed(speed);
                break;
            case "WSC":
                EmuWSC.setPlaySpeed(speed);
                break;
        }
    }

    /**
     * Tells the core a frame has ended. There is no loaded-flag guard, and an unrecognised code
     * does nothing.
     */
    public static void endFrame() {
        switch(currentSystem) {
            case "PSX":
                EmuPSX.endFrame();
                break;
            case "N64":
                EmuN64.endFrame();
                break;
            case "NDS":
                EmuNDS.endFrame();
                break;
            case "GBA":
                EmuGBA.endFrame();
                break;
            case "SNES":
                EmuSNES.endFrame();
                break;
            case "GBC":
                EmuGBC.endFrame();
                break;
            case "NES":
                EmuNES.endFrame();
                break;
            case "PCE":
                EmuPCE.endFrame();
                break;
            case "MD":
                EmuMD.endFrame();
                break;
            case "WSC":
                EmuWSC.endFrame();
                break;
        }
    }

    /**
     * Runs the core with the caller's video and audio buffers and returns its boolean result. No
     * size check happens here; the buffers reach the core exactly as given.
     */
    public static boolean runFrame(ByteBuffer videoBuffer, short[] audioBuffer) {
        switch(currentSystem) {
            case "PSX":
                return EmuPSX.run(videoBuffer, audioBuffer);
            case "N64":
                return EmuN64.run(videoBuffer, audioBuffer);
            case "NDS":
                return EmuNDS.run(videoBuffer, audioBuffer);
            case "GBA":
                return EmuGBA.run(videoBuffer, audioBuffer);
            case "SNES":
                return EmuSNES.run(videoBuffer, audioBuffer);
            case "GBC":
                return EmuGBC.run(videoBuffer, audioBuffer);
            case "NES":
                return EmuNES.run(videoBuffer, audioBuffer);
            case "PCE":
                return EmuPCE.run(videoBuffer, audioBuffer);
            case "MD":
                return EmuMD.run(videoBuffer, audioBuffer);
            case "WSC":
                return EmuWSC.run(videoBuffer, audioBuffer);
            default:
                // For an unrecognised code, no core sees the buffers, so they are left exactly as
                // the caller passed them.
                return false;
        }
    }

    /**
     * Returns the core's reported sound buffer size, or 0 for an unrecognised code. An audio array
     * sized from this value would then have length zero.
     */
    public static int getSoundBufferSize() {
        switch(currentSystem) {
            case "PSX":
                return EmuPSX.getSoundBufferSize();
            case "N64":
                return EmuN64.getSoundBufferSize();
            case "NDS":
                return EmuNDS.getSoundBufferSize();
            case "GBA":
                return EmuGBA.getSoundBufferSize();
            case "SNES":
                return EmuSNES.getSoundBufferSize();
            case "GBC":
                return EmuGBC.getSoundBufferSize();
            case "NES":
                return EmuNES.getSoundBufferSize();
            case "PCE":
                return EmuPCE.getSoundBufferSize();
            case "MD":
                return EmuMD.getSoundBufferSize();
            case "WSC":
                return EmuWSC.getSoundBufferSize();
            default:
                return 0;
        }
    }

    /**
     * Returns the core's sound rate, or 0 for an unrecognised code. Any caller that divides by
     * this value has to handle 0.
     */
    public static int getSoundRate() {
        switch(currentSystem) {
            case "PSX":
                return EmuPSX.getSoundRate();
            case "N64":
                return EmuN64.getSoundRate();
            case "NDS":
                return EmuNDS.getSoundRate();
            case "GBA":
                return EmuGBA.getSoundRate();
            case "SNES":
                return EmuSNES.getSoundRate();
            case "GBC":
                return EmuGBC.getSoundRate();
            case "NES":
                return EmuNES.getSoundRate();
            case "PCE":
                return EmuPCE.getSoundRate();
            case "MD":
                return EmuMD.getSoundRate();
            case "WSC":
                return EmuWSC.getSoundRate();
            default:
                return 0;
        }
    }

    /**
     * Every case calls the core's getBitmapByTexure with the same bitmap and texture and returns
     * its result. An unrecognised code returns false without passing the bitmap to any core.
     */
    public static boolean copyTextureToBitmap(Bitmap bmp, ByteBuffer tex){
        switch(currentSystem) {
            case "PSX":
                return EmuPSX.getBitmapByTexure(bmp,tex);
            case "N64":
                return  EmuN64.getBitmapByTexure(bmp,tex);
            case "NDS":
                return  EmuNDS.getBitmapByTexure(bmp,tex);
            case "GBA":
                return  EmuGBA.getBitmapByTexure(bmp,tex);
            case "SNES":
                return  EmuSNES.getBitmapByTexure(bmp,tex);
            case "GBC":
                return EmuGBC.getBitmapByTexure(bmp,tex);
            case "NES":
                return  EmuNES.getBitmapByTexure(bmp,tex);
            case "PCE":
                return  EmuPCE.getBitmapByTexure(bmp,tex);
            case "MD":
                return  EmuMD.getBitmapByTexure(bmp,tex);
            case "WSC":
                return  EmuWSC.getBitmapByTexure(bmp,tex);
            default:
                return false;
        }
    }

    /**
     * Maximum width for the active core. When the core's loaded flag is false, a fixed fallback
     * for that system is returned instead of calling into the core. Example: "GBA" with
     * EmuGBA.loaded false returns 240. An unrecognised code returns 1024, the same as the PSX
     * fallback.
     */
    public static int getMaxWidth() {
        switch(currentSystem) {
            case "PSX":
                // The conditional keeps getMaxWidth from being called on a core whose flag is
                // false; the other cases follow the same pattern.
                return (EmuPSX.loaded)?EmuPSX.getMaxWidth(): 1024;
            case "N64":
                return (EmuN64.loaded)?EmuN64.getMaxWidth(): 640;
            case "NDS":
                return (EmuNDS.loaded)?EmuNDS.getMaxWidth(): 512;
            case "GBA":
                return (EmuGBA.loaded)?EmuGBA.getMaxWidth(): 240;
            case "SNES":
                return (EmuSNES.loaded)?EmuSNES.getMaxWidth(): 512;
            case "GBC":
                return (EmuGBC.loaded)?EmuGBC.getMaxWidth(): 256;
            case "NES":
                return (EmuNES.loaded)?EmuNES.getMaxWidth(): 256;
            case "PCE":
                return (EmuPCE.loaded)?EmuPCE.getMaxWidth(): 512;
            case "MD":
                return (EmuMD.loaded)?EmuMD.getMaxWidth(): 512;
            case "WSC":
                return (EmuWSC.loaded)?EmuWSC.getMaxWidth(): 224;
            default:
                return 1024;
        }
    }
    
    /**
     * Height counterpart of getMaxWidth, with the same guard. Example: "SNES" with its flag false
     * returns 478, and an unrecognised code returns 512, the same as the PSX fallback. The
     * fallbacks pair with getMaxWidth's, so WSC with its flag false reports 224 by 144.
     */
    public static int getMaxHeight() {
        switch(currentSystem) {
            case "PSX":
                return (EmuPSX.loaded)?EmuPSX.getMaxHeight(): 512;
            case "N64":
                return (EmuN64.loaded)?EmuN64.getMaxHeight(): 480;
            case "NDS":
                return (EmuNDS.loaded)?EmuNDS.getMaxHeight(): 384;
            case "GBA":
                return (EmuGBA.loaded)?EmuGBA.getMaxHeight(): 160;
            case "SNES":
                return (EmuSNES.loaded)?EmuSNES.getMaxHeight(): 478;
            case "GBC":
                return (EmuGBC.loaded)?EmuGBC.getMaxHeight(): 256;
            case "NES":
                return (EmuNES.loaded)?EmuNES.getMaxHeight(): 240;
            case "PCE":
                return (EmuPCE.loaded)?EmuPCE.getMaxHeight(): 243;
            case "MD":
                return (EmuMD.loaded)?EmuMD.getMaxHeight(): 512;
            case "WSC":
                return (EmuWSC.loaded)?EmuWSC.getMaxHeight(): 144;
            default:
                return 512;
        }
    }

    /**
     * Current width, with the same loaded-flag guard. Each fallback equals getMaxWidth's for the
     * same system, so current and maximum sizes agree while a core is not loaded. Example: NES
     * with its flag false gives 256 from both.
     */
    public static int getWidth() {
        switch(currentSystem) {
            case "PSX":
                return (EmuPSX.loaded)?EmuPSX.getWidth(): 1024;
            case "N64":
                return (EmuN64.loaded)?EmuN64.getWidth(): 640;
            case "NDS":
                return (EmuNDS.loaded)?EmuNDS.getWidth(): 512;
            case "GBA":
                return (EmuGBA.loaded)?EmuGBA.getWidth(): 240;
            case "SNES":
                return (EmuSNES.loaded)?EmuSNES.getWidth(): 512;
            case "GBC":
                return (EmuGBC.loaded)?EmuGBC.getWidth(): 256;
            case "NES":
                return (EmuNES.loaded)?EmuNES.getWidth(): 256;
            case "PCE":
                return (EmuPCE.loaded)?EmuPCE.getWidth(): 512;
            case "MD":
                return (EmuMD.loaded)?EmuMD.getWidth(): 512;
            case "WSC":
                return (EmuWSC.loaded)?EmuWSC.getWidth(): 224;
            default:
                return 1024;
        }
    }

    /**
     * Current height, with the same guard. Each fallback equals getMaxHeight's, so PCE with its
     * flag false gives 243 from both methods, and an unrecognised code gives 512 from both.
     */
    public static int getHeight() {
        switch(currentSystem) {
            case "PSX":
                return (EmuPSX.loaded)?EmuPSX.getHeight(): 512;
            case "N64":
                return (EmuN64.loaded)?EmuN64.getHeight(): 480;
            case "NDS":
                return (EmuNDS.loaded)?EmuNDS.getHeight(): 384;
            case "GBA":
                return (EmuGBA.loaded)?EmuGBA.getHeight(): 160;
            case "SNES":
                return (EmuSNES.loaded)?EmuSNES.getHeight(): 478;
            case "GBC":
                return (EmuGBC.loaded)?EmuGBC.getHeight(): 256;
            case "NES":
                return (EmuNES.loaded)?EmuNES.getHeight(): 240;
            case "PCE":
                return (EmuPCE.loaded)?EmuPCE.getHeight(): 243;
            case "MD":
                return (EmuMD.loaded)?EmuMD.getHeight(): 512;
            case "WSC":
                return (EmuWSC.loaded)?EmuWSC.getHeight(): 144;
            default:
                return 512;
        }
    }

    /**
     * Target frame rate from the core, with no loaded-flag guard. An unrecognised code gives 0, so
     * a frame period computed as 1.0 / target would be Infinity in double arithmetic.
     */
    public static double getFpsTarget() {
        switch(currentSystem) {
            case "PSX":
                return EmuPSX.getFpsTarget();
            case "N64":
                return EmuN64.getFpsTarget();
            case "NDS":
                return EmuNDS.getFpsTarget();
            case "GBA":
                return EmuGBA.getFpsTarget();
            case "SNES":
                return EmuSNES.getFpsTarget();
            case "GBC":
                return EmuGBC.getFpsTarget();
            case "NES":
                return EmuNES.getFpsTarget();
            case "PCE":
                return EmuPCE.getFpsTarget();
            case "MD":
                return EmuMD.getFpsTarget();
            case "WSC":
                return EmuWSC.getFpsTarget();
            default:
                return 0;
        }
    }
    
    /**
     * Measured frame rate from the core, with the same lack of guard and the same 0 default as
     * getFpsTarget.
     */
    public static double getFpsNow() {
        switch(currentSystem) {
            case "PSX":
                return EmuPSX.getFpsNow();
            case "N64":
                return EmuN64.getFpsNow();
            case "NDS":
                return EmuNDS.getFpsNow();
            case "GBA":
                return EmuGBA.getFpsNow();
            case "SNES":
                return EmuSNES.getFpsNow();
            case "GBC":
                return EmuGBC.getFpsNow();
            case "NES":
                return EmuNES.getFpsNow();
            case "PCE":
                return EmuPCE.getFpsNow();
            case "MD":
                return EmuMD.getFpsNow();
            case "WSC":
                return EmuWSC.getFpsNow();
            default:
                return 0;
        }
    }

    /**
     * Player and key state go to the core unchanged; ignored for an unrecognised code.
     */
    public static void setKeyState(int player, int keyState) {
        // Unlike createCore, this switch has no loaded-flag guard, so the core gets the call even
        // when its flag is false.
        switch(currentSystem) {
            case "PSX":
                EmuPSX.setKeyState(player,keyState);
                break;
            case "N64":
                EmuN64.setKeyState(player,keyState);
                break;
            case "NDS":
                EmuNDS.setKeyState(player,keyState);
                break;
            case "GBA":
                EmuGBA.setKeyState(player,keyState);
                break;
            case "SNES":
                EmuSNES.setKeyState(player,keyState);
                break;
            case "GBC":
                EmuGBC.setKeyState(player,keyState);
                break;
            case "NES":
                EmuNES.setKeyState(player,keyState);
                break;
            case "PCE":
                EmuPCE.setKeyState(player,keyState);
                break;
            case "MD":
                EmuMD.setKeyState(player,keyState);
                break;
            case "WSC":
                EmuWSC.setKeyState(player,keyState);
                break;
        }
    }

    /**
     * Passes the option key and value to the core as strings, unchanged. Which keys are understood
     * is up to each core. There is no guard, and an unrecognised code ignores the call.
     */
    public static void setOption(String optionKey,String value){
        switch(currentSystem) {
            case "PSX":
                EmuPSX.setOption(optionKey, value);
                break;
            case "N64":
                EmuN64.setOption(optionKey, value);
                break;
            case "NDS":
                EmuNDS.setOption(optionKey, value);
                break;
            case "GBA":
                EmuGBA.setOption(optionKey, value);
                break;
            case "SNES":
                EmuSNES.setOption(optionKey, value);
                break;
            case "GBC":
                EmuGBC.setOption(optionKey, value);
                break;
            case "NES":
                EmuNES.setOption(optionKey, value);
                break;
            case "PCE":
                EmuPCE.setOption(optionKey, value);
                break;
            case "MD":
                EmuMD.setOption(optionKey, value);
                break;
            case "WSC":
                EmuWSC.setOption(optionKey, value);
                break;
        }
    }

    /**
     * Loads a save state from the path through the core. Nothing is returned, so a failed load is
     * not reported to the caller from here.
     */
    public static void loadState(String filePath){
        switch(currentSystem) {
            case "PSX":
                EmuPSX.loadState(filePath);
                break;
            case "N64":
                EmuN64.loadState(filePath);
                break;
            case "NDS":
                EmuNDS.loadState(filePath);
                break;
            case "GBA":
                EmuGBA.loadState(filePath);
                break;
            case "SNES":
                EmuSNES.loadState(filePath);
                break;
            case "GBC":
                EmuGBC.loadState(filePath);
                break;
            case "NES":
                EmuNES.loadState(filePath);
                break;
            case "PCE":
                EmuPCE.loadState(filePath);
                break;
            case "MD":
                EmuMD.loadState(filePath);
                break;
            case "WSC":
                EmuWSC.loadState(filePath);
                break;
        }
    }

    /**
     * Writes the core's state to the path. Like loadState, it returns no result, has no
     * loaded-flag guard, and skips unrecognised codes.
     */
    public static void saveState(String filePath){
        switch(currentSystem) {
            case "PSX":
                EmuPSX.saveState(filePath);
                break;
            case "N64":
                EmuN64.saveState(filePath);
                break;
            case "NDS":
                EmuNDS.saveState(filePath);
                break;
            case "GBA":
                EmuGBA.saveState(filePath);
                break;
            case "SNES":
                EmuSNES.saveState(filePath);
                break;
            case "GBC":
                EmuGBC.saveState(filePath);
                break;
            case "NES":
                EmuNES.saveState(filePath);
                break;
            case "PCE":
                EmuPCE.saveState(filePath);
                break;
            case "MD":
                EmuMD.saveState(filePath);
                break;
            case "WSC":
                EmuWSC.saveState(filePath);
                break;
            }
    }

    /**
     * Asks the core to restore the playback state in the given slot. No slot range is checked
     * here, so an out-of-range slot reaches the core as is.
     */
    public static void loadPlayBackState(int slot){
        switch(currentSystem) {
            case "PSX":
                EmuPSX.loadPlayBackState(slot);
                break;
            case "N64":
                EmuN64.loadPlayBackState(slot);
                break;
            case "NDS":
                EmuNDS.loadPlayBackState(slot);
                break;
            case "GBA":
                EmuGBA.loadPlayBackState(slot);
                break;
            case "SNES":
                EmuSNES.loadPlayBackState(slot);
                break;
            case "GBC":
                EmuGBC.loadPlayBackState(slot);
                break;
            case "NES":
                EmuNES.loadPlayBackState(slot);
                break;
            case "PCE":
                EmuPCE.loadPlayBackState(slot);
                break;
            case "MD":
                EmuMD.loadPlayBackState(slot);
                break;
            case "WSC":
                EmuWSC.loadPlayBackState(slot);
                break;
        }
    }

    /**
     * Passes the preview flag to the core as given, with no guard; an unrecognised code does
     * nothing.
     */
    public static void enterPlayBackPreview(boolean preview){
        switch(currentSystem) {
            case "PSX":
                EmuPSX.enterPlayBackPreview(preview);
                break;
            case "N64":
                EmuN64.enterPlayBackPreview(preview);
                break;
            case "NDS":
                EmuNDS.enterPlayBackPreview(preview);
                break;
            case "GBA":
                EmuGBA.enterPlayBackPreview(preview);
                break;
            case "SNES":
                EmuSNES.enterPlayBackPreview(preview);
                break;
            case "GBC":
                EmuGBC.enterPlayBackPreview(preview);
                break;
            case "NES":
                EmuNES.enterPlayBackPreview(preview);
                break;
            case "PCE":
                EmuPCE.enterPlayBackPreview(preview);
                break;
            case "MD":
                EmuMD.enterPlayBackPreview(preview);
                break;
            case "WSC":
                EmuWSC.enterPlayBackPreview(preview);
                break;
        }
    }

    /**
     * Returns the core's playback state count, or 0 for an unrecognised code. A loop over slots 0
     * to n-1 would then run zero times.
     */
    public static int getPlayBackStateNum(){
        switch(currentSystem) {
            case "PSX":
                return EmuPSX.getPlayBackStateNum();
            case "N64":
                return EmuN64.getPlayBackStateNum();
            case "NDS":
                return EmuNDS.getPlayBackStateNum();
            case "GBA":
                return EmuGBA.getPlayBackStateNum();
            case "SNES":
                return EmuSNES.getPlayBackStateNum();
            case "GBC":
                return EmuGBC.getPlayBackStateNum();
            case "NES":
                return EmuNES.getPlayBackStateNum();
            case "PCE":
                return EmuPCE.getPlayBackStateNum();
            case "MD":
                return EmuMD.getPlayBackStateNum();
            case "WSC":
                return EmuWSC.getPlayBackStateNum();
            default:
                return 0;
        }
    }

    /**
     * Passes all four settings (enabled flag, count, interval and path) to the core unchanged.
     * None of them is checked here, so a zero or negative count or interval goes straight to the
     * core.
     */
    public static void setPlayBackStateSave(boolean enabled,int num,int interval,String path){
        switch(currentSystem) {
            case "PSX":
                EmuPSX.setPlayBackStateSave(enabled,num,interval,path);
                break;
            case "N64":
                EmuN64.setPlayBackStateSave(enabled,num,interval,path);
                break;
            case "NDS":
                EmuNDS.setPlayBackStateSave(enabled,num,interval,path);
                break;
            case "GBA":
                EmuGBA.setPlayBackStateSave(enabled,num,interval,path);
                break;
            case "SNES":
                EmuSNES.setPlayBackStateSave(enabled,num,interval,path);
                break;
            case "GBC":
                EmuGBC.setPlayBackStateSave(enabled,num,interval,path);
                break;
            case "NES":
                EmuNES.setPlayBackStateSave(enabled,num,interval,path);
                break;
            case "PCE":
                EmuPCE.setPlayBackStateSave(enabled,num,interval,path);
                break;
            case "MD":
                EmuMD.setPlayBackStateSave(enabled,num,interval,path);
                break;
            case "WSC":
                EmuWSC.setPlayBackStateSave(enabled,num,interval,path);
                break;
        }
    }

    /**
     * Passes the save-data file path to the core unchanged; an unrecognised code ignores it.
     */
    public static void setRomSaveDataFile(String path){
        switch(currentSystem) {
            case "PSX":
                EmuPSX.setRomSaveDataFile(path);
                break;
            case "N64":
                EmuN64.setRomSaveDataFile(path);
                break;
            case "NDS":
                EmuNDS.setRomSaveDataFile(path);
                break;
            case "GBA":
                EmuGBA.setRomSaveDataFile(path);
                break;
            case "SNES":
                EmuSNES.setRomSaveDataFile(path);
                break;
            case "GBC":
                EmuGBC.setRomSaveDataFile(path);
                break;
            case "NES":
                EmuNES.setRomSaveDataFile(path);
                break;
            case "PCE":
                EmuPCE.setRomSaveDataFile(path);
                break;
            case "MD":
                EmuMD.setRomSaveDataFile(path);
                break;
            case "WSC":
                EmuWSC.setRomSaveDataFile(path);
                break;
        }
    }

    /* ONLY PORTED WITH PSX */

    public static void loadMcds(String memcardPath1, String memoryCardPath2){
        // Only the PSX case exists, so for every other code both paths are dropped without error.
        switch(currentSystem) {
            case "PSX":
                EmuPSX.loadMcds(memcardPath1, memoryCardPath2);
                break;
        }
    }

    /**
     * Only PSX asks its core. Every other code reports 1, so callers see a single image for those
     * systems.
     */
    public static int getDiskNumImages(){
        switch(currentSystem) {
            case "PSX":
                return EmuPSX.getDiskNumImages();
            default:
                return 1;
        }
    }

    /**
     * Only PSX can change disks. Every other code returns false without acting, the same result a
     * failed PSX change would give.
     */
    public static boolean changeDisk(String path,int diskIndex){
        switch(currentSystem) {
            case "PSX":
                return EmuPSX.changeDisk(path,diskIndex);
            default:
                return false;
        }
    }

    /* ONLY PORTED WITH PSX */
    /* AND N64 */

    public static void inputAnalogStick(int player,int xLeft,int yLeft,int xRight,int yRight){
        // Only PSX and N64 receive stick values, and other codes drop them silently. The player
        // number and the four axis values are forwarded as given, without scaling or clamping.
        switch(currentSystem) {
            case "PSX":
                EmuPSX.inputAnalogStick(player, xLeft, yLeft, xRight, yRight);
                break;
            case "N64":
                EmuN64.inputAnalogStick(player, xLeft, yLeft, xRight, yRight);
                break;
        }
    }

    /**
     * Asks the core to check a cheat code and returns its string. A core whose loaded flag is
     * false, or an unrecognised code, returns an empty string without calling into any core, so an
     * empty result can mean either case.
     */
    public static String checkCheatCode(String code) {
        switch(currentSystem) {
            case "PSX":
                return (EmuPSX.loaded)?EmuPSX.checkCheatCode(code):"";
            case "N64":
                return (EmuN64.loaded)?EmuN64.checkCheatCode(code):"";
            case "NDS":
                return (EmuNDS.loaded)?EmuNDS.checkCheatCode(code):"";
            case "GBA":
                return (EmuGBA.loaded)?EmuGBA.checkCheatCode(code):"";
            case "SNES":
                return (EmuSNES.loaded)?EmuSNES.checkCheatCode(code):"";
            case "GBC":
                return (EmuGBC.loaded)?EmuGBC.checkCheatCode(code):"";
            case "NES":
                return (EmuNES.loaded)?EmuNES.checkCheatCode(code):"";
            case "PCE":
                return (EmuPCE.loaded)?EmuPCE.checkCheatCode(code):"";
            case "MD":
                return (EmuMD.loaded)?EmuMD.checkCheatCode(code):"";
            case "WSC":
                return (EmuWSC.loaded)?EmuWSC.checkCheatCode(code):"";
            default:
                return "";
        }
    }
    /**
     * Forwards the cheat code only when the core's loaded flag is set; otherwise the code is
     * dropped without notice.
     */
    public static void setCheatCode(String code) {
        switch(currentSystem) {
            case "PSX":
                if(EmuPSX.loaded) EmuPSX.setCheatCode(code);
                break;
            case "N64":
                if(EmuN64.loaded) EmuN64.setCheatCode(code);
                break;
            case "NDS":
                if(EmuNDS.loaded) EmuNDS.setCheatCode(code);
                break;
            case "GBA":
                if(EmuGBA.loaded) EmuGBA.setCheatCode(code);
                break;
            case "SNES":
                if(EmuSNES.loaded) EmuSNES.setCheatCode(code);
                break;
            case "GBC":
                if(EmuGBC.loaded) EmuGBC.setCheatCode(code);
                break;
            case "NES":
                if(EmuNES.loaded) EmuNES.setCheatCode(code);
                break;
            case "PCE":
                if(EmuPCE.loaded) EmuPCE.setCheatCode(code);
                break;
            case "MD":
                if(EmuMD.loaded) EmuMD.setCheatCode(code);
                break;
            case "WSC":
                if(EmuWSC.loaded) EmuWSC.setCheatCode(code);
                break;
        }
    }

    /**
     * Clears cheats through the core under the same loaded-flag guard as setCheatCode; otherwise
     * it does nothing.
     */
    public static void resetAllCheatCode() {
        switch(currentSystem) {
            case "PSX":
                if(EmuPSX.loaded) EmuPSX.resetAllCheatCode();
                break;
            case "N64":
                if(EmuN64.loaded) EmuN64.resetAllCheatCode();
                break;
            case "NDS":
                if(EmuNDS.loaded) EmuNDS.resetAllCheatCode();
                break;
            case "GBA":
                if(EmuGBA.loaded) EmuGBA.resetAllCheatCode();
                break;
            case "SNES":
                if(EmuSNES.loaded) EmuSNES.resetAllCheatCode();
                break;
            case "GBC":
                if(EmuGBC.loaded) EmuGBC.resetAllCheatCode();
                break;
            case "NES":
                if(EmuNES.loaded) EmuNES.resetAllCheatCode();
                break;
            case "PCE":
                if(EmuPCE.loaded) EmuPCE.resetAllCheatCode();
                break;
            case "MD":
                if(EmuMD.loaded) EmuMD.resetAllCheatCode();
                break;
            case "WSC":
                if(EmuWSC.loaded) EmuWSC.resetAllCheatCode();
                break;
        }
    }

    /**
     * Returns the core's name or title for the ROM file, with no loaded-flag guard. The core
     * method differs by system: getRomTitle for PSX, SNES and WSC, readRomTitle for GBC, and
     * getRomName for the other six. An unrecognised code returns an empty string.
     */
    public static String getRomFileInfo(File path){
        switch(currentSystem) {
            case "PSX":
                return EmuPSX.getRomTitle(path);
            case "N64":
                return EmuN64.getRomName(path);
            case "NDS":
                return EmuNDS.getRomName(path);
            case "GBA":
                return EmuGBA.getRomName(path);
            case "SNES":
                return EmuSNES.getRomTitle(path);
            case "GBC":
                return EmuGBC.readRomTitle(path);
            case "NES":
                return EmuNES.getRomName(path);
            case "PCE":
                return EmuPCE.getRomName(path);
            case "MD":
                return EmuMD.getRomName(path);
            case "WSC":
                return EmuWSC.getRomTitle(path);
            default:
                return "";
        }
    }

}
