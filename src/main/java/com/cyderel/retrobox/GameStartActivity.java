/*
 * Shows the start screen for one ROM: a list menu whose rows continue or restart the game, open
 * settings, cheat and macro screens, and export or clear saved data, plus banner and interstitial
 * ads picked by the stored ad mode. onCreate reads the ROM path from the ROM_FILE extra, builds
 * the menu with the slot-0 state thumbnail as cover, and sets startBlocked when storage permission
 * is missing or an N64 ROM runs on an unsupported device. A Continue or New Game click goes from
 * handleMenuAction, which checks the console's BIOS needs, through confirmResumeAndStart and
 * startRom (which extracts .zip ROMs on a worker thread) to launchEmulator, which starts
 * SecondActivity for a result. When that result comes back OK, the cover and menu are rebuilt, a
 * rating prompt is scheduled and an interstitial may show. Each AlertDialog built here is kept in
 * the dialog field so onDestroy can dismiss the latest one.
 */
package com.cyderel.retrobox;

import hotchemi.android.rate.OnClickButtonListener;
import hotchemi.android.rate.AppRate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.applovin.d.r;
import com.clashOfSuper.heroesMarvelCap.R;
import com.clashOfSuper.heroesMarvelCap.utils.SmartUtils;
import com.google.android.gms.ads.AdSize;
import com.cyderel.retrobox.AppSettings.Key;
import com.cyderel.retrobox.ads.BannerAd;
import com.cyderel.retrobox.ads.AdManager;
import com.cyderel.retrobox.ads.AdType;
import com.cyderel.retrobox.ads.InterstitialAd;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class GameStartActivity extends AppCompatActivity {

    /**
     * Log tag, also passed to BannerAd and InterstitialAd.
     */
    private final String tag = GameStartActivity.class.getSimpleName();
    /**
     * Request code for SecondActivity launches; onActivityResult refreshes the cover and menu only
     * for this code.
     */
    private final int REQUEST_EMULATOR = 777;
    /**
     * When true, Continue and New Game clicks do nothing. It is set in onCreate for an unsupported
     * N64 device or missing storage permission and is only reset at the start of the N64 check, so
     * a block lasts for this activity instance.
     */
    private boolean startBlocked;

    private AppSettings settings;
    /**
     * Console-specific settings for the current ROM: console code, unit preferences, temp
     * directory and supported file types.
     */
    private ConsoleSettings romSettings;
    private File romFile;
    /**
     * Default cover decoded once by loadCoverBitmap and reused on every refresh; recycled in
     * onDestroy.
     */
    private Bitmap coverBitmap;
    private MenuAdapter adapter;
    private Context context;
    /**
     * Created on the main thread in onCreate, so Runnables posted from the extraction thread and
     * schedulePrompt run on the UI thread.
     */
    private Handler handler;
    /**
     * Progress dialog shown while a .zip ROM is extracted; launchEmulator or the failure path
     * dismisses it.
     */
    private MaterialDialog progressDialog;
    /**
     * The most recently built AlertDialog. Each new dialog replaces the reference, so onDestroy
     * dismisses only the latest one.
     */
    private AlertDialog dialog;

    private AdManager adManager;
    /**
     * Created only when the ad mode is neither NOT_NEED nor WARNING; null otherwise.
     */
    private InterstitialAd interstitialAd;
    /**
     * Created only by setupBannerAd outside NOT_NEED and WARNING modes; null otherwise.
     */
    private BannerAd bannerAd;
    /**
     * Created only in WARNING ad mode; null otherwise.
     */
    private com.applovin.adview.AppLovinAdView adView;

    /**
     * These are item ids, matched in handleMenuAction. HEADER, HEADER_SETTINGS and HEADER_DATA
     * have no case there and are added disabled.
     */
    private final int ITEM_HEADER = 0;
    private final int ITEM_LOAD_STATE = 1;
    private final int ITEM_NEW_GAME = 2;
    private final int ITEM_HEADER_SETTINGS = 3;
    private final int ITEM_SETTINGS_GLOBAL = 4;
    private final int ITEM_SETTINGS_UNIT = 5;
    private final int ITEM_SETTINGS_CONTROLLER = 6;
    private final int ITEM_SETTINGS_LAYOUT = 7;
    private final int ITEM_CHEATS = 8;
    private final int ITEM_MACRO = 9;
    private final int ITEM_FILE_SELECT = 10;
    private final int ITEM_START_BIOS = 11;
    private final int ITEM_HEADER_DATA = 12;
    private final int ITEM_SAVE_DATA_EXPORT = 13;
    private final int ITEM_STATE_CLEAR = 14;
    private final int ITEM_STATE_EXPORT = 15;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SmartUtils.init(this);

        setContentView(R.layout.activity_game_cover);
        context = this;
        handler = new Handler();

        // Built before the defaults call below, which needs its unit preference resource, and
        // before any isConsole check.
        romSettings = new ConsoleSettings(this);

        // Toolbar.
        setupToolbar();

        // Set default values (Once).
        PreferenceManager.setDefaultValues(this, romSettings.getUnitPreferences(), true);

        // Settings.
        settings = new AppSettings(this);

        // Ad.
        setupBannerAd();
        // Both ad setups read settings, so the AppSettings object above must exist first.
        setupInterstitialAd();
        checkAdMode();

        // Volume keys then change the music stream, the same stream whose level startRom and
        // launchBios pass to the emulator as VOLUME.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Intent parameter.
        romFile = new File(getIntent().getStringExtra("ROM_FILE"));

        // Cover.
        populateMenu(loadCoverBitmap());

        // romFile and the menu are already set up at this point; the checks below may block
        // starting but still leave the settings and data rows usable.
        startBlocked = false;
        // N64 checks apply only below API 24; from 24 on, neither warning is shown and the start
        // stays unblocked.
        if (romSettings.isConsole("N64")) {
            if (Build.VERSION.SDK_INT < 24) {
                // reqGlEsVersion packs the major version into the high 16 bits and the minor into
                // the low 16, so 0x00030000 means OpenGL ES 3.0. A device reporting 0x00020000 is
                // blocked; one reporting 0x00030001 only gets the dismissible warning.
                if (getGlesVersion() < 0x00030000) {
                    // Not support.
                    showN64BackgroundWarning();
                    startBlocked = true;
                } else {
                    // Not Compatible Crash randomly.
                    showN64Warning();
                }
            }
        }

        // Runs last, so a missing permission sets startBlocked even after the N64 branch left it
        // false.
        showStoragePermissionDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu_second menu supplies game_menu_reset, which onPrepareOptionsMenu then hides.
        getMenuInflater().inflate(R.menu.menu_second, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The reset item is hidden each time the options menu is prepared, so showResetDialog is
        // reached only if the item becomes visible elsewhere.
        MenuItem item = menu.findItem(R.id.game_menu_reset);
        if (item != null) {
            item.setVisible(false);
        }
        settings.setLastAccess(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home/up arrow enabled in setupToolbar arrives as android.R.id.home and closes the
        // screen through finish(), which sets the result.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.game_menu_reset:
                showResetDialog();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void finish() {
        // Each path through finish(), including the up arrow, hands the caller RESULT_OK with an
        // Intent aimed at MainActivity.
        setResult(RESULT_OK, new Intent(this, MainActivity.class));
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        SmartUtils.showAdsBoolean(this);

        // Null checks are needed because each ad view exists only in certain ad modes: adView only
        // in WARNING mode, bannerAd only in the other modes that show ads.
        if (adManager != null) {adManager.resume();}
        if (adView != null) {adView.c();}
        if (bannerAd != null) {bannerAd.resume();}
    }

    @Override
    public void onPause() {
        // Ads are paused before super.onPause so they stop while the activity is still fully set
        // up.
        if (adManager != null) {adManager.pause();}
        if (adView != null) {adView.b();}
        if (bannerAd != null) {bannerAd.pause();}
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Ads are released and open dialogs dismissed before the window goes away, so no dialog
        // outlives the activity.
        if (adManager != null) {adManager.destroy();}
        if (adView != null) {adView.d();}
        if (bannerAd != null) {bannerAd.destroy();}
        if (dialog != null && dialog.isShowing()) {dialog.dismiss();}
        if (progressDialog != null && progressDialog.isShowing()) {progressDialog.dismiss();}

        // Only the cached default cover is recycled here; coverBitmap is set to null so a later
        // loadCoverBitmap call would decode it again.
        if (coverBitmap != null) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code with RESULT_OK reaches the ad block below, including
        // PsxFileSelectActivity results sent with code 1. The cheat screen uses code -1, so it
        // never sends a result here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_EMULATOR:
                    // Reload.
                    refreshCover();
                    // Tells the ListView to redraw all rows, so Continue and Clear re-run
                    // isEnabled against the slot-0 state the emulator may have just written.
                    adapter.notifyDataSetInvalidated();
                    // The rating prompt is considered only after an emulator session returns OK.
                    schedulePrompt();
                    break;
            }

            // Ad.
            if (settings.getAdMode() != AdType.AdMode.NOT_NEED) {
                // In WARNING mode, when c.b(this) returns true, c.a(this) runs instead of the
                // interstitial; in other ad modes the interstitial shows if setupInterstitialAd
                // created one.
                if (settings.getAdMode() == AdType.AdMode.WARNING && com.applovin.adview.c.b(this)) {
                    com.applovin.adview.c.a(this);
                } else {
                    if (interstitialAd != null) {
                        interstitialAd.show();
                    }
                }
            }
        }
    }

    /**
     * Load banner ad (Admob, Applovin).
     */
    private void setupBannerAd() {
        // Bounds in dp for the tablet portrait banner height.
        final int min_ad_height = 250;
        final int max_ad_height = 1200;

        AdType.AdMode mode = settings.getAdMode();
        if (mode != AdType.AdMode.NOT_NEED) {
            // The container layout must already hold at least one child for index 1 and two for
            // index 2, or addView throws IndexOutOfBoundsException.
            final LinearLayout layout = (LinearLayout) findViewById(R.id.container);

            if (layout != null) {
                // WARNING mode uses an AppLovinAdView inserted at index 1, full width, with height
                // from r.a(...); other modes use an AdMob banner at index 2.
                if (mode == AdType.AdMode.WARNING) {
                    adView = new com.applovin.adview.AppLovinAdView(com.applovin.d.f.a, this);
                    layout.addView(adView, 1);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            r.a(this, com.applovin.d.f.a.b())
                    );
                    adView.setLayoutParams(params);
                    adView.a();
                } else {
                    if (!FileUtils.isTablet(this)) {
                        // Phones get a full-width banner fixed at 80 dp.
                        AdSize size = new AdSize(AdSize.FULL_WIDTH, 80);
                        bannerAd = new BannerAd(this, getString(R.string.admob_banner_id), size, tag);
                        layout.addView(bannerAd.getView(), 2);
                        bannerAd.load();
                    } else {
                        // Tablet.
                        AdSize size;
                        String id;
                        if (isPortrait()) {
                            int height;
                            try {
                                // Converts the container's pixel height to dp. Example: 1800 px at
                                // density 3.0 gives 600 dp, which is kept. This runs from onCreate
                                // before the first layout pass, so getHeight() is normally 0 and
                                // the clamp below raises it to 250.
                                height = (int) (layout.getHeight() / getResources().getDisplayMetrics().density);
                            } catch(ArithmeticException exception) {
                                height = min_ad_height;
                            }

                            // Clamp to 250..1200 dp. Example: 3000 px at density 2.0 gives 1500
                            // dp, lowered to 1200.
                            if (height > max_ad_height) {
                                height = max_ad_height;
                            }
                            if (height < min_ad_height) {
                                height = min_ad_height;
                            }
                            size = new AdSize(AdSize.FULL_WIDTH, height);
                            id = getString(R.string.admob_tablet_portrait_id);
                        } else {
                            // Landscape tablets use a fixed 132 dp banner with their own ad unit
                            // id.
                            size = new AdSize(AdSize.FULL_WIDTH, 132);
                            id = getString(R.string.admob_tablet_landscape_id);
                        }

                        bannerAd = new BannerAd(this, id, size, tag);
                        layout.addView(bannerAd.getView(), 2);
                        bannerAd.load();
                    }
                }
            }
        }
    }

    /**
     * Load interstitial ad (Admob, Applovin).
     */
    private void setupInterstitialAd() {
        // Mirrors setupBannerAd: NOT_NEED creates nothing, WARNING calls c.b(this), other modes
        // create the AdMob interstitial shown from onActivityResult.
        AdType.AdMode mode = settings.getAdMode();
        if (mode != AdType.AdMode.NOT_NEED) {
            if (mode == AdType.AdMode.WARNING) {
                com.applovin.adview.c.b(this);
            } else {
                interstitialAd = new InterstitialAd(this, getString(R.string.admob_interstitial_id), tag);
            }
        }
    }

    /**
     * Reads the ad mode; no mode needs further setup here.
     */
    private void checkAdMode() {
        AdType.AdMode mode = settings.getAdMode();
        if (mode != AdType.AdMode.NOT_NEED && mode == AdType.AdMode.WARNING) {
            // Nothing to set up.
        }
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Show the dialog when no permission.
     */
    private void showStoragePermissionDialog() {
        // No permission request is made here; the dialog only informs, and its OK button simply
        // closes it. startBlocked stays true for this instance.
        if (!hasStoragePermission()) {
            startBlocked = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.storage_permission_title);
            builder.setMessage(R.string.storage_permission_message);
            builder.setPositiveButton(R.string.ok, null);
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Judge the storage permissions.
     * @return bool
     */
    @SuppressLint("ObsoleteSdkInt")
    private boolean hasStoragePermission() {
        boolean permission;
        // READ_EXTERNAL_STORAGE exists from API 16, so from then on both read and write grants are
        // required; below 16 only write is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permission = readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED;
        } else {
            int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permission = writePermission == PackageManager.PERMISSION_GRANTED;
        }
        return permission;
    }

    /**
     * Set up toolbar and ActionBar.
     */
    private void setupToolbar() {
        // activity_game_cover must contain a Toolbar with id toolbar; it becomes the action bar
        // that carries the options menu and the up arrow.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_game_start);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Configures the prompt dialog and shows it if due, one second later.
     */
    private void schedulePrompt() {
        // The 1000 ms delay lets the emulator screen close before the prompt appears. AppRate is
        // configured and monitor() called on every OK emulator return; the dialog shows only if
        // the library's conditions hold: at least 5 days since install, 10 launches, and a 2-day
        // reminder interval after Later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppRate.with(GameStartActivity.this).setInstallDays(5).setLaunchTimes(10).setRemindInterval(2).setShowLaterButton(true).setDebug(false).setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int number) {
                        // Only logs which button was pressed; no other action follows.
                        Log.d(tag, Integer.toString(number));
                    }
                }).monitor();
                AppRate.showRateDialogIfMeetsConditions(GameStartActivity.this);
            }
        }, 1000);
    }

    /**
     * Handle menu actions of selected item.
     *
     * @param item the menu item
     */
    private boolean handleMenuAction(GameMenuItem item) {
        SmartUtils.showAdsBoolean(this);

        // Absolute path of the ROM, used as the key for save data, state slots and the last-played
        // entry.
        String absPath = romFile.getAbsolutePath();
        switch (item.id) {
            case ITEM_LOAD_STATE:
            case ITEM_NEW_GAME:
                final boolean newStart;
                // The row titled resume_new sets newStart to true. The flag decides whether slot 0
                // must be confirmed and reaches the emulator as NEW_START.
                if (item.id == ITEM_NEW_GAME) {
                    // New Game forces a fresh start; Continue (ITEM_LOAD_STATE) sets false so the
                    // emulator can load slot 0.
                    newStart = true;
                } else {
                    newStart = false;
                }

                // Not blocked by a warning.
                if (!startBlocked) {
                    // Start.
                    int code = -1;
                    // Maps the console code to a branch: PSX gives 0, NES 1, PCE 2, anything else
                    // stays -1 and takes the default branch with no BIOS check.
                    switch (romSettings.getConsoleCode()) {
                        case "PSX":
                            code = 0;
                            break;
                        case "NES":
                            code = 1;
                            break;
                        case "PCE":
                            code = 2;
                            break;
                    }

                    switch (code) {
                        case 0:
                            // PSX.
                            if (isBiosValid(false)) {
                                // PSX starts directly when a 524288-byte BIOS exists or the HLE
                                // BIOS preference is "on"; otherwise the user may pick a BIOS or
                                // start without one.
                                confirmResumeAndStart(context, absPath, newStart);
                            } else {
                                showBiosRequiredDialog(absPath, newStart);
                            }
                            break;
                        case 1:
                            // NES, FDS.
                            boolean isFds = FileUtils.getExtension(romFile.getName()).equalsIgnoreCase("fds");
                            // For an archive, the inner file name from
                            // FileUtils.getArchivedFileName decides FDS status; a null name leaves
                            // the ROM treated as not FDS. Example: game.zip holding game.fds
                            // counts as FDS and needs the 8192-byte BIOS.
                            if (!isFds && FileUtils.isArchive(absPath)) {
                                String path = FileUtils.getArchivedFileName(this, romFile);
                                if (path != null) {
                                    isFds = FileUtils.getExtension(path).equalsIgnoreCase("fds");
                                }
                            }

                            if (isFds && !isFdsBiosValid()) {
                                showFdsBiosMissingDialog();
                            } else {
                                confirmResumeAndStart(context, absPath, newStart);
                            }
                            break;
                        case 2:
                            // PCE.
                            boolean isCue = FileUtils.getExtension(romFile.getName()).equalsIgnoreCase("cue");
                            // Only .cue PCE images need a BIOS; cartridge images start without
                            // one.
                            if (isCue && !isCueBiosValid()) {
                                showCueBiosMissingDialog();
                            } else {
                                confirmResumeAndStart(context, absPath, newStart);
                            }
                            break;
                        default:
                            // Other consoles.
                            confirmResumeAndStart(context, absPath, newStart);
                            break;
                    }
                }
                break;
            case ITEM_SETTINGS_GLOBAL:
                startActivity(new Intent(this, GlobalPreferenceActivity.class));
                break;
            case ITEM_SETTINGS_UNIT:
                startActivity(new Intent(this, UnitPreferenceActivity.class));
                break;
            case ITEM_SETTINGS_CONTROLLER:
                startActivity(new Intent(this, ExtControllerSettingActivity.class));
                break;
            case ITEM_SETTINGS_LAYOUT:
                startActivity(new Intent(this, LayoutPreferenceActivity.class));
                break;
            case ITEM_CHEATS:
                Intent cheatIntent = new Intent(context, CheatActivity.class);
                cheatIntent.putExtra("ROM_FILE_PATH", absPath);
                // A negative request code means no result is delivered to onActivityResult for the
                // cheat screen.
                startActivityForResult(cheatIntent, -1);
                break;
            case ITEM_MACRO:
                startActivity(new Intent(this, MacroActivity.class));
                break;
            case ITEM_FILE_SELECT:
                // Request code 1 has no case in onActivityResult, but an OK result still reaches
                // its ad block.
                startActivityForResult(new Intent(context, PsxFileSelectActivity.class), 1);
                break;
            case ITEM_START_BIOS:
                // PSX only
                if (romSettings.isConsole("PSX")) {
                    // BIOS mode needs the real BIOS file; the HLE preference is not enough here.
                    if (isBiosValid(true)) {
                        launchBios(context, absPath);
                    } else {
                        showBiosMissingDialog();
                    }
                }
                break;
            case ITEM_SAVE_DATA_EXPORT:
                exportSaveData(absPath);
                break;
            case ITEM_STATE_CLEAR:
                clearStateSlots(absPath);
                // Runs as soon as the confirmation dialog opens, before any slot is deleted; the
                // confirm handler's refreshCover rebuilds the menu afterward.
                adapter.notifyDataSetInvalidated();
                break;
            case ITEM_STATE_EXPORT:
                exportStateData(absPath);
                adapter.notifyDataSetInvalidated();
                break;
        }
        // Always reports the click as handled, whatever the item id.
        return true;
    }

    /**
     * Verify resume data and start when necessary.
     * @param context Context
     * @param absPath path
     * @param newStart boolean
     */
    private void confirmResumeAndStart(final Context context, final String absPath, final boolean newStart) {
        if (newStart) {
            // Slot 0 is the slot New Game would overwrite and the one the Continue row and cover
            // thumbnail read.
            String path = settings.getDataPath(romFile.getAbsolutePath(), Key.KEY_STATE_SAVE_DATA, 0);
            // With no slot-0 state there is nothing to lose, so New Game starts without asking.
            if (path == null || !(new File(path).exists())) {
                startRom(context, absPath, newStart);
            } else {
                // Confirm.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.resume_new));
                builder.setMessage(getString(R.string.load_warning));
                // Not cancelable, so only Cancel or OK can close it; OK is the only path that
                // starts the ROM.
                builder.setCancelable(false);
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRom(context, absPath, newStart);
                    }
                });
                // Kept in the dialog field so onDestroy can dismiss it if the activity ends while
                // it is open.
                dialog = builder.create();
                dialog.show();
            }
        } else {
            startRom(context, absPath, newStart);
        }
    }

    /**
     * Executes the ROM using an emulator.
     * @param context context
     * @param absPath path
     * @param newStart bool
     */
    private void startRom(final Context context, final String absPath, final boolean newStart) {
        // Last play game.
        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = defaultPref.edit();
        // Stored per console, e.g. LAST_PLAY_GAME_PSX, so each console keeps its own last-played
        // path.
        editor.putString("LAST_PLAY_GAME_" + romSettings.getConsoleCode(), absPath);
        editor.apply();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Read on the UI thread before any extraction so the same value reaches the emulator as
        // VOLUME.
        final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Only a .zip extension is extracted here; other archives go straight to launchEmulator
        // with an empty UNARCHIVED_FILE.
        if (FileUtils.getExtension(absPath).equalsIgnoreCase("zip")) {
            // Show progress dialog.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.rom_unarchiving);
            builder.content(R.string.please_wait);
            // An indeterminate spinner, since extraction progress is not reported.
            builder.progress(true, 0);
            // Not cancelable, so the user can't leave the dialog while the worker thread still
            // runs.
            builder.cancelable(false);
            progressDialog = builder.build();
            progressDialog.show();

            // Unarchive file in another thread.
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> list = new ArrayList<>();
                    // Extracts into the console's temp directory and collects the extracted paths
                    // into list.
                    FileUtils.extractArchive(absPath, romSettings.getTempDirectory(), list);

                    // Filter.
                    String unarchivedPath = null;
                    // Picks the first supported file in list order. Example: list [readme.txt,
                    // game.nes] gives game.nes if only .nes is supported; if none match, the
                    // failure path runs.
                    for (int i = 0; i < list.size(); i++) {
                        if (romSettings.isSupportedFile(list.get(i), false)) {
                            unarchivedPath = list.get(i);
                            break;
                        }
                    }

                    // Both outcomes go through handler because dialogs, toasts and
                    // startActivityForResult must run on the UI thread.
                    if (unarchivedPath == null) {
                        // Failed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(GameStartActivity.this, R.string.no_compressed_items, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // The loop variable is not final, so an effectively final copy is needed
                        // for the inner Runnable.
                        final String finalUnarchivedPath = unarchivedPath;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                launchEmulator(context, absPath, newStart, volume, finalUnarchivedPath);
                            }
                        });
                    }
                }
            });
            // The thread is not tracked; if the activity is destroyed during extraction, the
            // posted Runnable still runs on the UI thread.
            thread.start();
        } else {
            launchEmulator(context, absPath, newStart, volume, "");
        }
    }

    private void launchEmulator(final Context context, final String absPath, final boolean newStart, final int volume, final String unarchivedPath) {
        // Dismisses the extraction spinner when launched from the worker's posted Runnable; with
        // no zip it is not showing and nothing happens.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Launch emulator library.
        Intent intent = new Intent(context, SecondActivity.class);
        // SecondActivity reads ROM_FILE, UNARCHIVED_FILE, NEW_START, VOLUME and MODE;
        // UNARCHIVED_FILE is never null, an empty string meaning no extracted file.
        intent.putExtra("ROM_FILE", absPath);
        intent.putExtra("UNARCHIVED_FILE", unarchivedPath == null ? "" : unarchivedPath);
        intent.putExtra("NEW_START", newStart);
        intent.putExtra("VOLUME", volume);

        // Check the FDS(Famicom Disk System) file (NES core).
        String mode = "NORMAL";
        boolean isFds = FileUtils.getExtension(romFile.getName()).equalsIgnoreCase("fds");
        // Repeats the FDS detection from handleMenuAction, but passes only the file name to
        // FileUtils.isArchive.
        if (!isFds && FileUtils.isArchive(romFile.getName())) {
            String path = FileUtils.getArchivedFileName(this, romFile);
            if (path != null) {
                isFds = FileUtils.getExtension(path).equalsIgnoreCase("fds");
            }
        }
        // FDS mode applies only to the NES console; an .fds file under another console still gets
        // NORMAL.
        if (romSettings.isConsole("NES") && isFds) {
            mode = "FDS";
        }
        intent.putExtra("MODE", mode);
        // Started for a result so onActivityResult can refresh the cover and menu with
        // REQUEST_EMULATOR.
        startActivityForResult(intent, REQUEST_EMULATOR);
    }

    /**
     * Start PSX BIOS mode (PSX only).
     * @param context Context
     * @param absPath Path
     */
    private void launchBios(Context context, String absPath) {
        // Same volume capture as startRom, without archive handling.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Launch emulator library.
        Intent intent = new Intent(context, SecondActivity.class);
        intent.putExtra("ROM_FILE", absPath);
        intent.putExtra("UNARCHIVED_FILE", "");
        // BIOS mode always starts fresh: NEW_START is true, MODE is BIOS and no extracted file is
        // passed.
        intent.putExtra("NEW_START", true);
        intent.putExtra("MODE", "BIOS");
        intent.putExtra("VOLUME", volume);
        startActivityForResult(intent, REQUEST_EMULATOR);
    }

    /**
     * Show a dialog when BIOS is required.
     * @param path Path
     * @param newStart Boolean
     */
    private void showBiosRequiredDialog(final String path, final boolean newStart) {
        // Offered when a PSX game has neither a 524288-byte BIOS nor the HLE preference "on".
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.not_bios_title));
        builder.setMessage(getString(R.string.not_bios_message));
        builder.setCancelable(false);
        // Opens the BIOS picker with request code 1; the user must tap the menu row again after
        // choosing.
        builder.setPositiveButton(getString(R.string.select_bios), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, PsxFileSelectActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        builder.setNegativeButton(getString(R.string.start_no_bios), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts without a BIOS, still through confirmResumeAndStart, so New Game keeps
                // its slot-0 confirmation.
                confirmResumeAndStart(context, path, newStart);
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Warning if the FDS BIOS is not found and you are playing a FDS disk image.
     */
    private void showFdsBiosMissingDialog() {
        // Shown for an FDS image without an 8192-byte BIOS; the only button opens the picker, so
        // starting is not possible from here.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.not_bios_title));
        builder.setMessage(getString(R.string.not_bios_message_for_disc));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.select_bios), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, PsxFileSelectActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Warning if the BIOS is not found and you are playing a CUE disc image (PCE).
     */
    private void showCueBiosMissingDialog() {
        // Shown for a PCE .cue image without a 262144- or 262656-byte BIOS; like the FDS dialog it
        // offers only the picker.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.not_bios_title));
        builder.setMessage(getString(R.string.not_bios_message_for_disc2));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.select_bios), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, PsxFileSelectActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Warning if BIOS is not found and you are using BIOS mode.
     */
    private void showBiosMissingDialog() {
        // Shown when the PSX BIOS row is tapped without a valid BIOS file; Cancel simply closes
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.not_bios_title));
        builder.setMessage(getString(R.string.not_bios_message_for_bios));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.select_bios), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, PsxFileSelectActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Show game reset dialog.
     */
    private void showResetDialog() {
        // Reset is offered only when adManager exists and reports ready; otherwise a toast says it
        // is unavailable.
        if (adManager != null && adManager.isReady()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.reset_dialog_title));
            builder.setMessage(getString(R.string.reset_dialog_message));
            builder.setPositiveButton(getString(R.string.reset_dialog_positive), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    adManager.reset();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
            dialog = builder.create();
            dialog.show();
        } else {
            Toast.makeText(this, R.string.reset_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load cover image.
     * @return Bitmap
     */
    private Bitmap loadCoverBitmap() {
        // Reads the slot-0 thumbnail path by ROM file name, not absolute path.
        String coverPath = settings.getThumbnailPath(romFile.getName(), 0);
        Bitmap bitmap;

        // Decoded only once and reused; onDestroy recycles it.
        if (coverBitmap == null) {
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
        }
        // Falls back to the default cover when no thumbnail path is stored or the file is missing.
        if (coverPath == null) {
            bitmap = coverBitmap;
        } else {
            bitmap = coverBitmap;
            File file = new File(coverPath);
            if (file.exists()) {
                try {
                    FileInputStream fs = new FileInputStream(file);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses 2 bytes per pixel instead of 4, halving memory for the cover.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeStream(fs, null, options);
                    fs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Refresh cover image.
     */
    private void refreshCover() {
        // Rebuilds the whole adapter, so the Continue row gets the current thumbnail and isEnabled
        // is re-run for every row.
        populateMenu(loadCoverBitmap());
    }

    /**
     * Populate game menu.
     * @param cover cover bitmap
     */
    private void populateMenu(Bitmap cover) {
        // Row order here is display order; disabled rows act as section headers and never trigger
        // actions.
        List<GameMenuItem> items = new ArrayList<>();
        // Header rows are added disabled; handleMenuAction has no case for them.
        items.add(new GameMenuItem(ITEM_HEADER, getString(R.string.load_state), false, null));

        // Load & Save.
        items.add(new GameMenuItem(ITEM_LOAD_STATE, getString(R.string.resume_continue), true, cover));
        // Only the Continue row carries the cover bitmap; all other rows pass null.
        items.add(new GameMenuItem(ITEM_NEW_GAME, getString(R.string.resume_new), true, null));
        items.add(new GameMenuItem(ITEM_HEADER_SETTINGS, getString(R.string.game_menu_header_settings), false, null));

        items.add(new GameMenuItem(ITEM_SETTINGS_GLOBAL, getString(R.string.title_global_settings), true, null));
        items.add(new GameMenuItem(ITEM_SETTINGS_UNIT, getString(R.string.title_unit_settings), true, null));
        items.add(new GameMenuItem(ITEM_SETTINGS_CONTROLLER, getString(com.clashOfSuper.heroesMarvelCap.R.string.title_controller_settings), true, null));
        items.add(new GameMenuItem(ITEM_SETTINGS_LAYOUT, getString(R.string.layout_customization), true, null));
        items.add(new GameMenuItem(ITEM_CHEATS, getString(R.string.title_cheats), true, null));
        items.add(new GameMenuItem(ITEM_MACRO, getString(R.string.title_macro), true, null));

        // The BIOS row appears only for PSX.
        if (romSettings.isConsole("PSX")) {
            items.add(new GameMenuItem(ITEM_START_BIOS, getString(R.string.bios_settings), true, null));
        }

        items.add(new GameMenuItem(ITEM_HEADER_DATA, getString(R.string.game_menu_header_data), false, null));

        // The same item id gets a memory-card label for PSX and an SRAM label for other consoles;
        // exportSaveData picks the matching key the same way.
        if (romSettings.isConsole("PSX")) {
            items.add(new GameMenuItem(ITEM_SAVE_DATA_EXPORT, getString(R.string.psx_memory_export), true, null));
        } else {
            items.add(new GameMenuItem(ITEM_SAVE_DATA_EXPORT, getString(R.string.sram_export), true, null));
        }
        items.add(new GameMenuItem(ITEM_STATE_CLEAR, getString(R.string.state_clear), true, null));
        items.add(new GameMenuItem(ITEM_STATE_EXPORT, getString(R.string.state_export), true, null));

        // The header layout doubles as the disabled-row layout in MenuAdapter.
        adapter = new MenuAdapter(this, R.layout.activity_game_menu_list_item, R.layout.activity_game_menu_list_header, items);

        ListView listView = (ListView) findViewById(R.id.game_menu);
        if (listView != null) {
            listView.setAdapter(adapter);
            // ListView does not deliver clicks for rows where isEnabled is false, so headers and
            // Continue/Clear without slot-0 state never reach handleMenuAction.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    GameMenuItem item = (GameMenuItem) parent.getItemAtPosition(position);
                    handleMenuAction(item);
                }
            });
        }
    }

    /**
     * Export save data.
     * @param absPath Path
     */
    private void exportSaveData(final String absPath) {
        // Skips the dialog once the activity is finishing, so no dialog is shown for a window that
        // is going away.
        if (!isFinishing()) {
            String title;
            if (romSettings.isConsole("PSX")) {
                title = context.getString(R.string.psx_memory_export);
            } else {
                title = context.getString(R.string.sram_export);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(context.getString(R.string.clear_warning));
            builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Key key;
                    // PSX memory-card data and other consoles' SRAM are stored under different
                    // keys, both at slot 0.
                    if (romSettings.isConsole("PSX")) {
                        key = Key.KEY_MCD_DATA;
                    } else {
                        key = Key.KEY_SAVE_DATA;
                    }

                    // Builds the slot-0 save path plus the load_state_suffix string and shows it
                    // in a short toast.
                    String path = settings.getSaveFilePath(absPath, key, 0) + context.getString(R.string.load_state_suffix);
                    Toast.makeText(context, path, Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), null);
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Export save state.
     * @param absPath Path
     */
    private void exportStateData(final String absPath) {
        // Same finishing guard as exportSaveData.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(context.getString(R.string.state_export));
            builder.setMessage(context.getString(R.string.clear_warning));
            builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Key key = Key.KEY_STATE_SAVE_DATA;

                    // Uses the state key at slot 0 with the same suffix, and toasts the resulting
                    // path.
                    String path = settings.getSaveFilePath(absPath, key, 0) + context.getString(R.string.load_state_suffix);
                    Toast.makeText(context, path, Toast.LENGTH_SHORT).show();
                    // Rebuilds the menu so the cover and Continue row reflect the current slot-0
                    // state.
                    refreshCover();
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), null);
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Clear save state data.
     * @param absPath Path
     */
    private void clearStateSlots(final String absPath) {
        // Same finishing guard; nothing is deleted unless the user confirms.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(context.getString(R.string.state_clear));
            builder.setMessage(context.getString(R.string.clear_warning));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes slots 0 through 15, all 16 state slots for this ROM path.
                    for (int i = 0; i < 16; i++) {
                        settings.deleteData(absPath, Key.KEY_STATE_SAVE_DATA, i);
                    }
                    String message = context.getString(R.string.state_cleared);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    // With slot 0 gone, the rebuilt menu turns Continue and Clear grey and
                    // disabled and shows the default cover.
                    refreshCover();
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), null);
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Check whether you can use BIOS (PSX only).
     * @param bios bool
     * @return boolean
     */
    private boolean isBiosValid(boolean bios) {
        boolean result = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // HLE mode preference, "auto" by default; only the value "on" lets a game start without a
        // BIOS file.
        String mode = pref.getString("key_list_bios_hle_psx", "auto");
        String path = settings.getBiosPath();
        File file = new File(path);
        // File.length() is 0 for a missing file, so a missing BIOS fails the size test.
        long size = file.length();
        // A PSX BIOS must be exactly 524288 bytes (512 KiB); any other size counts as missing.
        boolean exists = file.exists() && size == 524288;

        Log.d(tag, "BIOS mode is " + mode);
        Log.d(tag, "BIOS file is " + exists);
        Log.d(tag, "BIOS file size = " + size);

        // BIOS mode needs the BIOS file itself.
        if (bios) {
            // BIOS mode (bios true) accepts only a real file; game start (bios false) also accepts
            // HLE mode "on". Example: no file with mode "auto" gives false, and the required-BIOS
            // dialog appears.
            result = exists;
        } else {
            if (exists || mode.equals("on")) {
                result = true;
            }
        }

        // A missing or wrongly sized file resets the stored path to "none". The same stored path
        // serves the PSX, FDS and PCE checks, so a 524288-byte file passes here but would fail
        // isFdsBiosValid, which then resets it.
        if (!exists) {
            settings.setBiosPath("none");
        }

        return result;
    }

    /**
     * Check whether you can use the FDS BIOS (NES only).
     * @return boolean
     */
    private boolean isFdsBiosValid() {
        String path = settings.getBiosPath();
        File file = new File(path);
        long size = file.length();
        // An FDS BIOS must be exactly 8192 bytes (8 KiB).
        boolean exists = file.exists() && size == 8192;

        Log.d(tag, "BIOS file is " + exists);
        Log.d(tag, "BIOS file size = " + size);

        // Resets the shared BIOS path whenever the size test fails.
        if (!exists) {
            settings.setBiosPath("none");
        }

        return exists;
    }

    /**
     * Check whether you can use CUE BIOS (PCE only).
     * @return boolean
     */
    private boolean isCueBiosValid() {
        String path = settings.getBiosPath();
        File file = new File(path);
        long size = file.length();
        // Accepts 262144 bytes (256 KiB) or 262656 bytes (256 KiB plus 512); any other size fails.
        boolean exists = file.exists() && (size == 262144 || size == 262656);

        Log.d(tag, "BIOS file is " + exists);
        Log.d(tag, "BIOS file size = " + size);

        if (!exists) {
            settings.setBiosPath("none");
        }

        return exists;
    }

    /**
     * Get the supported version of OpenGL ES.
     * @return int
     */
    private int getGlesVersion() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // Packed value: major in the high 16 bits, minor in the low 16, as compared in onCreate.
        int version = info.reqGlEsVersion;
        Log.d(tag, "GLES version = " + version);
        return version;
    }

    /**
     * Show warning of N64 game.
     */
    private void showN64Warning() {
        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Once the flag is true, the warning never appears again for any N64 ROM.
        boolean noShow = defaultPref.getBoolean("N64_NOT_SUPPORT_WARNING_NO_SHOW", false);

        // Check no show.
        if (!noShow) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.n64_warning_title);
            builder.setMessage(com.clashOfSuper.heroesMarvelCap.R.string.n64_warning_message);
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(com.clashOfSuper.heroesMarvelCap.R.string.dont_show_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // defaultPref is captured by the listener, which requires it to be effectively
                    // final.
                    SharedPreferences.Editor editor = defaultPref.edit();
                    editor.putBoolean("N64_NOT_SUPPORT_WARNING_NO_SHOW", true);
                    editor.apply();
                }
            });
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Show warning that N64 games are not supported on this device.
     */
    private void showN64BackgroundWarning() {
        // Has only OK; onCreate has already set startBlocked, so starting stays blocked after it
        // closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.n64_warning_title);
        builder.setMessage(com.clashOfSuper.heroesMarvelCap.R.string.n64_not_supported_message);
        builder.setPositiveButton(R.string.ok, null);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Picks a row layout per item and decides clickability from the item flag, with a live slot-0
     * state check for the Continue and Clear rows.
     */
    private class MenuAdapter extends ArrayAdapter<GameMenuItem> {
        private Context context;
        private int itemLayout;
        private int disabledItemLayout;
        private LayoutInflater inflater;

        MenuAdapter(Context context, int itemLayout, int disabledItemLayout, List<GameMenuItem> list) {
            // Passes 0 as the layout resource because getView inflates its own layouts.
            super(context, 0, list);
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.itemLayout = itemLayout;
            this.disabledItemLayout = disabledItemLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GameMenuItem item = getItem(position);

            // Goes through the overridden isEnabled, so Continue and Clear follow the slot-0 state
            // file rather than their stored enabled flag.
            if (isEnabled(position)) {
                if (convertView == null || convertView.getId() != itemLayout) {
                    convertView = inflater.inflate(itemLayout, null);
                }

                ImageView imageView = (ImageView) convertView.findViewById(R.id.menu_state_thumbnail);
                // Rows are recognized by title text, not id; only Continue keeps its thumbnail,
                // and other enabled rows remove the ImageView from the state group.
                if (item.title.equals(getString(R.string.resume_continue))) {
                    imageView.setImageBitmap(item.icon);
                } else {
                    LinearLayout stateGroup = (LinearLayout) convertView.findViewById(R.id.menu_state_group);
                    stateGroup.removeView(imageView);
                }
            } else {
                // Disabled Continue and Clear rows reuse the item layout with grey text and no
                // thumbnail; headers use the header layout.
                if (convertView == null || convertView.getId() != disabledItemLayout) {
                    if (item.title.equals(getString(R.string.resume_continue)) || item.title.equals(getString(R.string.state_clear))) {
                        convertView = inflater.inflate(itemLayout, null);
                        TextView textView = (TextView) convertView.findViewById(R.id.menu_item_title);
                        textView.setTextColor(Color.GRAY);

                        View imageView = convertView.findViewById(R.id.menu_state_thumbnail);
                        LinearLayout stateGroup = (LinearLayout) convertView.findViewById(R.id.menu_state_group);
                        stateGroup.removeView(imageView);
                    } else {
                        convertView = inflater.inflate(disabledItemLayout, null);
                    }
                }
            }

            // Every row layout needs a TextView with id menu_item_title, since the title is set on
            // it here in all cases.
            TextView title = (TextView) convertView.findViewById(R.id.menu_item_title);
            title.setText(item.title);
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            GameMenuItem item = getItem(position);
            boolean enabled = item.enabled;

            // Continue and Clear are clickable only when the slot-0 state file exists; every other
            // row uses its stored flag. A new AppSettings is built on every call.
            if (item.title.equals(getString(R.string.resume_continue)) || item.title.equals(getString(R.string.state_clear))) {
                AppSettings settings = new AppSettings(context);
                String path = settings.getDataPath(romFile.getAbsolutePath(), Key.KEY_STATE_SAVE_DATA, 0);
                enabled = (path != null) && (new File(path).exists());
            }
            return enabled;
        }
    }

    /**
     * One menu row: id selects the action in handleMenuAction, enabled is the default
     * clickability, and icon is set only for the Continue row.
     */
    private class GameMenuItem {
        int id;
        String title;
        boolean enabled;
        Bitmap icon;

        GameMenuItem(int id, String title, boolean enabled, Bitmap icon) {
            this.id = id;
            this.title = title;
            this.enabled = enabled;
            this.icon = icon;
        }
    }
}
