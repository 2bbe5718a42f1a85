/*
 * Static helpers whose only shared state is a set of fixed extension lists. The name helpers split
 * paths at the last dot and compare lower-cased extensions. The file helpers copy and delete
 * recursively, and the archive helpers read zip entries through zip4j. The device and system bar
 * helpers query the Activity's configuration, its window and view flags, and the platform's own
 * resources looked up by name.
 */
package com.cyderel.retrobox.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.cyderel.retrobox.console.ConsoleSettings;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File name, file system, archive and system bar helpers.
 */
public class FileUtils {

    /**
     * Lower-case extensions without dots; the callers lower-case before comparing, so "GAME.ZIP"
     * still counts as an archive.
     */
    private static final List<String> ARCHIVE_EXTENSIONS = Arrays.asList("zip");
    private static final List<String> DISC_IMAGE_EXTENSIONS = Arrays.asList("cue", "bin", "iso", "img", "pbp", "ccd", "mdf");
    private static final List<String> PATCH_EXTENSIONS = Arrays.asList("ips", "ups", "bps");

    //======================= Names ========================

    /**
     * The name without its extension. A name with no dot, or a leading-dot name like ".sav", is
     * returned whole.
     */
    public static String trimFileName(String fileName) {
        int pos = fileName.lastIndexOf(".");
        // A dot at index 0 marks a hidden-file name, not an extension: ".sav" stays ".sav", while
        // "a.b.nes" becomes "a.b".
        if (pos == -1 || pos == 0) {
            return fileName;
        }
        return fileName.substring(0, pos);
    }

    /**
     * A base name as a title: underscores become spaces.
     */
    public static String toRomName(String baseName) {
        // Only underscores change, and outer spaces are trimmed afterwards: "My_Game" becomes "My
        // Game".
        return baseName.replace('_', ' ').trim();
    }

    /**
     * Extension of the file name in the path, without the dot, or "" when it has none.
     */
    public static String getExtension(String path) {
        // Only the last path element is examined, so a dot in a folder name, as in "v1.2/game",
        // gives "".
        String name = new File(path).getName();
        int pos = name.lastIndexOf(".");
        if (pos == -1 || pos == 0) {
            return "";
        }
        return name.substring(pos + 1);
    }

    public static String getParentDir(String path) {
        return new File(path).getParent();
    }

    public static boolean isArchive(String path) {
        return ARCHIVE_EXTENSIONS.contains(getExtension(path).toLowerCase());
    }

    /**
     * A ROM of any of the consoles.
     */
    public static boolean isRomFile(String path) {
        // Which extensions count is decided by ConsoleSettings.isRomExtension, not by the lists in
        // this class.
        return ConsoleSettings.isRomExtension(getExtension(path).toLowerCase());
    }

    public static boolean isDiscImageFile(String path) {
        return DISC_IMAGE_EXTENSIONS.contains(getExtension(path).toLowerCase());
    }

    public static boolean isPatchFile(String path) {
        return PATCH_EXTENSIONS.contains(getExtension(path).toLowerCase());
    }

    //======================= Files ========================

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursive(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion. Children go first because a folder is only deleted once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Copies src to dst, creating dst's folder. A missing source (or "none") copies nothing and
     * returns false.
     */
    public static boolean copyFile(String src, String dst) {
        // A folder or a missing path fails the isFile check, so nothing is opened or created.
        if (src == null || dst == null || !new File(src).isFile()) {
            return false;
        }
        File dstFile = new File(dst);
        File parent = dstFile.getParentFile();
        // Creates the whole missing folder chain first; otherwise opening the output stream would
        // throw.
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dstFile)) {
            byte[] buffer = new byte[8192];
            int length;
            // Copies in 8 KiB chunks until read signals the end of the stream.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            // Any read or write failure prints the trace and returns false; bytes already written
            // stay in dst.
            e.printStackTrace();
            return false;
        }
    }

    //======================= Archives ========================

    /**
     * Name of the first file inside the archive, or null when there is none or it is unreadable.
     */
    public static String getArchivedFileName(Context context, File archive) {
        // Headers are taken in the order zip4j lists them, and the first non-directory entry wins,
        // so a zip holding only folders returns null.
        try (ZipFile zipFile = new ZipFile(archive)) {
            for (FileHeader header : zipFile.getFileHeaders()) {
                if (!header.isDirectory()) {
                    return header.getFileName();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Extracts every entry of the archive into destDir and adds the absolute path of each extracted
     * file to out, in archive order. Returns false when the archive cannot be read.
     */
    public static boolean extractArchive(String archive, String destDir, ArrayList<String> out) {
        try (ZipFile zipFile = new ZipFile(archive)) {
            // Extracts everything first, then walks the same headers to report paths; an entry
            // "sub/a.nes" is reported as destDir/sub/a.nes.
            zipFile.extractAll(destDir);
            for (FileHeader header : zipFile.getFileHeaders()) {
                if (!header.isDirectory()) {
                    out.add(new File(destDir, header.getFileName()).getAbsolutePath());
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    //======================= Device ========================

    public static boolean isTablet(Context context) {
        // Masks out the size bits: LARGE and XLARGE count as a tablet, NORMAL and SMALL do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getVersionName(Context context) {
        try {
            // Reads this package's own versionName; a failed lookup yields "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    //======================= System bars ========================

    /**
     * Hides the status and navigation bars (immersive) unless list_layout_system_bar_key is
     * "show".
     */
    public static void hideSystemUi(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        View decorView = activity.getWindow().getDecorView();
        // The default is "hide", so an unset preference gives immersive mode.
        if (prefs.getString("list_layout_system_bar_key", "hide").equals("show")) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            // The layout flags keep content laid out as if the bars were gone, so it does not
            // shift when they appear. IMMERSIVE_STICKY lets a swipe show the bars only briefly.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public static boolean isStatusBarHidden(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Either the window-level fullscreen flag or the view-level one counts as hidden.
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    public static int getStatusBarHeight(Activity activity) {
        return getSystemDimension(activity.getResources(), "status_bar_height");
    }

    /**
     * Whether the device has a navigation bar, shown or hidden.
     */
    public static boolean hasNavigationBar(Activity activity) {
        Resources res = activity.getResources();
        // getIdentifier returns 0 when the platform has no such resource, and the hardware-key
        // guess below is used instead.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return res.getBoolean(id);
        }
        // With no permanent menu key and no hardware back key, an on-screen bar is assumed.
        return !ViewConfiguration.get(activity).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    public static boolean isNavigationBarAbsent(Activity activity) {
        return !hasNavigationBar(activity);
    }

    public static boolean isNavigationBarHidden(Activity activity) {
        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the view's UI visibility flags are checked, not the window flags.
        return (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
    }

    /**
     * Phones put the bar at the side in landscape; tablets (smallest width 600 dp) keep it at the
     * bottom.
     */
    public static boolean isNavigationBarAtBottom(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        // Example: a 360 dp phone in landscape gives false (side bar), while a 600 dp tablet in
        // landscape gives true.
        return config.smallestScreenWidthDp >= 600 || config.orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getNavigationBarHeight(Activity activity) {
        Resources res = activity.getResources();
        // Landscape uses the landscape dimension; any other orientation, including undefined, uses
        // the portrait one.
        boolean portrait = res.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        return getSystemDimension(res, portrait ? "navigation_bar_height" : "navigation_bar_height_landscape");
    }

    private static int getSystemDimension(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        // A missing platform dimension yields 0, so callers get no inset rather than an exception.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
