package com.cyderel.retrobox.console;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The console chosen on the start screen (persisted), with what it offers: its code, per-console
 * preference keys, buttons, ROM file types, folders and per-console resources.
 */
public class ConsoleSettings {

    /**
     * The consoles of the start screen, each with its screen aspect ratio and ROM extensions.
     */
    public enum ConsoleType {
        PSX(4, 3, "bin", "cue", "img", "iso", "pbp", "ccd", "mdf"),
        N64(4, 3, "n64", "z64", "v64"),
        SNES(4, 3, "smc", "sfc", "fig", "swc"),
        NES(4, 3, "nes", "fds", "unf", "unif"),
        GBA(3, 2, "gba", "agb"),
        GBC(10, 9, "gb", "gbc", "sgb"),
        WSC(14, 9, "ws", "wsc"),
        PCE(4, 3, "pce", "sgx", "cue"),
        MD(4, 3, "md", "gen", "smd", "bin");

        final int ratioWidth;
        final int ratioHeight;
        final List<String> extensions;

        ConsoleType(int ratioWidth, int ratioHeight, String... extensions) {
            this.ratioWidth = ratioWidth;
            this.ratioHeight = ratioHeight;
            this.extensions = Arrays.asList(extensions);
        }
    }

    private static final String KEY_CONSOLE = "key_console_type";
    private static final String KEY_SAVE_DATA_PATH = "key_settings_save_data_path";

    private final Context context;
    private final SharedPreferences prefs;
    private ConsoleType console;

    public ConsoleSettings(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Before any console is chosen the first one of the start screen is current.
        this.console = ConsoleType.valueOf(prefs.getString(KEY_CONSOLE, ConsoleType.PSX.name()));
    }

    //======================= Console ========================

    public void setConsole(ConsoleType type) {
        console = type;
        prefs.edit().putString(KEY_CONSOLE, type.name()).apply();
    }

    /**
     * "PSX", "N64", "SNES", "NES", "GBA", "GBC", "WSC", "PCE" or "MD"
     */
    public String getConsoleCode() {
        return console.name();
    }

    public boolean isConsole(String code) {
        return getConsoleCode().equals(code);
    }

    /**
     * The per-console form of a preference key: key + "_" + code in lower case.
     */
    public String appendConsoleSuffix(String key) {
        return key + "_" + getConsoleCode().toLowerCase();
    }

    //======================= Buttons ========================

    /**
     * Select (button id 3, bit 3).
     */
    public boolean hasSelectButton() {
        return is(ConsoleType.PSX, ConsoleType.SNES, ConsoleType.NES, ConsoleType.GBA, ConsoleType.GBC, ConsoleType.PCE);
    }

    /**
     * X and Y (button ids 12 and 13, bits 12 and 13); on MD those of the six-button pad.
     */
    public boolean hasXYButtons() {
        return is(ConsoleType.PSX, ConsoleType.SNES, ConsoleType.MD);
    }

    /**
     * L and R (button ids 14 and 15, bits 14 and 15).
     */
    public boolean hasLRButtons() {
        return is(ConsoleType.PSX, ConsoleType.SNES, ConsoleType.GBA, ConsoleType.N64);
    }

    /**
     * MD's C and Z (button ids 24 and 25, bits 16 and 17).
     */
    public boolean hasExtraButtons() {
        return is(ConsoleType.MD);
    }

    /**
     * Four face buttons in a diamond, which needs more room between A and B.
     */
    public boolean hasDiamondButtons() {
        return is(ConsoleType.PSX, ConsoleType.SNES);
    }

    /**
     * The core takes input for a second player.
     */
    public boolean hasPlayerSwitch() {
        return is(ConsoleType.PSX, ConsoleType.N64, ConsoleType.SNES, ConsoleType.NES, ConsoleType.PCE, ConsoleType.MD);
    }

    /**
     * Labels a macro step may use, parallel to getKeyCodes.
     */
    public String[] getButtonLabels() {
        List<String> labels = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        collectButtons(labels, codes);
        return labels.toArray(new String[0]);
    }

    /**
     * Key bits of the labels of getButtonLabels.
     */
    public int[] getKeyCodes() {
        List<String> labels = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        collectButtons(labels, codes);
        int[] result = new int[codes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = codes.get(i);
        }
        return result;
    }

