/*
 * Builds the file locations of a ROM's saved data and stores app settings for the console that
 * ConsoleSettings reports. The ConsoleSettings read in the constructor fixes that console; refresh
 * must be called after it changes, or paths and keys keep pointing at the old one. getDataPath is
 * the one place that maps a ROM and a Key to a path, and deleteData and getSaveFilePath both start
 * from it. Plain settings go to the default SharedPreferences, per-console ones under keys made by
 * appendConsoleSuffix, and layout regions to a separate preference file keyed by console code.
 */
package com.cyderel.retrobox;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.cyderel.retrobox.ads.AdType;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.layout.ButtonRegion;
import com.cyderel.retrobox.console.layout.InputKey;
import com.cyderel.retrobox.console.layout.Orientation;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Per-app and per-ROM settings of the current console: where each kind of ROM data lives, slot
 * thumbnails, snapshots, the stored on-screen layout, BIOS, purchase and ad mode, and the files
 * added to the game list.
 *
 * ROM data lives in the console's folder inside the save folder (ConsoleSettings):
 * state/&lt;rom file name&gt;/&lt;slot&gt;_&lt;MM-dd&gt;_&lt;HH-mm&gt;.sta, sram/&lt;rom&gt;.srm,
 * mcd/&lt;rom&gt;_1.mcr and _2.mcr, rewind/&lt;rom&gt;.rwd and thumbnail/&lt;rom file name&gt;/&lt;slot&gt;.png.
 */
public class AppSettings {

    /**
     * Kinds of per-ROM data
     */
    public enum Key {
        KEY_STATE_SAVE_DATA,
        KEY_SAVE_DATA,
        KEY_MCD_DATA,
        KEY_PLAY_BACK_STATE_SAVE_DATA
    }

    public enum ImageFormat {
        JPEG,
        PNG
    }

    /**
     * Product id handed out by getPurchaseSku; this class itself only records whether the purchase
     * happened.
     */
    private static final String PURCHASE_SKU = "remove_ads";
    /**
     * The purchase flag and the last-access value are stored without a console suffix, so they
     * hold for every console.
     */
    private static final String KEY_PURCHASED = "key_purchased";
    /**
     * The BIOS path and added-file list keys get the console suffix, so each console keeps its own
     * value.
     */
    private static final String KEY_BIOS = "key_bios_path";
    private static final String KEY_FILES = "key_added_files";
    private static final String KEY_LAST_ACCESS = "key_last_access";
    /**
     * Separate preference file that holds only layout regions, so clearLayout can scan its keys
     * without touching other settings.
     */
    private static final String REGION_PREFS = "layout_regions";

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Replaced by refresh; every path and key below uses the console that was current at the last
     * construction or refresh.
     */
    private ConsoleSettings console;

    public AppSettings(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.console = new ConsoleSettings(context);
    }

    /**
     * Reads the current console and its settings again.
     */
    public void refresh() {
        console = new ConsoleSettings(context);
    }

    //======================= ROM data ========================

