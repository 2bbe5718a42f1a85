/*
 * Tests the game menu that opens before a game starts. open() picks the console, writes a small
 * ROM and starts GameStartActivity, leaving rom and settings in fields for the test and its
 * helpers. Tests then click menu rows by their shown titles, confirm dialogs with ok(), and read
 * what came out: intents the menu started, files it wrote and toasts it showed. Because the rows
 * are found by title rather than position, the tests keep working if the menu's order changes.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.AppSettings.Key;
import com.cyderel.retrobox.cheat.CheatManagerTest;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.ConsoleSettings.ConsoleType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameStartActivityTest {

    /**
     * Robolectric application context; every helper builds its files and settings on it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and read afterwards by the tests and by startsWithBios, so it is valid only
     * after open() has run.
     */
    private File rom;
    private AppSettings settings;

    /**
     * Runs before each test, so screens that touch external storage see both storage permissions
     * granted; the bios test writes its file under the external storage directory.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Selects the console first, so the menu is built for it. It then writes a 64-byte ROM of
     * zeros into the files dir and runs GameStartActivity through its full lifecycle, with the
     * absolute path as ROM_FILE. Calling it again overwrites the same file and replaces rom and
     * settings, which statesAreExportedThenCleared uses to reopen the menu.
     */
    private GameStartActivity open(ConsoleType type, String romName) throws IOException {
        new ConsoleSettings(context).setConsole(type);
        settings = new AppSettings(context);
        rom = new File(context.getFilesDir(), romName);
        write(rom, 64);
        Intent intent = new Intent(context, GameStartActivity.class).putExtra("ROM_FILE", rom.getAbsolutePath());
        return Robolectric.buildActivity(GameStartActivity.class, intent).setup().get();
    }

    /**
     * Creates parent folders, then writes size zero bytes, replacing any earlier content; e.g.
     * write(bios, 524288) leaves a 512 KiB file of zeros.
     */
    private static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }

    /**
     * Each row view is inflated fresh through the adapter and its menu_item_title compared with
     * the string resource, so the lookup works without the list being laid out. If no title
     * matches it throws AssertionError, which fails the test and names the missing row.
     */
    private static int row(Activity activity, int title) {
        ListView list = (ListView) activity.findViewById(R.id.game_menu);
        for (int i = 0; i < list.getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (((TextView) view.findViewById(R.id.menu_item_title)).getText().toString().equals(activity.getString(title))) {
                return i;
            }
        }
        throw new AssertionError("no row " + activity.getString(title));
    }

    /**
     * Goes through the list's item-click path with no view, passing the position as the id too.
     */
    private static void click(Activity activity, int title) {
        int i = row(activity, title);
        ((ListView) activity.findViewById(R.id.game_menu)).performItemClick(null, i, i);
    }

    /** Presses OK on the newest dialog, after checking that it is titled title. */
    private static void ok(Activity activity, int title) {
        // Only the newest dialog is looked at, so this must follow the click that opened it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        boolean titled = false;
        // Any TextView in the dialog's view tree may hold the title, so every one is checked
        // rather than a single title view.
        for (TextView text : CheatManagerTest.views(dialog.getWindow().getDecorView(), TextView.class)) {
            titled |= text.getText().toString().equals(activity.getString(title));
        }
        assertTrue(titled);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted to the main looper, such as a started activity or a
        // toast, before the test checks for it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The latest toast shows the exported path followed by the load_state_suffix string; cutting
     * the suffix's length off the end leaves the path.
     */
    private File exportedFile(Activity activity) {
        String shown = ShadowToast.getTextOfLatestToast().toString();
        return new File(shown.substring(0, shown.length() - activity.getString(R.string.load_state_suffix).length()));
    }

    @Test
    public void continueAndNewGameStartTheGameWithTheExtras() throws Exception {
        GameStartActivity activity = open(ConsoleType.NES, "game.nes");
        // A slot-0 state file means a saved game exists for the continue row.
        write(new File(settings.getDataPath(rom.getAbsolutePath(), Key.KEY_STATE_SAVE_DATA, 0)), 16);

        click(activity, R.string.resume_continue);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(rom.getAbsolutePath(), game.getStringExtra("ROM_FILE"));
        // A plain ROM is passed with an empty UNARCHIVED_FILE, unlike the .zip case at the end,
        // where it holds the extracted path.
        assertEquals("", game.getStringExtra("UNARCHIVED_FILE"));
        // The default of true in this lookup makes a missing extra fail as well as a wrong one.
        assertFalse(game.getBooleanExtra("NEW_START", true));
        assertEquals("NORMAL", game.getStringExtra("MODE"));
        assertTrue(game.hasExtra("VOLUME"));

        // A new game replaces the slot-0 state, so it asks first.
        click(activity, R.string.resume_new);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ok(activity, R.string.resume_new);
        // After OK the game starts with NEW_START true; here the false default catches a missing
        // extra.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("NEW_START", false));
    }

    @Test
    public void biosIsPickedAndBiosStartRuns() throws Exception {
        // With no bios stored on a PSX game, the bios row first shows the not_bios_title dialog,
        // and its OK opens the file picker.
        GameStartActivity activity = open(ConsoleType.PSX, "game.bin");
        click(activity, R.string.bios_settings);
        ok(activity, R.string.not_bios_title);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(PsxFileSelectActivity.class.getName(), pick.getComponent().getClassName());

        File bios = new File(Environment.getExternalStorageDirectory(), "scph1001.bin");
        // 524288 bytes is the PSX size that biosSizeRules shows being accepted.
        write(bios, 524288);
        PsxFileSelectActivity picker = Robolectric.buildActivity(PsxFileSelectActivity.class, pick).setup().get();
        ListView files = (ListView) picker.findViewById(R.id.psx_file_select_list);
        int i = 0;
        // Walks the picker's adapter until it reaches the bios name; an absent name would run past
        // the end and throw.
        while (!"scph1001.bin".equals(files.getAdapter().getItem(i))) {
            i++;
        }
        files.performItemClick(null, i, i);
        // Picking a file returns RESULT_OK, closes the picker and stores the path as the bios
        // path.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
        assertEquals(bios.getAbsolutePath(), settings.getBiosPath());

        // Now that a bios is stored, the same row starts the game in BIOS mode instead of asking.
        click(activity, R.string.bios_settings);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals("BIOS", game.getStringExtra("MODE"));
        assertTrue(game.getBooleanExtra("NEW_START", false));
    }

    /**
     * Calls open() again, so rom and settings are replaced on every call. Stores a bios of
     * biosSize zero bytes and presses new game, returning true only if a game activity started
     * straight away. No slot-0 state exists here, so no confirmation dialog sits between the click
     * and the start.
     */
    private boolean startsWithBios(ConsoleType type, String romName, int biosSize) throws IOException {
        GameStartActivity activity = open(type, romName);
        File bios = new File(context.getFilesDir(), "bios_" + biosSize + ".bin");
        write(bios, biosSize);
        settings.setBiosPath(bios.getAbsolutePath());
        click(activity, R.string.resume_new);
        return shadowOf(activity).getNextStartedActivity() != null;
    }

    @Test
    public void biosSizeRules() throws Exception {
        assertTrue(startsWithBios(ConsoleType.PSX, "game.bin", 524288));
        assertFalse(startsWithBios(ConsoleType.PSX, "game.bin", 524287));
        assertTrue(startsWithBios(ConsoleType.NES, "game.fds", 8192));
        assertFalse(startsWithBios(ConsoleType.NES, "game.fds", 8193));
        assertTrue(startsWithBios(ConsoleType.PCE, "game.cue", 262144));
        assertTrue(startsWithBios(ConsoleType.PCE, "game.cue", 262656));
        assertFalse(startsWithBios(ConsoleType.PCE, "game.cue", 262145));
    }

    @Test
    public void exportSaveDataCopiesTheSram() throws Exception {
        GameStartActivity activity = open(ConsoleType.GBA, "game.gba");
        // SRAM of this ROM sits at its KEY_SAVE_DATA path, slot 0.
        File sram = new File(settings.getDataPath(rom.getAbsolutePath(), Key.KEY_SAVE_DATA, 0));
        write(sram, 32);

        click(activity, R.string.sram_export);
        ok(activity, R.string.sram_export);
        File copy = exportedFile(activity);
        // The export must be a new file holding the same 32 bytes, not the source file itself.
        assertFalse(copy.equals(sram));
        assertEquals(32, copy.length());
    }

    @Test
    public void statesAreExportedThenCleared() throws Exception {
        GameStartActivity activity = open(ConsoleType.GBA, "game.gba");
        File slot0 = new File(settings.getDataPath(rom.getAbsolutePath(), Key.KEY_STATE_SAVE_DATA, 0));
        File slot5 = new File(settings.getDataPath(rom.getAbsolutePath(), Key.KEY_STATE_SAVE_DATA, 5));
        write(slot0, 8);
        write(slot5, 8);
        // A 6-pixel-wide thumbnail for slot 0, so the continue row's picture can be recognised by
        // its width.
        settings.saveThumbnail(rom.getName(), Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888), 0);
        activity = open(ConsoleType.GBA, "game.gba"); // the menu reads the cover when it opens
        assertEquals(6, ((BitmapDrawable) continueThumbnail(activity).getDrawable()).getBitmap().getWidth());

        click(activity, R.string.state_export);
        ok(activity, R.string.state_export);
        // Export copies the 8-byte slot-0 state and leaves the original in place.
        assertEquals(8, exportedFile(activity).length());
        assertTrue(slot0.exists());

        // Clear removes every state slot, here 0 and 5, then disables the continue row and drops
        // its thumbnail.
        click(activity, R.string.state_clear);
        ok(activity, R.string.state_clear);
        assertEquals(activity.getString(R.string.state_cleared), ShadowToast.getTextOfLatestToast());
        assertFalse(slot0.exists());
        assertFalse(slot5.exists());
        ListView list = (ListView) activity.findViewById(R.id.game_menu);
        assertFalse(list.getAdapter().isEnabled(row(activity, R.string.resume_continue)));
        assertNull(continueThumbnail(activity));
    }

    /**
     * Inflates a fresh continue row and returns its thumbnail view. It is null when the row holds
     * no menu_state_thumbnail view, which is what the test expects after the states are cleared.
     */
    private static ImageView continueThumbnail(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.game_menu);
        return (ImageView) list.getAdapter().getView(row(activity, R.string.resume_continue), null, list)
                .findViewById(R.id.menu_state_thumbnail);
    }

    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        GameStartActivity activity = open(ConsoleType.SNES, "game.smc");
        // rows and screens are paired by index: clicking rows[i] must start screens[i], and
        // getNextStartedActivity consumes each start so every check sees its own.
        int[] rows = {R.string.title_global_settings, R.string.title_unit_settings, R.string.title_controller_settings,
                R.string.layout_customization, R.string.title_macro, R.string.title_cheats};
        Class<?>[] screens = {GlobalPreferenceActivity.class, UnitPreferenceActivity.class,
                ExtControllerSettingActivity.class, LayoutPreferenceActivity.class, MacroActivity.class, CheatActivity.class};
        Intent started = null;
        for (int i = 0; i < rows.length; i++) {
            click(activity, rows[i]);
            started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // Only the last intent, the cheat screen's, is checked for the ROM_FILE_PATH extra.
        assertEquals(rom.getAbsolutePath(), started.getStringExtra("ROM_FILE_PATH"));
    }

    /** Starts a new game of a .zip holding entry and waits for the extraction thread's answer. */
    private Intent startZip(String entry) throws Exception {
        // open() wrote a plain 64-byte game.zip; the lines below overwrite it with a real zip
        // holding one 4-byte entry.
        GameStartActivity activity = open(ConsoleType.NES, "game.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(rom));
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(new byte[] {'N', 'E', 'S', 0x1a});
        zip.close();
        // Clears old toasts so one left from earlier cannot end the wait loop below at once.
        ShadowToast.reset();
        click(activity, R.string.resume_new);
        Intent game = null;
        // Extraction answers from another thread, so this polls up to 1000 rounds of 10 ms (about
        // 10 s), idling the main looper each round so the answer gets delivered. It stops when an
        // activity starts or a toast appears, and returns null on a toast or a time-out.
        for (int i = 0; i < 1000 && game == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            game = shadowOf(activity).getNextStartedActivity();
        }
        return game;
    }

    @Test
    public void zipRomIsExtractedIntoTheTempFolderFirst() throws Exception {
        Intent game = startZip("inner.nes");
        File extracted = new File(new ConsoleSettings(context).getTempDirectory(), "inner.nes");
        assertEquals(extracted.getAbsolutePath(), game.getStringExtra("UNARCHIVED_FILE"));
        // 4 is the length of the entry bytes written in startZip.
        assertEquals(4, extracted.length());
        assertEquals(rom.getAbsolutePath(), game.getStringExtra("ROM_FILE"));
        assertEquals("NORMAL", game.getStringExtra("MODE"));

        // A zip whose only entry is not a NES file starts nothing and shows no_compressed_items.
        assertNull(startZip("readme.txt"));
        assertEquals(context.getString(R.string.no_compressed_items), ShadowToast.getTextOfLatestToast());
    }
}
