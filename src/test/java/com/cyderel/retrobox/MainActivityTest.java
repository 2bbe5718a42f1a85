/*
 * Tests the game list screen and the screens it leads to. The tests place files in the console's
 * game folder, start MainActivity and read the list through its adapter, tap rows and menu items,
 * and check which activity was started. One test checks that box art comes from a saved slot-0
 * thumbnail; another checks that the help screen loads a page shipped in the assets.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.console.ConsoleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads the names straight from the game list adapter, in adapter order; each item is cast to
     * String, so any other item type throws ClassCastException.
     */
    static List<String> listedNames(MainActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.main_game_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    @Test
    public void listsTheConsoleGamesAndTapOpensTheGameMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConsoleSettings console = new ConsoleSettings(context);
        console.setConsole(ConsoleSettings.ConsoleType.NES);
        // The game folder comes from the console settings, so setConsole must run first.
        File gameDir = new File(console.getGameDirectory());
        gameDir.mkdirs();
        File rom = new File(gameDir, "test.nes");
        try (FileOutputStream out = new FileOutputStream(rom)) {
            // Six bytes beginning with "NES" and 0x1a; notes.txt beside it must be left out of the
            // list.
            out.write(new byte[] {'N', 'E', 'S', 0x1a, 1, 1});
        }
        new FileOutputStream(new File(gameDir, "notes.txt")).close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("test.nes"), listedNames(activity));

        // Tapping position 0 opens the game menu with the ROM's absolute path as ROM_FILE.
        shadowOf((ListView) activity.findViewById(R.id.main_game_list)).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameStartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(rom.getAbsolutePath(), started.getStringExtra("ROM_FILE"));
    }

    @Test
    public void boxArtShowsTheLastAutosavePicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConsoleSettings console = new ConsoleSettings(context);
        console.setConsole(ConsoleSettings.ConsoleType.GBA);
        File gameDir = new File(console.getGameDirectory());
        gameDir.mkdirs();
        // An empty .gba file is enough to be listed; its art comes from the slot-0 thumbnail saved
        // next.
        new FileOutputStream(new File(gameDir, "a.gba")).close();
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        new AppSettings(context).saveThumbnail("a.gba", picture, 0);
        // Turns box art on before buildActivity, so the list is filled with the preference already
        // set.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_settings_display_enable_box_art", true).apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.main_game_list);
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        // The picture is the row's left compound drawable; the centre pixel (4, 4) of the 8 × 8
        // image must be the red it was filled with.
        Bitmap shown = ((BitmapDrawable) row.getCompoundDrawables()[0]).getBitmap();
        assertEquals(Color.RED, shown.getPixel(4, 4));
    }

    @Test
    public void optionsMenuOpensHelpAndSettings() {
        new ConsoleSettings(RuntimeEnvironment.getApplication()).setConsole(ConsoleSettings.ConsoleType.GBA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // items and screens are paired by index, and getNextStartedActivity consumes each start,
        // so each check sees only its own.
        int[] items = {R.id.main_menu_help, R.id.main_menu_global_settings, R.id.main_menu_display_settings};
        Class<?>[] screens = {HelpActivity.class, GlobalPreferenceActivity.class, DisplayPreferenceActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void helpShowsTheBundledPage() throws Exception {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.help_web_view);
        // The help page is a bundled asset; the second check confirms that the file exists in the
        // assets.
        assertEquals("file:///android_asset/html/help/help_e.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("html/help/help_e.html"));
    }
}