    /**
     * Path of the ROM's data of that kind. A state slot that has a file gives that file; otherwise
     * a new name stamped with the current date and time. For KEY_MCD_DATA the path is a prefix
     * that "1.mcr" or "2.mcr" completes. The folder is created; null only without a ROM.
     */
    public String getDataPath(String romPath, Key key, int slot) {
        if (romPath == null) {
            return null;
        }
        // romName keeps the full file name and names the per-ROM state and thumbnail folders,
        // while baseName, from FileUtils.trimFileName, names the single-file kinds.
        String romName = new File(romPath).getName();
        String baseName = FileUtils.trimFileName(romName);
        File dir;
        String name;
        switch (key) {
            case KEY_STATE_SAVE_DATA:
                dir = getDataDir("state", romName);
                // Because the newest file of the slot is reused, a save into an occupied slot
                // overwrites that file and keeps its old time stamp in the name.
                File existing = findStateFile(dir, slot);
                if (existing != null) {
                    return existing.getAbsolutePath();
                }
                // A fresh name starts with the slot and an underscore, the prefix findStateFile
                // matches; slot 3 gives 3_MM-dd_HH-mm.sta with the current month, day, hour and
                // minute.
                name = slot + "_" + new SimpleDateFormat("MM-dd_HH-mm", Locale.US).format(new Date()) + ".sta";
                break;
            case KEY_SAVE_DATA:
                dir = getDataDir("sram", null);
                name = baseName + ".srm";
                break;
            case KEY_MCD_DATA:
                dir = getDataDir("mcd", null);
                // Only a prefix: with base name game, the cards become game_1.mcr and game_2.mcr
                // once the caller appends 1.mcr or 2.mcr.
                name = baseName + "_";
                break;
            case KEY_PLAY_BACK_STATE_SAVE_DATA:
            default:
                dir = getDataDir("rewind", null);
                name = baseName + ".rwd";
                break;
        }
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * Deletes the ROM's data of that kind; for a state slot its thumbnail too.
     */
    public void deleteData(String romPath, Key key, int slot) {
        // getDataPath creates the kind's folder as a side effect, so even a delete leaves that
        // folder in place.
        String path = getDataPath(romPath, key, slot);
        if (key == Key.KEY_MCD_DATA) {
            FileUtils.deleteRecursive(new File(path + "1.mcr"));
            FileUtils.deleteRecursive(new File(path + "2.mcr"));
        } else {
            FileUtils.deleteRecursive(new File(path));
        }
        if (key == Key.KEY_STATE_SAVE_DATA) {
            // The thumbnail is looked up by the ROM's full file name and the slot, the same naming
            // saveThumbnail uses.
            String thumbnail = getThumbnailPath(new File(romPath).getName(), slot);
            if (thumbnail != null) {
                FileUtils.deleteRecursive(new File(thumbnail));
            }
        }
    }

    /**
     * Export: copies the ROM's data of that kind (both memory cards for KEY_MCD_DATA) into the
     * export folder and returns the copy's path.
     */
    public String getSaveFilePath(String romPath, Key key, int slot) {
        String source = getDataPath(romPath, key, slot);
        // Export copies go into one export folder inside the save directory, shared by all
        // consoles, under the source file's own name. Exporting the same data again therefore
        // targets the same path.
        File exportDir = new File(console.getSaveDirectory(true), "export");
        String copy = new File(exportDir, new File(source).getName()).getAbsolutePath();
        if (key == Key.KEY_MCD_DATA) {
            FileUtils.copyFile(source + "1.mcr", copy + "1.mcr");
            FileUtils.copyFile(source + "2.mcr", copy + "2.mcr");
        } else {
            FileUtils.copyFile(source, copy);
        }
        // For KEY_MCD_DATA the returned path is the prefix of both copies, not a file.
        return copy;
    }

    /**
     * Resolves save directory / console code / kind, plus a ROM subfolder when romName is given,
     * and creates it. mkdirs also returns false for a folder that already exists, so its result
     * says nothing useful here.
     */
    private File getDataDir(String kind, String romName) {
        File dir = new File(new File(console.getSaveDirectory(true), console.getConsoleCode()), kind);
        if (romName != null) {
            dir = new File(dir, romName);
        }
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    /**
     * The newest "&lt;slot&gt;_..." file of the folder, or null.
     */
    private static File findStateFile(File dir, int slot) {
        File found = null;
        // listFiles returns null when the folder cannot be listed, which leaves the result null.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // The prefix includes the underscore, so slot 1 never matches files of slot 12.
                // With equal modification times, the file listed first wins because the comparison
                // is strict.
                if (file.isFile() && file.getName().startsWith(slot + "_")
                        && (found == null || file.lastModified() > found.lastModified())) {
                    found = file;
                }
            }
        }
        return found;
    }

    //======================= Thumbnails and snapshots ========================

    /**
     * Stores the slot's thumbnail (PNG). A null bitmap stores nothing.
     */
    public void saveThumbnail(String romFileName, Bitmap bitmap, int slot) {
        if (bitmap == null) {
            return;
        }
        // The PNG is named by the slot alone, so a new thumbnail for the slot replaces the old
        // one.
        File file = new File(getDataDir("thumbnail", romFileName), slot + ".png");
        writeBitmap(file, bitmap, Bitmap.CompressFormat.PNG);
    }