    private void collectButtons(List<String> labels, List<Integer> codes) {
        add(labels, codes, "A", 1);
        add(labels, codes, "B", 1 << 1);
        add(labels, codes, "START", 1 << 2);
        if (hasSelectButton()) {
            add(labels, codes, "SELECT", 1 << 3);
        }
        add(labels, codes, "UP", 1 << 4);
        add(labels, codes, "DOWN", 1 << 5);
        add(labels, codes, "LEFT", 1 << 6);
        add(labels, codes, "RIGHT", 1 << 7);
        if (isConsole("WSC")) {
            add(labels, codes, "Y1", 1 << 8);
            add(labels, codes, "Y2", 1 << 9);
            add(labels, codes, "Y3", 1 << 10);
            add(labels, codes, "Y4", 1 << 11);
        }
        if (hasXYButtons()) {
            add(labels, codes, "X", 1 << 12);
            add(labels, codes, "Y", 1 << 13);
        }
        if (hasLRButtons()) {
            add(labels, codes, "L", 1 << 14);
            add(labels, codes, "R", 1 << 15);
        }
        if (hasExtraButtons()) {
            add(labels, codes, "C", 1 << 16);
            add(labels, codes, "Z", 1 << 17);
        }
        if (isConsole("PSX")) {
            add(labels, codes, "L2", 1 << 18);
            add(labels, codes, "R2", 1 << 19);
            add(labels, codes, "L3", 1 << 20);
            add(labels, codes, "R3", 1 << 21);
        }
        if (isConsole("N64")) {
            add(labels, codes, "C1", 1 << 8);
            add(labels, codes, "C2", 1 << 9);
            add(labels, codes, "C3", 1 << 10);
            add(labels, codes, "C4", 1 << 11);
            add(labels, codes, "Z", 1 << 18);
        }
    }

    private static void add(List<String> labels, List<Integer> codes, String label, int code) {
        labels.add(label);
        codes.add(code);
    }

    /**
     * Image of button 0 (A), 1 (B), 12 (X), 13 (Y), 14 (L), 15 (R) or 28 (A+B), normal or
     * pressed. PSX has its own symbols.
     */
    public int getButtonImage(int buttonId, boolean pressed) {
        int[] images; // normal and pressed on PSX, then on the other consoles
        switch (buttonId) {
            case 1:
                images = new int[] {R.drawable.btn_cross_normal, R.drawable.btn_cross_pressed, R.drawable.btn_b_normal, R.drawable.btn_b_pressed};
                break;
            case 12:
                images = new int[] {R.drawable.btn_triangle_normal, R.drawable.btn_triangle_pressed, R.drawable.btn_x_normal, R.drawable.btn_x_pressed};
                break;
            case 13:
                images = new int[] {R.drawable.btn_square_normal, R.drawable.btn_square_pressed, R.drawable.btn_y_normal, R.drawable.btn_y_pressed};
                break;
            case 14:
                images = new int[] {R.drawable.btn_l1_normal, R.drawable.btn_l1_pressed, R.drawable.btn_l_normal, R.drawable.btn_l_pressed};
                break;
            case 15:
                images = new int[] {R.drawable.btn_r1_normal, R.drawable.btn_r1_pressed, R.drawable.btn_r_normal, R.drawable.btn_r_pressed};
                break;
            case 28:
                return pressed ? R.drawable.btn_ab_pressed : R.drawable.btn_ab_normal;
            case 0:
            default:
                images = new int[] {R.drawable.btn_circle_normal, R.drawable.btn_circle_pressed, R.drawable.btn_a_normal, R.drawable.btn_a_pressed};
                break;
        }
        return images[(isConsole("PSX") ? 0 : 2) + (pressed ? 1 : 0)];
    }

    /**
     * Aspect ratio width of the console's screen.
     */
    public int getRatioWidth() {
        return console.ratioWidth;
    }

    /**
     * Aspect ratio height of the console's screen.
     */
    public int getRatioHeight() {
        return console.ratioHeight;
    }

    //======================= Resources ========================

    /**
     * The console's layout preference screen.
     */
    public int getLayoutPreferences() {
        switch (console) {
            case N64: return R.xml.pref_layout_n64;
            case SNES: return R.xml.pref_layout_snes;
            case NES: return R.xml.pref_layout_nes;
            case GBA: return R.xml.pref_layout_gba;
            case GBC: return R.xml.pref_layout_gbc;
            case WSC: return R.xml.pref_layout_wsc;
            case PCE: return R.xml.pref_layout_pce;
            case MD: return R.xml.pref_layout_md;
            case PSX:
            default: return R.xml.pref_layout_psx;
        }
    }