    /**
     * Path of the slot's thumbnail, or null when it has none.
     */
    public String getThumbnailPath(String romFileName, int slot) {
        // Goes through getDataDir, so asking for a thumbnail also creates the ROM's thumbnail
        // folder.
        File file = new File(getDataDir("thumbnail", romFileName), slot + ".png");
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    /**
     * Writes a snapshot into the snapshot folder as &lt;baseName&gt;_&lt;date&gt;_&lt;time&gt;.jpg or .png and
     * returns its path, or null when it could not be written.
     */
    public String saveSnapshot(String baseName, Bitmap bitmap, ImageFormat format) {
        File dir = new File(console.getSaveDirectory(true), "snapshot");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The stamp has second resolution, so two snapshots with the same base name and format in
        // one second write the same file.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        boolean png = format == ImageFormat.PNG;
        File file = new File(dir, baseName + "_" + stamp + (png ? ".png" : ".jpg"));
        boolean written = writeBitmap(file, bitmap, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
        return written ? file.getAbsolutePath() : null;
    }

    private static boolean writeBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format) {
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 95 applies to JPEG; PNG is lossless and ignores it. Try-with-resources
            // closes the stream, and a failure to open or write the file reports false, like a
            // failed compress.
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    //======================= Layout ========================

    /**
     * The stored region of an element for the current console and the orientation. Sides are -1
     * and visible is true when nothing is stored.
     */
    public ButtonRegion getOverlayRegion(InputKey key, Orientation orientation) {
        ButtonRegion region = new ButtonRegion();
        String value = getRegionPrefs().getString(getRegionKey(key, orientation), null);
        if (value != null) {
            // visible,areaHeight,left,top,right,bottom,scaleX
            String[] parts = value.split(",");
            // Only the visible flag and the four sides are read back. For example,
            // true,800,10,20,110,70,1.0 gives left 10, top 20, width 100 and height 50.
            region.visible = Boolean.parseBoolean(parts[0]);
            region.left = Integer.parseInt(parts[2]);
            region.top = Integer.parseInt(parts[3]);
            region.right = Integer.parseInt(parts[4]);
            region.bottom = Integer.parseInt(parts[5]);
            region.x = region.left;
            region.y = region.top;
            region.width = region.right - region.left;
            region.height = region.bottom - region.top;
        }
        return region;
    }

    public void saveRegion(InputKey key, Orientation orientation, boolean visible, int areaHeight,
                           int left, int top, int right, int bottom, float scaleX) {
        // Written in the exact field order that getOverlayRegion splits by index, so the two must
        // change together.
        String value = visible + "," + areaHeight + "," + left + "," + top + "," + right + "," + bottom + "," + scaleX;
        getRegionPrefs().edit().putString(getRegionKey(key, orientation), value).apply();
    }

    /**
     * Removes the stored regions of the current console, both orientations.
     */
    public void clearLayout() {
        SharedPreferences regions = getRegionPrefs();
        SharedPreferences.Editor editor = regions.edit();
        // Region keys begin with the console code and an underscore, so this prefix selects both
        // orientations of every element of this console.
        String prefix = console.getConsoleCode() + "_";
        for (String key : regions.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        // All removals go into one editor and are applied together.
        editor.apply();
    }

    private SharedPreferences getRegionPrefs() {
        return context.getSharedPreferences(REGION_PREFS, Context.MODE_PRIVATE);
    }

    private String getRegionKey(InputKey key, Orientation orientation) {
        // The key has the form consoleCode_ORIENTATION_ELEMENT, built from enum names, so renaming
        // an enum constant leaves its stored region unreachable.
        return console.getConsoleCode() + "_" + orientation.name() + "_" + key.name();
    }

    //======================= BIOS ========================

    /**
     * The current console's BIOS file, "none" when there is none.
     */
    public String getBiosPath() {
        return prefs.getString(console.appendConsoleSuffix(KEY_BIOS), "none");
    }

    public void setBiosPath(String path) {
        prefs.edit().putString(console.appendConsoleSuffix(KEY_BIOS), path).apply();
    }

    //======================= Purchase and ads ========================

    public String getPurchaseSku() {
        return PURCHASE_SKU;
    }

    public void setPurchased(boolean purchased) {
        prefs.edit().putBoolean(KEY_PURCHASED, purchased).apply();
    }

    /**
     * No ads once the purchase is recorded, AdMob otherwise.
     */
    public AdType.AdMode getAdMode() {
        // Only NOT_NEED or ADMOB ever comes back from here; an unrecorded purchase counts as not
        // purchased.
        return prefs.getBoolean(KEY_PURCHASED, false) ? AdType.AdMode.NOT_NEED : AdType.AdMode.ADMOB;
    }

    //======================= Other ========================

    /**
     * The current console's macro file.
     */
    public String getMacroFilePath() {
        // Sits directly in the console folder, beside the per-kind folders that getDataDir makes,
        // and that folder is created first.
        File dir = new File(console.getSaveDirectory(true), console.getConsoleCode());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, "macro.txt").getAbsolutePath();
    }

    /**
     * Records a file for the current console's game list.
     */
    public void addFile(File file) {
        List<File> files = getFiles();
        // Checked against the recorded list first, so a path already stored is not added twice.
        if (!files.contains(file)) {
            String key = console.appendConsoleSuffix(KEY_FILES);
            String value = prefs.getString(key, "");
            // Paths are kept as one newline-separated string; the first entry gets no leading
            // newline, so getFiles sees no empty first entry.
            value += (value.equals("") ? "" : "\n") + file.getAbsolutePath();
            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * The files recorded with addFile for the current console, oldest first.
     */
    public List<File> getFiles() {
        List<File> files = new ArrayList<>();
        String value = prefs.getString(console.appendConsoleSuffix(KEY_FILES), "");
        for (String path : value.split("\n")) {
            // Splitting an empty stored value yields one empty string, which this check drops, so
            // no recorded files gives an empty list.
            if (!path.equals("")) {
                files.add(new File(path));
            }
        }
        return files;
    }

    public void setLastAccess(int value) {
        prefs.edit().putInt(KEY_LAST_ACCESS, value).apply();
    }
}