    /**
     * The console's unit (core) preference screen.
     */
    public int getUnitPreferences() {
        switch (console) {
            case N64: return R.xml.pref_unit_n64;
            case SNES: return R.xml.pref_unit_snes;
            case NES: return R.xml.pref_unit_nes;
            case GBA: return R.xml.pref_unit_gba;
            case GBC: return R.xml.pref_unit_gbc;
            case WSC: return R.xml.pref_unit_wsc;
            case PCE: return R.xml.pref_unit_pce;
            case MD: return R.xml.pref_unit_md;
            case PSX:
            default: return R.xml.pref_unit_psx;
        }
    }

    /**
     * Cheat help text of the console.
     */
    public int getCheatHelp() {
        switch (console) {
            case N64: return R.string.cheat_help_n64;
            case SNES: return R.string.cheat_help_snes;
            case NES: return R.string.cheat_help_nes;
            case GBA: return R.string.cheat_help_gba;
            case GBC: return R.string.cheat_help_gbc;
            case WSC: return R.string.cheat_help_wsc;
            case PCE: return R.string.cheat_help_pce;
            case MD: return R.string.cheat_help_md;
            case PSX:
            default: return R.string.cheat_help_psx;
        }
    }

    /**
     * Cheat code format hint of the console.
     */
    public int getCheatHint() {
        switch (console) {
            case N64: return R.string.cheat_hint_n64;
            case SNES: return R.string.cheat_hint_snes;
            case NES: return R.string.cheat_hint_nes;
            case GBA: return R.string.cheat_hint_gba;
            case GBC: return R.string.cheat_hint_gbc;
            case WSC: return R.string.cheat_hint_wsc;
            case PCE: return R.string.cheat_hint_pce;
            case MD: return R.string.cheat_hint_md;
            case PSX:
            default: return R.string.cheat_hint_psx;
        }
    }

    //======================= Files and folders ========================

    /**
     * Whether the file is a ROM of this console (by extension); with includeArchives a zip archive
     * counts too.
     */
    public boolean isSupportedFile(String path, boolean includeArchives) {
        String extension = FileUtils.getExtension(path).toLowerCase();
        return console.extensions.contains(extension) || (includeArchives && FileUtils.isArchive(path));
    }

    /**
     * Whether any console takes files with this (lower-case) extension.
     */
    public static boolean isRomExtension(String extension) {
        for (ConsoleType type : ConsoleType.values()) {
            if (type.extensions.contains(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's folder on the shared storage, or its private folder when there is none.
     */
    private File getBaseDirectory() {
        File base = context.getExternalFilesDir(null);
        return base != null ? base : context.getFilesDir();
    }

    /**
     * The folder the console's games are listed from.
     */
    public String getGameDirectory() {
        return new File(new File(getBaseDirectory(), "games"), getConsoleCode()).getAbsolutePath();
    }

    /**
     * The folder archives are extracted into for a start; it is deleted when the game ends.
     */
    public String getTempDirectory() {
        File dir = new File(new File(getBaseDirectory(), "temp"), getConsoleCode());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The save data folder: the one chosen by the user, or the default one. With create the
     * folder is made when missing.
     */
    public String getSaveDirectory(boolean create) {
        String path = prefs.getString(KEY_SAVE_DATA_PATH, "");
        if (path.equals("")) {
            path = new File(getBaseDirectory(), "save").getAbsolutePath();
        }
        if (create) {
            //noinspection ResultOfMethodCallIgnored
            new File(path).mkdirs();
        }
        return path;
    }

    public void setSaveDataPath(String dir) {
        prefs.edit().putString(KEY_SAVE_DATA_PATH, dir).apply();
    }

    public void clearSaveDataPath() {
        prefs.edit().putString(KEY_SAVE_DATA_PATH, "").apply();
    }

    /**
     * Makes the game folder of every console and the save folder, so the user finds where to put
     * games.
     */
    public void migrateFolders() {
        for (ConsoleType type : ConsoleType.values()) {
            //noinspection ResultOfMethodCallIgnored
            new File(new File(getBaseDirectory(), "games"), type.name()).mkdirs();
        }
        getSaveDirectory(true);
    }

    private boolean is(ConsoleType... types) {
        for (ConsoleType type : types) {
            if (console == type) {
                return true;
            }
        }
        return false;
    }
}
