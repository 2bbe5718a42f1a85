/*
 * Hosts one emulated game session on top of the native core reached through EmuRouter. onCreate
 * reads the ROM path, mode and volume from the launching intent, then builds settings, toolbar,
 * status overlay, menu and input, and creates the core. The first onResume applies per-console
 * options, loads the ROM and starts a thread whose body is run(). The UI thread and that thread
 * share volatile flags (paused, saveRequested, loadRequested, stopRequested, threadStopped) and
 * pending reset, disk and rewind fields, which the loop consumes between frames. Key, joystick and
 * touch input becomes button bit masks for EmuInputController, and finish or onDestroy call
 * releaseResources to stop the loop, autosave and destroy the core.
 */
package com.cyderel.retrobox;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.applovin.d.r;
import com.clashOfSuper.heroesMarvelCap.R;
import com.clashOfSuper.heroesMarvelCap.utils.SmartUtils;
import com.google.android.gms.ads.AdSize;
import com.cyderel.retrobox.ads.AdType;
import com.cyderel.retrobox.ads.BannerAd;
import com.cyderel.retrobox.ads.InterstitialAd;
import com.cyderel.retrobox.cheat.CheatManager;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.layout.ButtonRegion;
import com.cyderel.retrobox.console.layout.InputKey;
import com.cyderel.retrobox.console.layout.Orientation;
import com.cyderel.retrobox.emu.AudioOutput;
import com.cyderel.retrobox.emu.EmuInputController;
import com.cyderel.retrobox.emu.EmuView;
import com.cyderel.retrobox.emu.StatusOverlay;
import com.cyderel.retrobox.emu.VideoLoop;
import com.cyderel.retrobox.input.InputMapLoader;
import com.cyderel.retrobox.input.InputMapping;
import com.cyderel.retrobox.macro.MacroManager;
import com.cyderel.retrobox.utility.CpuFeatures;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own Runnable: startEmulationThread passes this to a new Thread, so run() and
 * the loops it calls execute off the UI thread, while the lifecycle, dialog and input methods run
 * on the UI thread.
 */
public class SecondActivity extends AppCompatActivity implements  Runnable{
    private final String tag = SecondActivity.class.getSimpleName();

    private FrameLayout videoContainer;
    private Handler handler;
    private SharedPreferences prefs;
    private AppSettings gameSettings;

    /**
     * Static, so it is shared by every instance of this activity; each onCreate that has a game
     * replaces it, and releaseResources releases whichever instance is current at that time.
     */
    private static ComponentManager componentManager;
    private MaterialDialog menuDialog;
    private MaterialDialog rewindDialog;
    private AlertDialog dialog;
    /**
     * Created by initAudio only when the emulation thread starts, so it is null before the first
     * successful onResume; onPause and applyVolume check for that.
     */
    private AudioOutput audioOutput;
    private StatusOverlay statusOverlay;
    private ConsoleSettings platform;

    /**
     * アクティビティ起動時に決まる変数
     */
    private String romFilePath;
    /**
     * Set from the UNARCHIVED_FILE extra; when non-empty, loadRomFile loads this file in place of
     * romFilePath, while save data, states and cheats stay keyed by romFilePath.
     */
    private String unarchivedFilePath;
    /**
     * When false, startEmulationThread queues the slot-0 autosave for loading unless a load is
     * already pending.
     */
    private boolean newStart;
    /**
     * "BIOS" selects runBiosLoop and drops autosave, the state menu items and memory card sync;
     * NES with "FDS" adds the side-switch menu item. A null mode makes onCreate finish at once.
     */
    private String mode;

    // record current fast forward state
    private boolean fastForward;
    // record current fast forward type ([hold or toggle])
    private String fastForwardType;
    // last key action of the fast forward key
    private int fastKeyAction;

    /**
     * Only touched on the UI thread; it stops onResume and the rewind dialog buttons from clearing
     * paused while a menu or option dialog still holds the game paused.
     */
    private boolean menuOpen;
    /**
     * Written on the UI thread and polled by the emulation loop once per frame; while true the
     * loop pauses audio and sleeps 100 ms per pass, but a pending rewind slot is still applied.
     */
    private volatile boolean paused;
    /**
     * Read by releaseResources: true writes the autosave and its thumbnail to slot 0 on exit; the
     * auto-save dialog sets it to false for its exit-without-saving buttons.
     */
    private boolean saveOnExit;

    private Thread emulationThread;
    /**
     * Set by saveStateFile when the loop is running and unpaused; the loop saves to stateFilePath
     * on its next unpaused frame and clears it.
     */
    private volatile boolean saveRequested;
    /**
     * Set by queueLoadState; the loop acts on it only after stateReady is true, then clears it.
     */
    private volatile boolean loadRequested;
    /**
     * Becomes true after the loop has run its first unpaused frame, so a queued load waits until
     * the core has produced a frame; cleared again when the loop exits.
     */
    private boolean stateReady;

    /**
     * One path shared by pending saves and loads: saveStateFile and queueLoadState both overwrite
     * it, so if both are pending the loop uses whichever path was written last.
     */
    private String stateFilePath;
    /**
     * Slot-0 state path, used by quick save, quick load, the exit autosave and the startup load;
     * selectDisk recomputes it for a newly chosen disk file.
     */
    private String stateSavePath;
    private DisplayMetrics metrics;
    private List<InputMapping> inputMappings;
    private EmuInputController inputController;


    private EmuView glView;
    private boolean resetRequested;
    private boolean diskChangePending;
    private String pendingDiskPath;
    private int pendingDiskIndex;
    /**
     * Rewind slot to restore: -1 means none; any value 0 or above makes the loop load that
     * playback state and render one frame even while paused, then reset it to -1.
     */
    private int pendingSlot;
    /**
     * Keeps the path the session started with; romFilePath changes on a disk swap by path, but the
     * memory cards loaded in configurePsx belong to this path, so releaseResources copies from it.
     */
    private String launchRomPath;
    /**
     * Every disk file chosen by path during the session, in order, duplicates included;
     * releaseResources copies the launch memory cards to each of them.
     */
    private List<String> diskPaths;
    /**
     * True when there is no usable game; releaseResources then skips stopping the thread and
     * autosaving, and onResume does not start emulation.
     */
    private boolean noGame;
    private NotificationManager notificationManager;
    /**
     * Created in loadRomFile only after a successful ROM load; it paces the loop with waitForFrame
     * and endFrame and decides per frame whether to render and whether to play audio.
     */
    private VideoLoop videoLoop;

    /**
     * The last toast shown; showToast cancels it before showing a new one, so messages replace
     * each other rather than queue.
     */
    private Toast toast;
    /**
     * Passed to EmuRouter.setPlayBackStateSave. The seek bar range comes from
     * EmuRouter.getPlayBackStateNum instead.
     */
    private final int rewindBufferSize = 15;
    private CheatManager cheatManager;
    /**
     * Set in configureRewind; when false, showRewindDialog only shows a toast.
     */
    private boolean rewindEnabled;
    private boolean cheatsEnabled;
    private boolean showFps;
    private BannerAd bannerAd;
    private InterstitialAd interstitialAd;
    private com.applovin.adview.AppLovinAdView adView;

    /**
     * Makes releaseResources run once, although both finish and onDestroy call it.
     */
    private boolean cleanupDone;
    /**
     * First half of the shutdown handshake: waitForStop sets it and the loop clears it when it
     * leaves its frame loop.
     */
    private volatile boolean stopRequested;
    /**
     * Second half of the shutdown handshake: the UI thread sets it and the emulation thread clears
     * it after EmuRouter.destroyCore.
     */
    private volatile boolean threadStopped;
    private boolean macroRunning; // マクロの実行中にtrueとなる
    /**
     * Gates input: handleKeyInput and handleJoystickMotion ignore events while false. disableInput
     * clears it in onCreate, the first onResume sets it, and releaseResources clears it again.
     */
    private boolean started;
    /**
     * Stream volume passed by the launcher in VOLUME, defaulting to half the music stream maximum
     * (a maximum of 15 gives 7); onPause restores it when an app volume is configured.
     */
    private int savedVolume;

    /**
     * True from the moment the save or load screen is launched until its result is handled;
     * saveStateFile and captureStateThumbnail check it when no emulation thread exists yet.
     */
    private boolean stateSaveRequesting;
    /**
     * Request codes for startActivityForResult, matched in the switch of onActivityResult, so they
     * must stay distinct.
     */
    private final int intentCodeSave = 0;
    private final int intentCodeLoad = 1;
    private final int intentCodeCheat = 2;
    private final int intentCodeSwap = 3;
    private final int intentCodeSettings = 4;

    /**
     * Bundle key under which stateSaveRequesting survives a recreation of the activity.
     */
    private final String stateSaveKey = "REQUESTING_STATE_SAVE";

    // options
    private final long menuIdOptions = 0;
    /**
     * Ids are compared by value in the adapter callback, so the display order chosen in
     * buildMenuDialog can differ from numeric order.
     */
    private final long menuIdScreenSize = 1;
    private final long menuIdSnapshot = 2;
    private final long menuIdReset = 3;
    private final long menuIdAutoSave = 4;
    private final long menuIdSave = 5;
    private final long menuIdLoad = 6;
    private final long menuIdCheat = 7;
    private final long menuIdDiskSwap = 8;
    private final long menuIdFdsSwitch = 9;

    /**
     * Created once per activity; buildMenuDialog appends items to it, and the callback below
     * dispatches by item id, not by list position.
     */
    private final MaterialSimpleListAdapter menuItemAdapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
        @Override
        public void onMaterialListItemSelected(MaterialDialog dialog, int position, MaterialSimpleListItem item) {
            // Dismissing the menu fires its dismiss listener, which clears menuOpen and paused
            // unless the shared dialog is showing; items that open their own dialog set the pause
            // again there.
            if (dialog != null) {
                // close menu Dialog
                dialog.dismiss();

                // on tapped text entry
                long menuId = item.getId();
                if (menuId == menuIdOptions) {
                    // menu:Options
                    showOptionsDialog();

                } else if (menuId == menuIdScreenSize) {
                    // menu:ScreenSize
                    showScreenSizeDialog();

                } else if (menuId == menuIdSnapshot) {
                    // menu:Snap Shot
                    takeSnapshot();

                } else if (menuId == menuIdReset) {
                    // menu:Reset
                    showResetDialog();

                } else if (menuId == menuIdAutoSave) {
                    // menu:Auto Save
                    showAutoSaveDialog();

                } else if (menuId == menuIdSave) {
                    // menu:Save
                    stateSaveRequesting = true;
                    // stateSaveRequesting stays true until onActivityResult handles the chosen
                    // slot, and onSaveInstanceState keeps it across a recreation that happens
                    // while StateSaveActivity is in front.
                    Intent intent = new Intent(getApplicationContext(), StateSaveActivity.class);
                    intent.putExtra("ROM_FILE_PATH", romFilePath);
                    intent.putExtra("TYPE", "save");
                    startActivityForResult(intent, intentCodeSave);

                } else if (menuId == menuIdLoad) {
                    // menu:Load
                    stateSaveRequesting = true;
                    // Same flow as save, differing only in the TYPE extra and the request code, so
                    // onActivityResult can tell the two results apart.
                    Intent intent = new Intent(getApplicationContext(),StateSaveActivity.class);
                    intent.putExtra("ROM_FILE_PATH", romFilePath);
                    intent.putExtra("TYPE", "load");
                    startActivityForResult(intent, intentCodeLoad);

                } else if (menuId == menuIdCheat) {
                    // menu:Cheat
                    Intent intent = new Intent(getApplicationContext(), CheatActivity.class);
                    // On return, onActivityResult calls applyCheats, which reloads this ROM's
                    // cheats and sends them to the core again.
                    intent.putExtra("ROM_FILE_PATH", romFilePath);
                    startActivityForResult(intent, intentCodeCheat);

                } else if (menuId == menuIdDiskSwap) {
                    // menu:Disk Swap
                    Intent intent = new Intent(getApplicationContext(), PsxDiskSwapActivity.class);
                    // The core's image count picks the swap mode: for example 3 images gives
                    // "index" with SWAP_MAX_INDEX 3, while 1 image gives "all".
                    int diskMaxIndex = EmuRouter.getDiskNumImages();
                    String swapMode = diskMaxIndex > 1 ? "index" : "all";
                    intent.putExtra("SWAP_MODE", swapMode);
                    intent.putExtra("SWAP_MAX_INDEX", diskMaxIndex);
                    intent.putExtra("ROM_FILE_PATH", romFilePath);
                    startActivityForResult(intent, intentCodeSwap);

                } else if (menuId == menuIdFdsSwitch) {
                    // menu:Side-A/B Switch
                    String key = "gameset_nes_fds_switch_side";
                    String value = "";
                    EmuRouter.setOption(key, value);
                }
            }
        }
    });

    /**
     * Setup order matters: requestWindowFeature must come before setContentView, and
     * setupDisplayMetrics, which creates inputController and glView, must run before disableInput
     * and before onResume, which use both. Without a ROM path or mode the activity finishes at
     * once with noGame set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmartUtils.init(this);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // xmlレイアウトを表示させる
        setContentView(R.layout.activity_second);

        // Hardware volume keys then adjust the music stream, even while no sound is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 各Viewの初期化
        videoContainer = (FrameLayout) findViewById(R.id.game_frame);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        gameSettings = new AppSettings(this);
        platform = new ConsoleSettings(this);

        setupToolbar();
        updateAds();
        initAds();

        // ROM_FILE_NAMEを取得
        Intent intent = this.getIntent();
        // The ROM path for this session; together with MODE it must be present or the activity
        // finishes.
        romFilePath = intent.getStringExtra("ROM_FILE");
        unarchivedFilePath = intent.getStringExtra("UNARCHIVED_FILE");

        // NEW_START, MODEを前のアクティビティーから受け取る
        newStart = intent.getBooleanExtra("NEW_START", false);
        mode = intent.getStringExtra("MODE");

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        savedVolume = intent.getIntExtra("VOLUME", maxVolume / 2);
        // finish() runs releaseResources, which, because noGame is true, only cancels
        // notifications and resets the pause flags before returning, since no core or view exists
        // yet.
        if (romFilePath == null || mode == null) {
            noGame = true;
            finish();

        } else {
            handler = new Handler();
            cheatManager = new CheatManager(this, romFilePath);
            componentManager = new ComponentManager(this);

            launchRomPath = romFilePath;

            diskPaths = new ArrayList<String>();
            // Autosave on exit starts enabled until the auto-save dialog turns it off, and
            // pendingSlot -1 means no rewind is pending.
            saveOnExit = true;
            showFps = false;
            emulationThread = null;
            saveRequested = false;
            loadRequested = false;
            stateReady = false;
            resetRequested = false;
            diskChangePending = false;
            pendingSlot = -1;
            noGame = false;
            cleanupDone = false;
            stopRequested = false;
            threadStopped = false;
            macroRunning = false;
            stateSaveRequesting = false;

            // initGame creates the core before setupDisplayMetrics runs, so nothing it calls may
            // use inputController or glView; disableInput needs inputController and therefore
            // comes after setupDisplayMetrics.
            initStatusOverlay();
            buildMenuDialog();
            initGame();
            applyOrientation();
            setupDisplayMetrics();
            disableInput();
            loadInputMappings();
        }
    }


    /**
     * Stores the flag so that a recreated activity still treats a pending save or load result as
     * arriving before emulation has started.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(stateSaveKey, stateSaveRequesting);
        }
    }

    /**
     * Runs after onCreate, so the value restored here overrides the false that onCreate assigned.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(stateSaveKey)) {
            stateSaveRequesting = savedInstanceState.getBoolean(stateSaveKey);
        }
    }

    /**
     * Body of the emulation thread; mode is fixed for the activity's lifetime, so the loop is
     * chosen once.
     */
    @Override
    public void run() {
        // Running in a separate thread runs the actual frames
        if (mode.equals("BIOS")) {
            runBiosLoop();
        } else {
            runEmulationLoop();
        }
    }

    /**
     * Re-hides the system bars whenever focus returns, for example after a dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        FileUtils.hideSystemUi(this);
    }

    /**
     * Overlay regions are stored per orientation, so after rotation the battery and time overlays
     * move to the regions of the new orientation; updateAds also rebuilds the banner.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateAds();

        ButtonRegion socRegion = gameSettings.getOverlayRegion(InputKey.SOC, getOrientationType());
        ButtonRegion timeRegion = gameSettings.getOverlayRegion(InputKey.TIME, getOrientationType());
        statusOverlay.setBatteryPosition(socRegion.x, socRegion.y, socRegion.width, socRegion.height);
        statusOverlay.setTimePosition(timeRegion.x, timeRegion.y, timeRegion.width, timeRegion.height);
    }

    /**
     * releaseResources runs before super.finish so the autosave and core shutdown complete while
     * the activity still exists; RESULT_OK is then returned to the caller.
     */
    @Override
    public void finish() {
        releaseResources();
        setResult(RESULT_OK, new Intent(getApplicationContext(), GameStartActivity.class));
        super.finish();
    }

    /**
     * Touch coordinates are shifted to the game frame's origin: with y 500, a 100 px ad and a 48
     * px navigation bar, the controller sees y 352. A press that inputController reports as just
     * pressed also triggers startMacro.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // タッチ時のy座標から広告の高さと表示されていないナビゲーションバーの高さを引いて、
        // 基準点を調整する
        int adHeight = gameSettings.getAdMode() != AdType.AdMode.NOT_NEED ? getAdHeight() : 0;
        int hiddenBarHeight = FileUtils.hasNavigationBar(this) ? FileUtils.getNavigationBarHeight(this) : 0;
        event.setLocation(event.getX(), event.getY() - adHeight - hiddenBarHeight);

        // input操作のタッチに関係しているクラスに飛ばすようにする
        boolean result = inputController.onTouchEvent(event);

        // マクロチェック
        if (inputController.isJustPressed()) {
            startMacro();
        }
        return result;
    }

    /**
     * The first onResume with a game starts emulation: started prevents doing it twice, and
     * isEmulationRunning skips it if a thread is already alive. A failed start shows an error
     * dialog and returns before unpausing or resuming ads.
     */
    @Override
    public void onResume() {
        super.onResume();
        SmartUtils.showAdsBoolean(this);

        glView.onResume();
        FileUtils.hideSystemUi(this);

        if (!started && !noGame) {
            started = true;
            if(!isEmulationRunning())
            {
                EmuRouter.loadSystemEnabled(this);

                // Startチェック
                if(!startEmulatorCore())
                {
                    showStartErrorDialog();
                    return;
                }
                startEmulationThread();
                showNotification();
            }
        }

        // 再開
        if (paused && !menuOpen) {
            paused = false;
            applyVolume();
        }

        // 広告の再開
        if (bannerAd != null) { bannerAd.resume(); }
        if (adView != null) { adView.c(); }
    }

    /**
     * Setting paused makes the loop pause audio on its next pass; the audio balance and, if an app
     * volume is set, the stream volume are restored while the game is in the background.
     */
    @Override
    public void onPause() {
        glView.onPause();
        paused = true;
        if (audioOutput != null) {
            audioOutput.setGain(100, 100);

            // アプリ音量判定
            String confVolume = prefs.getString("key_audio_volume", "-1");
            // "-1" is the value applyVolume treats as no app volume, so in that case the system
            // stream volume is left as it is.
            if (!confVolume.equals("-1")) {
                audioOutput.setStreamVolume(savedVolume);
            }
        }

        if (bannerAd != null) { bannerAd.pause(); }
        if (adView != null) { adView.b(); }
        super.onPause();
    }

    /**
     * The first Back press shows the toolbar for 10 seconds; a Back while it is showing opens the
     * menu. Returning false leaves the event unconsumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isActionBarShowing()) { showMenuDialog(); }
                showActionBarTemporarily();

                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Joystick axes are tried first; only events that handleJoystickMotion does not claim fall
     * through to the default handling.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return handleJoystickMotion(event) || super.onGenericMotionEvent(event);
    }

    /**
     * Canceled events are dropped and return false. Keyboard-source keys and Back take the normal
     * path; every other key goes through the user input mappings.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;

        if (!event.isCanceled()) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            InputDevice device = event.getDevice();

            if (event.getSource() == InputDevice.SOURCE_KEYBOARD || keyCode == KeyEvent.KEYCODE_BACK) {
                // source=257: softkeyboard
                result = super.dispatchKeyEvent(event);
            } else {
                // A key that no mapping claims gets the default handling and, 100 ms later, a
                // prompt offering controller settings; while started is false handleKeyInput
                // claims nothing, so keys arriving before emulation starts also reach this branch.
                if (!handleKeyInput(action, keyCode, device)) {
                    // 割り当てのないキーの場合は確認ダイアログを出し、デフォルトの挙動を呼び出す
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            showControllerSettingsPrompt();
                        }
                    }, 100);
                    result = super.dispatchKeyEvent(event);
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Dialogs are dismissed before the window goes away, and releaseResources does nothing if
     * finish already ran it. The rewind playback file for this ROM and the console temp directory
     * are then deleted, each in its own try so one failure does not skip the rest.
     */
    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }
        if (rewindDialog != null && rewindDialog.isShowing()) { rewindDialog.dismiss(); }
        if (menuDialog != null && menuDialog.isShowing()) { menuDialog.dismiss(); }
        if (bannerAd != null) { bannerAd.destroy(); }
        if (adView != null) { adView.d(); }
        if (statusOverlay != null) { statusOverlay.release(); }

        releaseResources();

        // プレイ終了時のPlayBackのゴミ削除
        try {
            gameSettings.deleteData(romFilePath, AppSettings.Key.KEY_PLAY_BACK_STATE_SAVE_DATA, 0);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            FileUtils.deleteRecursive(new File(platform.getTempDirectory()));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * 各アクティビティー(Save,Load,CheatManager等)から戻ってきた時の処理
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, or without data, are ignored, so no interstitial is shown
        // either.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            boolean showInterstitialAd = true;
            switch (requestCode) {
                case intentCodeSave:
                    // Save path: the slot's old data is deleted, a thumbnail is written, then the
                    // state itself is saved to the slot path given by getDataPath.
                    int slotNumber = (int) bundle.get("STATE_SELECTED_SLOT");
                    String media = new File(romFilePath).getName();

                    // ステートセーブ
                    gameSettings.deleteData(romFilePath, AppSettings.Key.KEY_STATE_SAVE_DATA, slotNumber);

                    // captureStateThumbnail returns the live frame, or the slot-0 thumbnail when
                    // the result arrives before an emulation thread exists.
                    gameSettings.saveThumbnail(media, captureStateThumbnail(), slotNumber);

                    // ステートデータ書き出し
                    String stateData = gameSettings.getDataPath(romFilePath, AppSettings.Key.KEY_STATE_SAVE_DATA, slotNumber);
                    // With force false, saveStateFile saves at once when the loop is paused or not
                    // running and otherwise asks the loop to save on its next frame; with no
                    // thread yet it copies the slot-0 state file.
                    saveStateFile(stateData, false);
                    Log.d(tag, "saved file name = " + stateData);

                    // トースト
                    String slotNumberToast = "Slot" + slotNumber;
                    String stateSavedToast = getString(R.string.state_saved);
                    showToast(slotNumberToast + " " + stateSavedToast, Toast.LENGTH_SHORT);
                    stateSaveRequesting = false;
                    break;

                case intentCodeLoad:
                    slotNumber = (int) bundle.get("STATE_SELECTED_SLOT");
                    String stateDataPath = gameSettings.getDataPath(romFilePath, AppSettings.Key.KEY_STATE_SAVE_DATA, slotNumber);

                    // A missing path or file ends the case quietly: no toast, no load and no
                    // interstitial.
                    if (stateDataPath == null) {
                        // データが未だない
                        showInterstitialAd = false;
                        break;

                    } else if (!(new File(stateDataPath).exists())) {
                        // 対象データがない
                        showInterstitialAd = false;
                        break;
                    }

                    // Only queued here; the loop applies it once a frame has run and the game is
                    // unpaused.
                    queueLoadState(stateDataPath);

                    // スロット読み込み
                    slotNumberToast = "Slot" + slotNumber;
                    String stateLoadToast = getString(R.string.state_loaded);
                    showToast(slotNumberToast + " " + stateLoadToast, Toast.LENGTH_SHORT);
                    stateSaveRequesting = false;
                    break;

                case intentCodeCheat:
                    applyCheats();
                    break;

                case intentCodeSwap:
                    // fileが得られない場合はindexを選択させる
                    String swapFilePath = (String) bundle.get("SWAP_FILE");
                    // The swap screen returns a file path or an index; selectDisk uses the path
                    // when one is present.
                    int swapIndex = bundle.getInt("SWAP_INDEX");
                    selectDisk(swapFilePath, swapIndex);
                    break;

                case intentCodeSettings:
                    // Reloads the mappings used by the key and joystick handlers; no interstitial
                    // follows a settings visit.
                    loadInputMappings();
                    showInterstitialAd = false;
                    break;

                default:
                    showInterstitialAd = false;
                    break;
            }

            // Save, a successful load, cheats and disk swap leave showInterstitialAd true; the
            // other cases cleared it above.
            if (gameSettings.getAdMode() != AdType.AdMode.NOT_NEED &&
                    showInterstitialAd == true) {
                if (gameSettings.getAdMode() == AdType.AdMode.WARNING &&
                        com.applovin.adview.c.b(this)) {
                    com.applovin.adview.c.a(this);
                } else if (interstitialAd != null) {
                    interstitialAd.show();
                }
            }
        }
    }

    /**
     * call from Media Swap Dialog
     **/
    private void selectDisk(String mediaPath, int setupDiskIndex) {
        // Nothing happens when neither a path nor a non-negative index came back. A path takes
        // precedence and becomes the new romFilePath, so state paths and later saves follow the
        // new disk; otherwise the index is queued with a null path.
        if (mediaPath != null || setupDiskIndex >= 0) {
            final String msg;

            if (mediaPath != null) {
                romFilePath = mediaPath;
                // Quick save, quick load and the exit autosave now target this disk's slot-0 file.
                stateSavePath = gameSettings.getDataPath(romFilePath, AppSettings.Key.KEY_STATE_SAVE_DATA, 0);
                queueDiskChange(romFilePath, -1);
                // Recorded so releaseResources can copy the launch memory cards to this disk's
                // card paths.
                diskPaths.add(romFilePath);
                msg = "Disk selected: " + mediaPath;

            } else {
                queueDiskChange(null, setupDiskIndex);
                // Index swap passes a null path. The toast counts from 1, so index 0 shows "DISK1".
                msg = "Disk selected: DISK" + (setupDiskIndex + 1);
            }
            showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * setup ActionBar
     */
    private void setupToolbar(){
        // Toolbar style comes from the layout preference: "auto_hide" gives a black background at
        // alpha 64 of 255 and starts hidden, while any other value makes it fully transparent and
        // leaves it showing.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            String layout_status = prefs.getString("list_layout_toolbar_key", "auto_hide");
            boolean isAutoHide = layout_status.equals("auto_hide");
            ColorDrawable cd = new ColorDrawable(Color.parseColor("#000000"));
            if (isAutoHide) {
                cd.setAlpha(64);
            } else {
                cd.setAlpha(0);
            }
            toolbar.setBackgroundDrawable(cd);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null){
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(false);

                // The info button runs quickLoad and the snapshot button runs quickSave, both on
                // the slot-0 state.
                findViewById(R.id.toolbar_item_info_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { quickLoad(); }
                });
                findViewById(R.id.toolbar_item_snap_shot_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { quickSave(); }
                });
                // 巻き戻し
                findViewById(R.id.toolbar_item_rewind_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { showRewindDialog(); }
                });
                // 早送り
                findViewById(R.id.toolbar_item_fast_button).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        //fast updating
                        if (fastForwardType == null || fastForwardType.equals("")) {
                            // A missing or empty type falls back to toggle, the same default
                            // initGame reads from preferences.
                            fastForwardType = "toggle";
                        }

                        boolean toggle = false;
                        // A press always toggles; a release toggles back only in hold mode. So
                        // with "hold" fast forward lasts while the finger is down, and with
                        // "toggle" each press flips it.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                toggle = true;
                                break;
                            case MotionEvent.ACTION_UP:
                                toggle = fastForwardType.equals("hold") ? true : false;
                                break;
                        }

                        if (toggle) {
                            // toggleFastForward returns the new speed, shown as text such as
                            // "x2.0" when turning on with the default setting and "x1.0" when
                            // turning off.
                            double speed = toggleFastForward();
                            ((TextView) v.findViewById(R.id.toolbar_item_fast_text_view)).setText("x" + String.valueOf(speed));
                        }
                        // Returning false leaves the touch unconsumed, so the button still gets
                        // its normal touch handling.
                        return false;
                    }
                });

                findViewById(R.id.toolbar_item_menu_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showMenuDialog();
                    }
                });
                // Hidden at start in auto-hide mode; showActionBarTemporarily reveals it later.
                if (isAutoHide) { actionBar.hide(); }
            }
        }
    }

    /**
     * Acts only when the bar is hidden, so repeated calls while it shows do not post more hide
     * tasks; the bar hides again 10 seconds after being shown, if still showing.
     */
    private void showActionBarTemporarily() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            if (!actionBar.isShowing()) {
                actionBar.show();

                handler.postDelayed(new Runnable() {
                    public void run() {
                        ActionBar actionBar = getSupportActionBar();
                        if(actionBar != null) {
                            if (actionBar.isShowing()) {
                                actionBar.hide();
                            }
                        }
                    }
                }, 10 * 1000);
            }
        }
    }

    private boolean isActionBarShowing(){
        boolean result = false;
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            result = actionBar.isShowing();
        }
        return result;
    }

    /**
     * Battery/SOC and Time overlay.
     */
    private void initStatusOverlay() {
        // Both overlays are created whatever the preferences say, with the flags deciding
        // visibility, and positioned from the stored regions for the current orientation;
        // onConfigurationChanged repeats the positioning after rotation.
        boolean isShowSOC = prefs.getBoolean("checkbox_show_screen_battery_soc", false);
        boolean isShowTime = prefs.getBoolean("checkbox_show_screen_time", false);
        TextView tvSoc = (TextView) findViewById(R.id.status_overlay_socs);
        TextView tvTime = (TextView) findViewById(R.id.status_overlay_time);
        statusOverlay = new StatusOverlay(this,
                tvSoc,
                isShowSOC,
                tvTime,
                isShowTime);

        ButtonRegion socRegion = gameSettings.getOverlayRegion(InputKey.SOC, getOrientationType());
        ButtonRegion timeRegion = gameSettings.getOverlayRegion(InputKey.TIME, getOrientationType());
        statusOverlay.setBatteryPosition(socRegion.x, socRegion.y, socRegion.width, socRegion.height);
        statusOverlay.setTimePosition(timeRegion.x, timeRegion.y, timeRegion.width, timeRegion.height);
    }

    /**
     * Anything other than landscape, including undefined or square configurations, counts as
     * portrait.
     */
    private Orientation getOrientationType() {
        Orientation orientationType;
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientationType = Orientation.LANDSCAPE;
                break;
            default:
                orientationType = Orientation.PORTRAIT;
                break;
        }
        return orientationType;
    }

    /**
     * Built lazily if needed; a dialog already showing is not shown again, so repeated Back or
     * menu keys do not reopen it.
     */
    private void showMenuDialog() {
        // Dialog生成
        if (menuDialog == null) {
            buildMenuDialog();
        }

        // Dialog表示
        if (!menuDialog.isShowing()) {
            menuDialog.show();
        }
    }

    /**
     * Appends items to the shared adapter and builds the dialog, so it must run only once per
     * activity or items would appear twice; showMenuDialog builds only when menuDialog is null.
     * Items depend on console and mode: PSX in BIOS mode gets no state items, cheats or disk swap.
     */
    private void buildMenuDialog(){
        SmartUtils.showAdsBoolean(this);

        menuItemAdapter.add(new MaterialSimpleListItem.Builder(this).id(menuIdAutoSave).content(R.string.dialog_menu_title_auto_save).icon(R.drawable.ic_menu_auto_save).backgroundColor(0).build());
        menuItemAdapter.add(new MaterialSimpleListItem.Builder(this).id(menuIdOptions).content(R.string.dialog_menu_title_options).icon(R.drawable.ic_menu_options).backgroundColor(0).build());
        menuItemAdapter.add(new MaterialSimpleListItem.Builder(this).id(menuIdScreenSize).content(R.string.dialog_menu_title_view).icon(R.drawable.ic_menu_screen_size).backgroundColor(0).build());
        menuItemAdapter.add(new MaterialSimpleListItem.Builder(this).id(menuIdSnapshot).content(R.string.dialog_menu_title_snapshot).icon(R.drawable.ic_menu_snapshot).backgroundColor(0).build());

        // PSXのBIOS起動以外の場合に表示
        if(!(platform.isConsole("PSX") && mode.equals("BIOS")) ) {
            // Load, save and cheat entries appear in every case except the PSX BIOS.
            menuItemAdapter.add(new MaterialSimpleListItem.Builder(this).id(menuIdLoad).content(R.string.dialog_menu_title_load).icon(R.drawable.ic_menu_load).backgroundColor(0).build());
            menuItemAdapter.add(new MaterialSimpleListItem.Builder(this).id(menuIdSave).content(R.string.dialog_menu_title_save).icon(com.clashOfSuper.heroesMarvelCap.R.drawable.ic_menu_save).backgroundColor(0).build());
            menuItemAdapter.add(new MaterialSimpleListItem.Builder(this).id(menuIdCheat).content(R.string.dialog_menu_title_cheat).icon(R.drawable.ic_menu_cheat).backgroundColor(0).build());
        }

        // PSXのBIOS起動以外の場合にのみ表示
        if (platform.isConsole("PSX") && !mode.equals("BIOS")) {
            // Disk swap is offered only for PSX games, not for the PSX BIOS.
            menuItemAdapter.add(new MaterialSimpleListItem.Builder(this).id(menuIdDiskSwap).content(R.string.dialog_menu_title_disk_swap).icon(R.drawable.ic_menu_disk_swap).backgroundColor(0).build());
        }

        // FDS起動の場合
        if(platform.isConsole("NES") && mode.equals("FDS")) {
            menuItemAdapter.add(new MaterialSimpleListItem.Builder(this).id(menuIdFdsSwitch).content(R.string.dialog_menu_title_fds_side_switch).icon(R.drawable.ic_menu_disk_swap).backgroundColor(0).build());
        }
        // Reset is always the last item.
        menuItemAdapter.add(new MaterialSimpleListItem.Builder(this).id(menuIdReset).content(R.string.dialog_menu_title_reset).icon(R.drawable.ic_menu_reset).backgroundColor(0).build());

        // build dialog
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.adapter(menuItemAdapter, null);
        menuDialog = builder.build();
        menuDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Dialog表示
                menuOpen = true;
                // Showing the menu pauses the game, and menuOpen keeps onResume from unpausing
                // while it is up.
                paused = true;
            }
        });
        menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The menu unpauses only when the shared dialog is not showing, so a dialog opened
                // from the menu keeps the game paused.
                if (SecondActivity.this.dialog == null || !SecondActivity.this.dialog.isShowing()) {
                    // 他のダイアログが表示されていない場合
                    menuOpen = false;
                    paused = false;
                }
            }
        });
    }

    /**
     * エラーメッセージの表示(Startチェック)
     */
    private void showStartErrorDialog() {
        // Sets noGame before finish so releaseResources skips the stop and autosave steps for a
        // game that never started; the dialog cannot be cancelled, so OK is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_start_error_title);
        builder.setMessage(R.string.dialog_start_error_message);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                noGame = true;
                finish();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * エラーメッセージの表示(Loadチェック)
     */
    private void showLoadErrorDialog() {
        // Shown from initGame when loadSystemEnabled fails; noGame is already true then, so finish
        // does no shutdown work.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(com.clashOfSuper.heroesMarvelCap.R.string.dialog_load_error_title);
        builder.setMessage(R.string.dialog_load_error_message);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * 外部コントローラー設定画面への確認ポップアップ
     */
    private void showControllerSettingsPrompt() {
        // Only one prompt at a time; an unassigned key pressed while the shared dialog shows gets
        // no new prompt.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_ext_controller_title);
        builder.setMessage(R.string.dialog_ext_controller_message);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(getApplicationContext(), ExtControllerSettingActivity.class);
                intent.putExtra("CALLED_PLAYING", true);
                // The settings request code makes onActivityResult reload the input mappings when
                // the screen returns.
                startActivityForResult(intent, intentCodeSettings);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Release resources.
     */
    private void releaseResources() {
        // Don't continue after finish.
        if (cleanupDone) {
            return;
        }
        // With a game, the order is fixed: stop the loop, release components, autosave while the
        // core still holds the state, copy PSX memory cards, pause audio, then finish the
        // handshake so the core is destroyed before audio and views are released.
        cleanupDone = true;
        cancelNotification(); // Exit notification

        // ゲームが起動していない場合
        if (noGame) {
            // No core thread ever ran, so only the pause flags are reset.
            paused = false;
            menuOpen = false;
            return;
        }

        // Returns once the loop has left its frame loop; the thread then waits on threadStopped,
        // which keeps the core alive for the autosave below.
        waitForStop();
        componentManager.release();

        // オートセーブとオートセーブの上書き
        if (!(mode.equals("BIOS"))) {
            if (saveOnExit) {
                // The thumbnail and the state go to slot 0, the slot that quick load and the
                // startup load read.
                Bitmap screenShot = captureStateThumbnail();
                String media = new File(romFilePath).getName();
                if (screenShot != null) {
                    // slot=0に入れる
                    gameSettings.saveThumbnail(media, screenShot, 0);
                    screenShot.recycle();
                }
                // オートセーブデータ書き出し
                saveStateFile(stateSavePath, true);
            }
        }

        // PSXのメモリーカード同期
        if (platform.isConsole("PSX") && !(mode.equals("BIOS"))) {
            // Example: started on disc A and swapped by path to disc B, A's slot 1 and slot 2 card
            // files are copied to B's card paths, so B's cards hold what the session wrote.
            String slot1 = getMemoryCardPath(launchRomPath, 1);
            String slot2 = getMemoryCardPath(launchRomPath, 2);
            for (int i = 0; i < diskPaths.size(); i++) {
                String diskSlot1 = getMemoryCardPath(diskPaths.get(i), 1);
                String diskSlot2 = getMemoryCardPath(diskPaths.get(i), 2);
                FileUtils.copyFile(slot1, diskSlot1);
                FileUtils.copyFile(slot2, diskSlot2);
                Log.d(tag, "MemoryCard copy from " + slot1 + " to " + diskSlot1);
                Log.d(tag, "MemoryCard copy from " + slot2 + " to " + diskSlot2);
            }
        }

        // AudioOutput停止
        if (audioOutput != null) { audioOutput.pause(); }
        // Clearing started stops the input handlers before the views they use are released.
        started = false;

        paused = false;
        menuOpen = false;

        // Wait for the thread to stop
        threadStopped = true;
        // Shutdown handshake with the emulation thread. Setting threadStopped to true lets the
        // loop's final wait end; the thread then calls EmuRouter.destroyCore and clears the flag.
        // Spinning until it reads false again means the core has shut down before audio and views
        // are released. The autosave above must therefore happen before this point, while the core
        // still holds the game state.
        while (threadStopped) {
            sleepQuietly(10);
        }

        // AudioOutput破棄
        if (audioOutput != null) { audioOutput.release(); }

        glView.destroy();
        inputController.releaseOverlays();
    }

    /**
     * Queue the state to load - inform the emulation thread to do the loading
     */
    public void queueLoadState(String filePath) {
        // A null path is ignored. The path is written before the volatile flag, so the loop, which
        // reads the flag first, sees the new path.
        if(filePath != null) {
            stateFilePath = filePath;
            loadRequested = true;
        }
    }

    /**
     * Apply the state to load - actually call the core state load method.
     * This should only ever be invoked from the core thread.
     */
    private void applyPendingLoadState() {
        // A missing file is skipped quietly; the log line is written either way.
        if (stateFilePath != null) {
            File statePath = new File(stateFilePath);
            if (statePath.exists()) { EmuRouter.loadState(stateFilePath); }
            Log.d(tag, "loadState = " + stateFilePath);
        }
    }

    /**
     * Chooses how to save: with no emulation thread, a pending save request copies the slot-0
     * state file to filePath; with a thread that is dead or paused, or with force, the core saves
     * on the calling thread; otherwise the loop is asked to save on its next frame. A null path
     * does nothing.
     */
    public void saveStateFile(String filePath, boolean force) {
        if (filePath == null) {
            return;
        }

        stateFilePath = filePath;
        if (emulationThread == null) {
            // Save before emulation begins
            if (stateSaveRequesting) {
                // No frame has run in this activity yet, so the slot-0 autosave file is copied to
                // the chosen slot.
                String stateDataPath = gameSettings.getDataPath(romFilePath, AppSettings.Key.KEY_STATE_SAVE_DATA, 0);
                FileUtils.copyFile(stateDataPath, filePath);
            }
        } else {
            // force is used by the exit autosave, where the loop has already left its frame loop
            // and would never serve a request.
            if (!emulationThread.isAlive() || paused || force) {
                EmuRouter.saveState(stateFilePath);
            } else {
                saveRequested = true;
            }
            Log.d(tag, "saveState = " + stateFilePath);
        }
    }

    /**
     * 現在、エミュレーションが行われているかの確認
     */
    public boolean isEmulationRunning() {
        // Needs both a thread and a videoLoop; with either null it reports false without asking
        // the thread.
        return emulationThread != null && videoLoop != null ? emulationThread.isAlive() : false;
    }

    /**
     * Main emulation loop executed for regular rom emulation
     */
    private void runEmulationLoop() {
        // Each pass waits for the next frame slot, then applies a rewind slot, runs one unpaused
        // frame, or sleeps while paused. It ends when stopRequested is set or the thread field is
        // null, then waits for threadStopped before destroying the core.
        short[] soundBuffer = null;
        while (true) {
            videoLoop.waitForFrame();
            if (emulationThread != null && !stopRequested) {
                // The rewind slot is checked before the pause, so seeking in the rewind dialog
                // shows frames while the game is paused.
                if (pendingSlot >= 0) {
                    EmuRouter.loadPlayBackState(pendingSlot);
                    EmuRouter.runFrame(glView.getTexBuf(), soundBuffer);
                    glView.requestRender();
                    pendingSlot = -1;
                }
                else if (!paused) {
                    // Check for reset
                    if (resetRequested) {
                        // Pending requests run in this order before input and the frame: reset,
                        // disk change, save, then load, so a pending save stores the state from
                        // before a pending load.
                        EmuRouter.resetCore();
                        resetRequested = false;
                    }

                    // Check for disk change
                    if (diskChangePending) {
                        EmuRouter.changeDisk(pendingDiskPath, pendingDiskIndex);
                        diskChangePending = false;
                    }

                    // Check for save
                    if (saveRequested) {
                        EmuRouter.saveState(stateFilePath);
                        saveRequested = false;
                    }

                    // Ignore the loadstate until a frame has run
                    if (loadRequested && stateReady) {
                        applyPendingLoadState();
                        loadRequested = false;
                    }

                    // Audio resumes on the first unpaused frame after a pause.
                    if(audioOutput.isPaused())
                        audioOutput.resume();

                    // Both player slots are sent every frame, whether or not a second controller
                    // is mapped.
                    for(int i = 0; i < 2; i++)
                        inputController.sendInput(i);

                    // Allocated once, with room for five frames of samples: a buffer size of 800
                    // gives 4000 shorts, while each write passes one frame's count.
                    if(soundBuffer == null)
                        soundBuffer = new short[EmuRouter.getSoundBufferSize() * 5];

                    EmuRouter.runFrame(glView.getTexBuf(), soundBuffer);

                    // The frame always runs; videoLoop decides separately whether this frame is
                    // drawn and whether its samples are written.
                    if(videoLoop.shouldRender())
                        glView.requestRender();

                    if(videoLoop.shouldPlayAudio()) {
                        int frameSamples = EmuRouter.getSoundBufferSize();
                        audioOutput.write(soundBuffer, frameSamples);
                    }
                    videoLoop.endFrame();
                    // From here on, queued loads become eligible.
                    stateReady = true;
                }
                else {
                    // Audio is paused once on entering the pause, not on every sleep.
                    if(!audioOutput.isPaused())
                        audioOutput.pause();

                    // if paused, sleep instead of spinning
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } else {
                // Clearing stopRequested tells waitForStop that the loop has left its frame loop.
                stopRequested = false;
                break;
            }
        }

        stateReady = false;
        stopRequested = false;
        // emulation ended, wait for final signal to clean up and then exit core
        while (threadStopped != true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }

        // The core is destroyed on this thread, then threadStopped is cleared to release the UI
        // thread spinning in releaseResources.
        EmuRouter.destroyCore();
        threadStopped = false;
        stateReady = false;
    }

    /**
     * Main emulation loop executed when launching with no ROM, to use the BIOS.
     */
    private void runBiosLoop()
    {
        // Same pacing and shutdown handshake as runEmulationLoop, but with no reset, disk change,
        // state save, load or rewind handling, and input is sent after the frame instead of before
        // it.
        short[] soundBuffer = null;
        int frameSamples;

        // The BIOS is started once, before the first frame runs.
        EmuRouter.startBios();

        // Thread message loop
        while (true) {
            videoLoop.waitForFrame();
            if (emulationThread == null || stopRequested) {
                stopRequested = false;
                break;
            }

            if (paused) {
                if(!audioOutput.isPaused())
                    audioOutput.pause();

                // if paused, sleep instead of spinning
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            else
            {
                if(audioOutput.isPaused())
                    audioOutput.resume();

                if(soundBuffer == null)
                    soundBuffer = new short[EmuRouter.getSoundBufferSize() * 5];

                EmuRouter.runFrame(glView.getTexBuf(), soundBuffer);

                if(videoLoop.shouldRender())
                    glView.requestRender();

                for(int i = 0; i < 2; i++)
                    inputController.sendInput(i);

                if(videoLoop.shouldPlayAudio()) {
                    frameSamples = EmuRouter.getSoundBufferSize();
                    audioOutput.write(soundBuffer, frameSamples);
                }
                videoLoop.endFrame();
            }
        }

        stopRequested = false;
        // emulation ended, wait for final signal to clean up and then exit core
        while (threadStopped != true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }

        EmuRouter.destroyCore();
        threadStopped = false;
    }

    /**
     * Queue a disk change. This will happen on the core thread.
     */
    private void queueDiskChange(String diskPath, int diskIndex) {
        // Callers pass either a path with index -1 or a null path with an index; the loop hands
        // both to changeDisk on its next unpaused frame and clears the flag.
        diskChangePending = true;
        pendingDiskPath = diskPath;
        pendingDiskIndex = diskIndex;
    }

    /**
     * load our input maps set by user
     */
    private void loadInputMappings() {
        // Replaces the whole list; handleKeyInput also calls it when the list is still null.
        InputMapLoader loader = new InputMapLoader(this);
        inputMappings = loader.load();
    }

    /**
     * Handle KEYDOWN and KEYUP events (input)
     */
    private boolean handleKeyInput(int aActionCode, int aKeyCode, InputDevice aDevice) {
        // Returns true when the key is consumed. On key down the menu actions are checked before
        // emulator buttons, and within one mapping the first matching entry wins. Every matching
        // mapping is checked, so one key can press buttons for more than one player.
        boolean result = false;

        // Ignore keypresses until ready
        if (started) {
            String aDeviceDescriptor = "";
            // getDescriptor needs API 16; before that, or with no device, aDeviceDescriptor keeps
            // its initial value.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (aDevice != null) {
                    aDeviceDescriptor = aDevice.getDescriptor();
                    if (aDeviceDescriptor == null) { aDeviceDescriptor = ""; }
                }
            }

            // Mappings are loaded on demand if none are loaded yet.
            if (inputMappings == null) { loadInputMappings(); }

            // Check all inputs...
            int inputMatches = 0;
            int deviceMatches = 0;
            InputMapping inputMapping;
            for (int i = 0; i < inputMappings.size(); i++) {
                inputMapping = inputMappings.get(i);
                if(!inputMapping.isEnabled()) continue;

                // Only enabled mappings whose device descriptor matches are checked. Any such
                // mapping sets deviceMatches, so a key from a mapped device is always consumed,
                // even when unassigned.
                if (inputMapping.getDescriptor().equals(aDeviceDescriptor)) {
                    if (aActionCode == KeyEvent.ACTION_DOWN) {
                        // Keydown events
                        if (aKeyCode == inputMapping.getKeyCode(23)) {
                            // menu:Options
                            showMenuDialog();
                            inputMatches++;
                        } else if (aKeyCode == inputMapping.getKeyCode(22)) {
                            // menu:Snap Shot
                            takeSnapshot();
                            inputMatches++;
                        } else if (aKeyCode == inputMapping.getKeyCode(18)) {
                            // menu:Save
                            quickSave();
                            inputMatches++;
                        } else if (aKeyCode == inputMapping.getKeyCode(19)) {
                            // menu:Load
                            quickLoad();
                            inputMatches++;
                        } else if (aKeyCode == inputMapping.getKeyCode(21)) {
                            // fastKeyAction filters key repeat: repeated ACTION_DOWN events toggle
                            // once. It starts at -1, so the first press always toggles.
                            if (fastKeyAction != aActionCode) { toggleFastForward(); }
                            fastKeyAction = aActionCode;
                            inputMatches++;
                        } else if (aKeyCode == inputMapping.getKeyCode(20)) {
                            // menu:Rewind
                            showRewindDialog();
                            inputMatches++;
                        } else if (aKeyCode == inputMapping.getKeyCode(39)) {
                            // key: Macro
                            startMacro();
                            inputMatches++;
                        } else {
                            // normal(emulator)
                            final int buttonBit = getButtonBit(aKeyCode, inputMapping);
                            // getButtonBit returns 0 when the key has no button in this mapping,
                            // so such a key presses nothing.
                            if (buttonBit != 0) {
                                final int intPlayer = inputMapping.getPlayer();
                                inputController.pressKeys(intPlayer, buttonBit);
                                inputMatches++;
                            }
                        }
                    } else if (aActionCode == KeyEvent.ACTION_UP) {
                        // Keyup events
                        if (aKeyCode == inputMapping.getKeyCode(21)) {
                            // In toggle mode the release only records the action, so the next
                            // press toggles again.
                            if (fastForwardType != null && fastForwardType.equals("hold")) {
                                // 離されたと判断
                                toggleFastForward();
                            }
                            fastKeyAction = aActionCode;
                            inputMatches++;
                        } else {
                            final int buttonBit = getButtonBit(aKeyCode, inputMapping);
                            if (buttonBit != 0) {
                                final int intPlayer = inputMapping.getPlayer();
                                inputController.releaseKeys(intPlayer, buttonBit);
                                inputMatches++;
                            }
                        }
                    }

                    // back and center keys of a mapped device are consumed even when unassigned
                    if (inputMatches == 0 && (aKeyCode == KeyEvent.KEYCODE_BACK || aKeyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                        inputMatches++;
                        deviceMatches = 1;
                    } else {
                        deviceMatches = 1;
                    }
                }
            }

            if (inputMatches > 0 || deviceMatches != 0) {
                result = true;
            }
        }

        return result;
    }

    /***
     * called when AxisEvent come out.
     **/
    private boolean handleJoystickMotion(MotionEvent event) {
        // Builds one set of flags from all axes of the event, runs each mapped menu action whose
        // code shares a low bit with it, and hands a button mask to setHoldKeys for each matching
        // mapping's player. Returns true when any axis passes its threshold or an analog stick
        // update reports true.
        Log.i("tag-------------", "on touching");
        boolean result = false;

        if (started) {
            if (event != null) {
                int aIntKeyCode = 0;
                final float x = event.getAxisValue(MotionEvent.AXIS_X);
                final float y = event.getAxisValue(MotionEvent.AXIS_Y);
                final float analogRightJoyX = event.getAxisValue(MotionEvent.AXIS_Z);
                final float analogRightJoyY = event.getAxisValue(MotionEvent.AXIS_RZ);
                final float analogL2 = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
                final float analogR2 = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
                final float analogBrake = event.getAxisValue(MotionEvent.AXIS_BRAKE);
                final float analogGas = event.getAxisValue(MotionEvent.AXIS_GAS);
                InputDevice aDevice = event.getDevice();

                // x座標の判定
                if(x > 0.5){
                    // Each stick direction beyond ±0.5 sets its own flag; for example x 0.8 and y
                    // -0.7 give 0x80000001 | 0x80000008 = 0x80000009.
                    aIntKeyCode = 0x80000001;
                }else if(x < -0.5){
                    aIntKeyCode = 0x80000002;
                }

                // y座標の判定
                if(y > 0.5){
                    aIntKeyCode = aIntKeyCode | 0x80000004;
                }else if(y < -0.5){
                    aIntKeyCode = aIntKeyCode | 0x80000008;
                }

                // Rx座標の判定、RAxis
                if(analogRightJoyX > 0.5){
                    aIntKeyCode = aIntKeyCode | 0x80000010;
                }else if(analogRightJoyX < -0.5){
                    aIntKeyCode = aIntKeyCode | 0x80000020;
                }

                // Ry座標の判定,RAxis
                if(analogRightJoyY > 0.5){
                    aIntKeyCode = aIntKeyCode | 0x80000040;
                }else if(analogRightJoyY < -0.5){
                    aIntKeyCode = aIntKeyCode | 0x80000080;
                }

                // Triggers, brake and gas count at any non-zero value, with no threshold.
                if (analogL2 != 0) {
                    // L_TRIGGER
                    aIntKeyCode = aIntKeyCode | 0x80000100;
                }
                if (analogR2 != 0) {
                    // R_TRIGGER
                    aIntKeyCode = aIntKeyCode | 0x80000200;
                }
                if (analogBrake != 0) {
                    aIntKeyCode = aIntKeyCode | 0x80000400;
                }
                if (analogGas != 0) {
                    aIntKeyCode = aIntKeyCode | 0x80000800;
                }

                // True once any flag is set, even if no mapping uses it.
                result = aIntKeyCode != 0 ? true : result;

                // input mappingsを取得
                String aDeviceDescriptor = "";
                // aDeviceが使えるまでのバージョンのチェック
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    if (aDevice != null) {
                        aDeviceDescriptor = aDevice.getDescriptor();
                        if (aDeviceDescriptor == null) { aDeviceDescriptor = ""; }
                    }
                }

                InputMapping inputMapping;
                for (int i = 0; i < inputMappings.size(); i++) {
                    inputMapping = inputMappings.get(i);
                    if(!inputMapping.isEnabled()) continue;

                    if(inputMapping.getDescriptor().equals(aDeviceDescriptor)) {
                        // A mapping code matches when its low 12 bits share a bit with the flags:
                        // with 0x80000009, a code of 0x80000008 matches since 0x008 & 0x009 is
                        // non-zero. The checks are independent, so several actions can fire from
                        // one event, and they fire again on every motion event while the axis
                        // stays past its threshold.
                        if (inputMapping.isAssigned(23) && (inputMapping.getKeyCode(23) & 0xfff & aIntKeyCode) > 0) {
                            // menu:Options
                            showMenuDialog();
                        }
                        if (inputMapping.isAssigned(22) && (inputMapping.getKeyCode(22) & 0xfff & aIntKeyCode) > 0) {
                            // menu:Snap Shot
                            takeSnapshot();
                        }
                        if (inputMapping.isAssigned(18) && (inputMapping.getKeyCode(18) & 0xfff & aIntKeyCode) > 0) {
                            // menu:Save
                            quickSave();
                        }
                        if (inputMapping.isAssigned(19) && (inputMapping.getKeyCode(19) & 0xfff & aIntKeyCode) > 0) {
                            // メニュー:Load
                            quickLoad();
                        }
                        if (inputMapping.isAssigned(21) && (inputMapping.getKeyCode(21) & 0xfff & aIntKeyCode) > 0) {
                            // メニュー:FastForward
                            toggleFastForward();
                        }
                        if (inputMapping.isAssigned(20) && (inputMapping.getKeyCode(20) & 0xfff & aIntKeyCode) > 0) {
                            // メニュー:Rewind
                            showRewindDialog();
                        }
                        if (inputMapping.isAssigned(39) && (inputMapping.getKeyCode(39) & 0xfff & aIntKeyCode) > 0) {
                            // キー:Macro
                            startMacro();
                        }
                        final int aIntPlayer = inputMapping.getPlayer();

                        // Built fresh for each event, so returning a stick to centre sends a mask
                        // of 0.
                        int aIntButtonBit = 0;
                        if (inputMapping.isAssigned(5) && (inputMapping.getKeyCode(5) & 0xfff & aIntKeyCode) > 0) {
                            aIntButtonBit = 1 << 5;
                        }
                        if (inputMapping.isAssigned(4) && (inputMapping.getKeyCode(4) & 0xfff & aIntKeyCode) > 0) {
                            aIntButtonBit = aIntButtonBit | (1 << 4);
                        }
                        if (inputMapping.isAssigned(6) && (inputMapping.getKeyCode(6) & 0xfff & aIntKeyCode) > 0) {
                            aIntButtonBit = aIntButtonBit | (1 << 6);
                        }
                        if (inputMapping.isAssigned(7) && (inputMapping.getKeyCode(7) & 0xfff & aIntKeyCode) > 0) {
                            aIntButtonBit = aIntButtonBit | (1 << 7);
                        }
                        if (inputMapping.isAssigned(0) && (inputMapping.getKeyCode(0) & 0xfff & aIntKeyCode) > 0) {
                            aIntButtonBit = aIntButtonBit | (1 << 0);
                        }
                        if (inputMapping.isAssigned(1) && (inputMapping.getKeyCode(1) & 0xfff & aIntKeyCode) > 0) {
                            aIntButtonBit = aIntButtonBit | (1 << 1);
                        }
                        if (inputMapping.isAssigned(2) && (inputMapping.getKeyCode(2) & 0xfff & aIntKeyCode) > 0) {
                            aIntButtonBit = aIntButtonBit | (1 << 2);
                        }

                        // Select, shoulder, XY and extra buttons count only on consoles whose
                        // settings report them, matching getButtonBit.
                        if (platform.hasSelectButton() && inputMapping.isAssigned(3) && (inputMapping.getKeyCode(3) & 0xfff & aIntKeyCode) > 0) {
                            aIntButtonBit = aIntButtonBit | (1 << 3);
                        }

                        if (platform.isConsole("WSC")) {
                            if (inputMapping.isAssigned(8) && (inputMapping.getKeyCode(8) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 8);
                            }
                            if (inputMapping.isAssigned(9) && (inputMapping.getKeyCode(9) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 9);
                            }
                            if (inputMapping.isAssigned(10) && (inputMapping.getKeyCode(10) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 10);
                            }
                            if (inputMapping.isAssigned(11) && (inputMapping.getKeyCode(11) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 11);
                            }

                        }else if (platform.isConsole("NES")) {
                            // Entry 31 sets bit 31, which makes the int negative
                            // (Integer.MIN_VALUE); it is still a single non-zero bit in the mask.
                            if (inputMapping.isAssigned(31) && (inputMapping.getKeyCode(31) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 31);
                            }

                        } else if (platform.isConsole("PSX")) {
                            // PSX entries 29, 30, 26 and 27 set bits 20, 21, 18 and 19, the same
                            // as getButtonBit.
                            if (inputMapping.isAssigned(29) && (inputMapping.getKeyCode(29) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 20);
                            }
                            if (inputMapping.isAssigned(30) && (inputMapping.getKeyCode(30) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 21);
                            }

                            if (inputMapping.isAssigned(26) && (inputMapping.getKeyCode(26) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 18);
                            }
                            if (inputMapping.isAssigned(27) && (inputMapping.getKeyCode(27) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 19);
                            }

                            // analog sticks: low nibble = left stick, next nibble = right stick
                            for (int entry : new int[] { 32, 33 }) {
                                // Each stick entry overwrites result with the return of
                                // setAnalogAxes, so the last call decides it, replacing the value
                                // set from the flags.
                                if(inputMapping.isAssigned(entry)) {
                                    if((inputMapping.getKeyCode(entry) & 0xf) > 0) {
                                        result = inputController.setAnalogAxes(aIntPlayer, entry, x, y);
                                    }
                                    else if((inputMapping.getKeyCode(entry) & 0xf0) > 0) {
                                        result = inputController.setAnalogAxes(aIntPlayer, entry, analogRightJoyX, analogRightJoyY);
                                    }
                                }
                            }
                        } else if (platform.isConsole("N64")) {
                            // N64 entries 34 to 37 use bits 8 to 11 and entry 38 uses bit 18; only
                            // entry 32 carries stick data.
                            if (inputMapping.isAssigned(34) && (inputMapping.getKeyCode(34) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 8);
                            }
                            if (inputMapping.isAssigned(35) && (inputMapping.getKeyCode(35) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 9);
                            }
                            if (inputMapping.isAssigned(36) && (inputMapping.getKeyCode(36) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 10);
                            }
                            if (inputMapping.isAssigned(37) && (inputMapping.getKeyCode(37) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 11);
                            }
                            if (inputMapping.isAssigned(38) && (inputMapping.getKeyCode(38) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 18);
                            }

                            if(inputMapping.isAssigned(32)) {
                                if((inputMapping.getKeyCode(32) & 0xf) > 0) {
                                    result = inputController.setAnalogAxes(aIntPlayer, 32, x, y);
                                }
                                else if((inputMapping.getKeyCode(32) & 0xf0) > 0) {
                                    result = inputController.setAnalogAxes(aIntPlayer, 32, analogRightJoyX, analogRightJoyY);
                                }
                            }
                        }

                        if (platform.hasLRButtons()) {
                            if (inputMapping.isAssigned(14) && (inputMapping.getKeyCode(14) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 14);
                            }

                            if (inputMapping.isAssigned(15) && (inputMapping.getKeyCode(15) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 15);
                            }
                        }

                        if (platform.hasXYButtons()) {
                            if (inputMapping.isAssigned(12) && (inputMapping.getKeyCode(12) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 12);
                            }

                            if (inputMapping.isAssigned(13) && (inputMapping.getKeyCode(13) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 13);
                            }
                        }

                        if (platform.hasExtraButtons()) {
                            if (inputMapping.isAssigned(24) && (inputMapping.getKeyCode(24) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 16);
                            }
                            if (inputMapping.isAssigned(25) && (inputMapping.getKeyCode(25) & 0xfff & aIntKeyCode) > 0) {
                                aIntButtonBit = aIntButtonBit | (1 << 17);
                            }

                        }


                        // Called once per matching mapping, even when the mask is 0.
                        inputController.setHoldKeys(aIntPlayer, aIntButtonBit);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Called in onCreate after inputController exists; it also selects player index 0, which the
     * options dialog can change later.
     */
    private void disableInput() {
        started = false;
        inputController.setPlayerIndex(0);
    }

    /**
     * Builds and starts audio output. Must run before the emulation thread starts, since both
     * loops use audioOutput without a null check. Mute, balance and app volume are applied before
     * start.
     */
    public void initAudio(){
        // 通常音声
        AudioOutput.Delay audioDelay;
        // "0" selects low and "2" high delay; "1" and any other number select normal.
        switch (Integer.parseInt(prefs.getString("list_audio_delay_key", "1"))) {
            case 0:
                audioDelay = AudioOutput.Delay.LOW;
                break;
            default:
            case 1:
                audioDelay = AudioOutput.Delay.NORMAL;
                break;
            case 2:
                audioDelay = AudioOutput.Delay.HIGH;
                break;
        }

        // 音声出力
        boolean mute = prefs.getBoolean("checkbox_audio_active_key", true) ? false : true;
        // 左右バランス
        int audioGainLeft = prefs.getInt("key_audio_gain_left", 100);
        int audioGainRight = prefs.getInt("key_audio_gain_right", 100);


        audioOutput = new AudioOutput((AudioManager) this.getSystemService(AUDIO_SERVICE), audioDelay);
        audioOutput.init();

        // set audio mute
        audioOutput.setMute(mute);

        // set audio balance
        audioOutput.setGain(audioGainLeft, audioGainRight);

        // set app volume based on game settings
        applyVolume();
        audioOutput.start();
    }

    /**
     * Apply volume set in game settings
     */
    public void applyVolume() {
        // Only the four listed percentages change the volume, for example "75" sets 0.75; "-1" or
        // any other value leaves the current volume of audio output as it is.
        if (prefs != null && audioOutput != null) {
            float confVolumeFloat;
            final String confVolume = prefs.getString("key_audio_volume", "-1");
            switch (confVolume) {
                case "100":
                    confVolumeFloat = 1.0f;
                    break;
                case "75":
                    confVolumeFloat = 0.75f;
                    break;
                case "50":
                    confVolumeFloat = 0.5f;
                    break;
                case "25":
                    confVolumeFloat = 0.25f;
                    break;

                case "-1":
                default:
                    confVolumeFloat = -1f;
                    break;
            }

            if (confVolumeFloat > 0) {
                audioOutput.setVolume(confVolumeFloat);
            }
        }
    }

    /**
     * 設定
     */
    private void setupDisplayMetrics(){
        // AndroidのDPIの取得
        Display display = getWindowManager().getDefaultDisplay();
        // Density sets the size of on-screen buttons: a density of 2.0 with a button scale of
        // "1.5" gives 3.0 for EmuInputController, and a density of 0 or below is first treated as
        // 1. glView is created here with the controller, so both exist only after this call.
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        if (metrics.density < 0 || metrics.density == 0) {
            metrics.density = 1;
        }

        float buttonSizeScale = getButtonSizeScale();
        metrics.density *= buttonSizeScale;
        inputController = new EmuInputController(this, metrics.density);
        glView = new EmuView(this, videoContainer, inputController);
    }

    /**
     * The preference key depends on orientation, with the console suffix added by
     * appendConsoleSuffix; a missing value gives scale 1.
     */
    private float getButtonSizeScale() {
        String keyId;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            keyId = "key_list_settings_layout_button_size_" + "portrait";
        } else {
            keyId = "key_list_settings_layout_button_size_" + "landscape";
        }
        keyId = platform.appendConsoleSuffix(keyId);

        return Float.valueOf(prefs.getString(keyId, "1"));
    }

    // キーコードと割り当てを照らし合わせ、c++のフラグに対応するint変数としてreturn
    private int getButtonBit(int keycode, InputMapping mapping){
        // Maps a key code to the bit the core expects for this mapping, or 0 if none. Checks run
        // in a fixed order and the first match wins, so a key assigned to two entries yields only
        // the earlier one; console-specific entries count only on their console.
        if(keycode == mapping.getKeyCode(5)) {
            return 1 << 5;
        } else if (keycode == mapping.getKeyCode(4)) {
            return 1 << 4;
        } else if(keycode == mapping.getKeyCode(6)) {
            return 1 << 6;
        } else if(keycode == mapping.getKeyCode(7)) {
            return 1 << 7;
        } else if(keycode == mapping.getKeyCode(0)) {
            return 1;
        } else if(keycode == mapping.getKeyCode(1)) {
            return 1 << 1;
        } else if(keycode == mapping.getKeyCode(2)) {
            return 1 << 2;
        } else if(platform.hasSelectButton() && keycode == mapping.getKeyCode(3)) {
            return 1 << 3;
        }

        if (platform.hasLRButtons()) {
            if(keycode == mapping.getKeyCode(14)) {
                return 1 << 14;
            } else if(keycode == mapping.getKeyCode(15)) {
                return 1 << 15;
            }
        }
        if (platform.hasXYButtons()) {
            if(keycode == mapping.getKeyCode(12)) {
                return 1<<12;
            } else if(keycode == mapping.getKeyCode(13)) {
                return 1<<13;
            }
        }
        if (platform.hasExtraButtons()) {
            if(keycode == mapping.getKeyCode(24)) {
                // Entries 24 and 25 map to bits 16 and 17, not to their own indices: entry 24
                // returns 65536.
                return 1<<16;
            } else if(keycode == mapping.getKeyCode(25)) {
                return 1<<17;
            }
        }

        if (platform.isConsole("PSX")) {
            if(keycode == mapping.getKeyCode(29)) {
                return 1 << 20;
            } else if(keycode == mapping.getKeyCode(30)) {
                return 1 << 21;
            } else if(keycode == mapping.getKeyCode(26)) {
                return 1 << 18;
            } else if(keycode == mapping.getKeyCode(27)) {
                return 1 << 19;
            }

        }else if (platform.isConsole("NES")) {
            if (keycode == mapping.getKeyCode(31)) {
                // 1 << 31 is Integer.MIN_VALUE, negative but non-zero, so the callers' buttonBit
                // != 0 checks still treat it as a match.
                return 1 << 31;
            }

        } else if (platform.isConsole("WSC")) {
            if(keycode == mapping.getKeyCode(8)) {
                return 1<<8;
            } else if(keycode == mapping.getKeyCode(9)) {
                return 1<<9;
            } else if(keycode == mapping.getKeyCode(10)) {
                return 1<<10;
            } else if(keycode == mapping.getKeyCode(11)) {
                return 1 << 11;
            }
        } else if (platform.isConsole("N64")) {
            if (keycode == mapping.getKeyCode(34)) {
                return 1 << 8;
            } else if (keycode == mapping.getKeyCode(35)) {
                return 1 << 9;
            } else if (keycode == mapping.getKeyCode(36)) {
                return 1 << 10;
            } else if (keycode == mapping.getKeyCode(37)) {
                return 1 << 11;
            } else if (keycode == mapping.getKeyCode(38)) {
                return 1 << 18;
            }
        }

        return 0;
    }

    ///////以下スナップショット実装///////

    /**
     * Create a bitmap from the video buffer
     *
     * @return Bitmap
     */
    private Bitmap captureFrame() {
        // Copies the top-left region, of the size the core reports, out of glView's bitmap into a
        // new RGB_565 bitmap; returns null when the source bitmap is missing, a dimension is 0, or
        // memory runs out. The caller recycles the result.
        Bitmap bitmap = null;
        Bitmap videoBitmap = glView.getBitmap();
        if (videoBitmap != null) {
            int width = EmuRouter.getWidth();
            int height = EmuRouter.getHeight();

            // Check coord
            if (width > 0 && height > 0) {
                Rect sourceRect = new Rect(0, 0, width, height);
                try {
                    bitmap = Bitmap.createBitmap(sourceRect.width(), sourceRect.height(), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(videoBitmap, sourceRect, sourceRect, null);

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    bitmap = null;
                }

            }
        }

        return bitmap;
    }

    /**
     * 解像度を変更する処理
     **/
    private Bitmap scaleSnapshot(Bitmap src) {
        // The snapshot size preference sets an integer factor, defaulting to 2: a 256×224 frame
        // with "originalx3" becomes 768×672. Bitmap filtering is on, so enlarged pixels are
        // smoothed. Returns null for a null or empty source or on out of memory.
        Bitmap dst = null;
        // Check Bitmap
        if (src != null) {
            int width = src.getWidth();
            int height = src.getHeight();

            // Check coord
            if (width > 0 && height > 0) {
                Rect sourceRect = new Rect(0, 0, width, height);

                String sizeSetting = prefs.getString("key_list_other_snap_shot_size", "originalx2");
                int aIntScale;
                switch (sizeSetting) {
                    default:
                    case "originalx2":
                        aIntScale = 2;
                        break;
                    case "originalx1":
                        aIntScale = 1;
                        break;
                    case "originalx3":
                        aIntScale = 3;
                        break;
                    case "originalx4":
                        aIntScale = 4;
                        break;
                }

                Rect destRect = new Rect(0, 0, width * aIntScale, height * aIntScale);

                try {
                    Paint paint = new Paint();
                    paint.setFilterBitmap(true);
                    dst = Bitmap.createBitmap(destRect.width(), destRect.height(), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(dst);
                    canvas.drawBitmap(src, sourceRect, destRect, paint);

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    dst = null;
                }
            }
        }

        return dst;
    }

    /**
     * Thumbnail for a state save: the current frame, or the saved image before emulation has started.
     */
    private Bitmap captureStateThumbnail() {
        // Two sources: the live frame while emulation runs or when no save screen is pending, and
        // otherwise the slot-0 thumbnail file, which covers a save result arriving in a recreated
        // activity before its thread starts. Returns null on failure.
        Bitmap captureBitmap = null;
        FileInputStream in = null;

        if (emulationThread != null || !stateSaveRequesting) {
            // create new Bitmap from the current frame
            Bitmap videoBitmap = glView.getBitmap();
            if (videoBitmap != null) {
                int width = EmuRouter.getWidth();
                int height = EmuRouter.getHeight();

                // Check coord
                if (width > 0 && height > 0) {
                    Rect sourceRect = new Rect(0, 0, width, height);
                    try {
                        // Take snapshot
                        captureBitmap = Bitmap.createBitmap(sourceRect.width(),sourceRect.height(), Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(captureBitmap);
                        canvas.drawBitmap(videoBitmap, sourceRect, sourceRect, null);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Saved bitmap
            String media = new File(romFilePath).getName();
            // saveしたデータのpathを取得
            String path = gameSettings.getThumbnailPath(media, 0);
            File stateImg = path != null ? new File(path) : null;
            if (stateImg != null) {
                try {
                    in = new FileInputStream(stateImg);
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    // RGB_565 matches the live-frame path and uses two bytes per pixel instead of
                    // the four of ARGB_8888.
                    option.inPreferredConfig = Bitmap.Config.RGB_565;
                    captureBitmap = BitmapFactory.decodeStream(in, null, option);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    captureBitmap = null;
                }
            }
        }

        // Return
        return captureBitmap;
    }

    /**
     * loadSystemEnabled decides whether a game can run; on failure the load error dialog finishes
     * the activity. Otherwise runtime state is reset and the core is created, while options and
     * the ROM follow later in startEmulatorCore.
     */
    private void initGame(){
        // LoadROM
        noGame = !EmuRouter.loadSystemEnabled(this);

        if (noGame) {
            // Error
            showLoadErrorDialog();
        } else {
            // Set default runtime variables
            fastForward = false;
            // define fast forward type on oncreate
            fastForwardType = prefs.getString("key_list_fast_forward_type", "toggle");
            // -1 equals no key action, so the first fast-forward key press always toggles.
            fastKeyAction = -1;
            stateSavePath = gameSettings.getDataPath(romFilePath, AppSettings.Key.KEY_STATE_SAVE_DATA, 0);
            paused = false;
            menuOpen = false;
            cheatsEnabled = prefs.getBoolean(platform.appendConsoleSuffix("key_checkbox_other_cheat_enable"), true);

            // Consoles other than PSX get a save-data file path before the core is created; PSX
            // uses the memory cards set in configurePsx.
            if (!platform.isConsole("PSX")) {
                String saveDataPath = gameSettings.getDataPath(romFilePath, AppSettings.Key.KEY_SAVE_DATA, 0);
                EmuRouter.setRomSaveDataFile(saveDataPath);
            }
            EmuRouter.createCore();
        }
    }

    /**
     * Console options are set before the ROM loads. Returns false when the ROM cannot be loaded or
     * loading throws; configureRewind always returns true. An unknown console code skips the
     * option step.
     */
    private boolean startEmulatorCore(){

        // Load any special settings
        switch (platform.getConsoleCode()) {
            case "GBA":
                configureGba();
                break;
            case "GBC":
                configureGbc();
                break;
            case "NES":
                configureNes();
                break;
            case "PSX":
                configurePsx();
                break;
            case "WSC":
                configureWsc();
                break;
            case "PCE":
                configurePce();
                break;
            case "N64":
                configureN64();
                break;
        }

        // RomLoad
        try {
            if(!loadRomFile(romFilePath)){
                return false;
            }
        }catch (RuntimeException e){
            e.printStackTrace();
            return false;
        }
        return configureRewind();
    }

    private boolean configureRewind(){
        // 巻き戻しの設定
        int rewindFrames = Integer.parseInt(prefs.getString(platform.appendConsoleSuffix("key_list_rewind"), "0"));
        // Rewind needs a non-zero frame setting on a console other than PSX; "0", or any PSX game,
        // disables it, and the playback buffer is then still configured with enabled false.
        if (rewindFrames != 0 && !platform.isConsole("PSX")) {
            rewindEnabled = true;
        } else {
            rewindEnabled = false;
        }

        String rewindPath = gameSettings.getDataPath(romFilePath, AppSettings.Key.KEY_PLAY_BACK_STATE_SAVE_DATA, 0);
        // Without a playback data path, EmuRouter.setPlayBackStateSave is not called at all.
        if (rewindPath != null) { EmuRouter.setPlayBackStateSave(rewindEnabled, rewindBufferSize, rewindFrames, rewindPath); }

        // The FPS setting read here is passed to videoLoop in startEmulationThread.
        showFps = prefs.getBoolean("checkbox_other_debug_show_fps", false);
        return true;
    }

    /**
     * Maps the menu choice to the core's frame-skip string: "0" to "0", "1" to "1/3", "2" to "2",
     * "3" to "4"; any other value stays "0". The BIOS path is sent only when enabled, and "none"
     * is sent as an empty path.
     */
    private void configureGba() {
        String frame_skip = "0";
        String config = prefs.getString("key_list_core_frame_skip_mode_gba", "0");
        switch (config) {
            case "0":
                frame_skip = "0";
                break;
            case "1":
                frame_skip = "1/3";
                break;
            case "2":
                frame_skip = "2";
                break;
            case "3":
                frame_skip = "4";
                break;
        }

        EmuRouter.setOption("gameset_frame_skip", frame_skip);

        // bios check
        boolean bios_enable = prefs.getBoolean("key_checkbox_bios_enable_gba", false);
        String bios_path = "";
        if (bios_enable) {
            bios_path = gameSettings.getBiosPath();
            if (bios_path.equals("none")) {
                bios_path = "";
            }
        } else {
            bios_path = "";
        }
        EmuRouter.setOption("gameset_set_bios_path", bios_path);
    }

    private void configureGbc() {
        EmuRouter.setOption("gameset_gb_palette", prefs.getString("key_list_video_palette_gbc", "0"));
        EmuRouter.setOption("gameset_gb_hwtype", prefs.getString("key_list_hw_type_gbc", "0"));
        EmuRouter.setOption("gameset_gb_sgb_borders", prefs.getBoolean("key_checkbox_core_sgb_border_gbc", true) ? "true" : "false");
    }

    /**
     * Overscan is sent as "true" or "false", and the BIOS path is sent without the enable check
     * that GBA uses.
     */
    private void configureNes() {
        // overScanの設定
        EmuRouter.setOption("opt_overscan", prefs.getBoolean("key_checkbox_core_show_overscan_nes", false) ? "true" : "false");
        // bios check
        EmuRouter.setOption("gameset_set_bios_path", gameSettings.getBiosPath());
    }

    private void configurePsx() {
        // memory card settings
        String cardOne = getMemoryCardPath(romFilePath, 1);
        // Cards come from the current romFilePath; releaseResources later copies the launch ROM's
        // cards to swapped disks.
        String cardTwo = getMemoryCardPath(romFilePath, 2);
        EmuRouter.loadMcds(cardOne, cardTwo);

        // HLE "on" replaces the BIOS path with "none"; "auto", "off" and unknown values keep the
        // stored path.
        String pref = prefs.getString("key_list_bios_hle_psx", "auto");
        String biosPath = gameSettings.getBiosPath();
        switch (pref) {
            case "auto":
                break;
            case "on":
                biosPath = "none";
                break;
            case "off":
                break;
        }
        EmuRouter.setOption("gameset_set_bios_path", biosPath);

        // PSX.GPU.Upscale
        if (CpuFeatures.isSupportNeon()) {
            // Both GPU options are forced to "disabled" on CPUs without NEON, whatever the
            // preferences say.
            if (prefs.getBoolean("key_checkbox_core_gpu_upscaling_psx", false)) {
                EmuRouter.setOption("gameset_psx_neon_enhancement", "enabled");
            } else {
                EmuRouter.setOption("gameset_psx_neon_enhancement", "disabled");
            }
            if (prefs.getBoolean("key_checkbox_core_gpu_speedhack_psx", false)) {
                EmuRouter.setOption("gameset_psx_neon_no_main", "enabled");
            } else {
                EmuRouter.setOption("gameset_psx_neon_no_main", "disabled");
            }
        } else {
            EmuRouter.setOption("gameset_psx_neon_enhancement", "disabled");
            EmuRouter.setOption("gameset_psx_neon_no_main", "disabled");
        }

        // PSX.SPU
        if (prefs.getBoolean("key_checkbox_core_spu_reverb_psx", false)) {
            EmuRouter.setOption("gameset_psx_spu_reverb", "on");
        } else {
            EmuRouter.setOption("gameset_psx_spu_reverb", "off");
        }
        pref = prefs.getString("key_list_core_spu_interpolation_psx", "off");
        EmuRouter.setOption("gameset_psx_spu_interpolation", pref);

        // PSX.Region
        pref = prefs.getString("key_list_region_psx", "auto");
        // Region mapping: "auto" to "Automatic", "eur" to "PAL", "usa" and "jap" to "NTSC";
        // unknown values keep "NTSC".
        String region = "NTSC";
        switch (pref) {
            case "auto":
                region = "Automatic";
                break;
            case "usa":
                region = "NTSC"; // US
                break;
            case "eur":
                region = "PAL"; // EUR
                break;
            case "jap":
                region = "NTSC"; // JAP
                break;
        }
        EmuRouter.setOption("gameset_region", region);
        // PSX.GPU.FrameSkip
        pref = prefs.getString("key_list_core_frame_skip_psx", "0");
        EmuRouter.setOption("gameset_frame_skip", pref);

        // Analog settings are reloaded here, so inputController must already exist.
        inputController.reloadAnalogSettings();
    }

    private void configureWsc() {
        // personal name
        String wsc_personal_name = prefs.getString("key_settings_core_personal_data_name_wsc", "");
        // Birthday parts are sent as decimal strings, for example year 1970 as "1970".
        int wsc_personal_year = prefs.getInt("key_settings_core_personal_data_birthday_year_wsc", 1970);
        int wsc_personal_month = prefs.getInt("key_settings_core_personal_data_birthday_month_wsc", 1);
        int wsc_personal_day = prefs.getInt("key_settings_core_personal_data_birthday_day_wsc", 1);
        EmuRouter.setOption("gameset_wsc_personal_name", wsc_personal_name);
        EmuRouter.setOption("gameset_wsc_personal_year", String.valueOf(wsc_personal_year));
        EmuRouter.setOption("gameset_wsc_personal_month", String.valueOf(wsc_personal_month));
        EmuRouter.setOption("gameset_wsc_personal_day", String.valueOf(wsc_personal_day));
        // personal sex
        String wsc_personal_sex = prefs.getString("key_list_settings_core_personal_data_sex_wsc", "");
        String wsc_personal_blood = prefs.getString("key_list_settings_core_personal_data_blood_wsc", "");
        int wsc_sex_index;
        int wsc_blood_index;
        // Sex maps to 0–2 and blood type to 0–4, with unknown text giving 0; for example "AB"
        // sends "4".
        switch (wsc_personal_sex) {
            default:
            case "none":
                wsc_sex_index = 0;
                break;
            case "male":
                wsc_sex_index = 1;
                break;
            case "female":
                wsc_sex_index = 2;
                break;
        }
        EmuRouter.setOption("gameset_wsc_personal_sex", String.valueOf(wsc_sex_index));
        // personal blood
        switch (wsc_personal_blood) {
            default:
            case "none":
                wsc_blood_index = 0;
                break;
            case "A":
                wsc_blood_index = 1;
                break;
            case "B":
                wsc_blood_index = 2;
                break;
            case "O":
                wsc_blood_index = 3;
                break;
            case "AB":
                wsc_blood_index = 4;
                break;
        }
        EmuRouter.setOption("gameset_wsc_personal_blood", String.valueOf(wsc_blood_index));
        // wsc_portrait
        boolean aBoolPortrait = prefs.getBoolean("key_checkbox_core_enable_portrait_mode_wsc", false);
        EmuRouter.setOption("gameset_wsc_portrait", aBoolPortrait ? "true" : "false");

        // The toast confirms the display mode used for this session.
        String aStrMode = getString(R.string.dialog_settings_display) + ": ";
        if (aBoolPortrait) {
            aStrMode += getString(R.string.dialog_settings_display_portrait);

        } else {
            aStrMode += getString(R.string.dialog_settings_display_landscape);
        }
        showToast(aStrMode, Toast.LENGTH_SHORT);
    }

    private void configurePce() {
        // bios check
        EmuRouter.setOption("gameset_set_bios_path", gameSettings.getBiosPath());
        // Multiplier and CD speed pass through as stored strings; the two booleans become
        // "enabled" or "disabled".
        EmuRouter.setOption("pce_ocmultiplier", prefs.getString("key_list_core_pce_ocmultiplier", "1"));
        EmuRouter.setOption("pce_cdspeed", prefs.getString("key_list_core_pce_cdspeed", "1"));
        EmuRouter.setOption("pce_nospritelimit", prefs.getBoolean("key_core_pce_nospritelimit", false) ? "enabled" : "disabled");
        EmuRouter.setOption("pce_cdimagecache", prefs.getBoolean("key_core_pce_cdimagecache", false) ? "enabled" : "disabled");
    }

    private void configureN64() {
        // N64のFrameSkipのMapping
        String frame_skip = "0";
        // Same frame-skip mapping as GBA, but the preference default is "1", so an unset N64
        // preference sends "1/3".
        String config = prefs.getString("key_list_core_frame_skip_mode_n64", "1");
        switch (config) {
            case "0":
                frame_skip = "0";
                break;
            case "1":
                frame_skip = "1/3";
                break;
            case "2":
                frame_skip = "2";
                break;
            case "3":
                frame_skip = "4";
                break;
        }

        EmuRouter.setOption("gameset_frame_skip", frame_skip);

        EmuRouter.setOption("gameset_n64_cpu_type", prefs.getString("key_list_core_cpu_n64", "dynamic_recompiler"));
        // The RSP and display options are fixed values, not read from preferences.
        EmuRouter.setOption("gameset_n64_rsp_mode", "HLE");
        EmuRouter.setOption("gameset_n64_disp_mode", "false");
    }

    /**
     * Load ROM file
     */
    private boolean loadRomFile(String romPath) {
        // A non-empty unarchived path replaces romPath and must be an existing regular file, or
        // the load fails. Only a successful core load creates videoLoop, which isEmulationRunning
        // requires.
        boolean loaded = false;
        if(romPath != null) {
            if (unarchivedFilePath != null && !unarchivedFilePath.equals("")) {
                File aFile = new File(unarchivedFilePath);
                if (!aFile.exists() || aFile.isDirectory()) {
                    return loaded;
                }
                romPath = unarchivedFilePath;
            }
            // rom loading
            if (EmuRouter.loadRom(romPath)) {
                videoLoop = new VideoLoop(videoContainer, handler);
                loaded = true;
            }
        }
        return loaded;
    }

    /**
     * Change the game screen orientation
     */
    private void applyOrientation() {
        // Maps the preference to an ActivityInfo constant; "auto" and unknown values leave the
        // orientation unspecified, so the system chooses.
        String layoutStatus = prefs.getString("list_settings_layout_direction_key", "auto");
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        switch (layoutStatus) {
            case "auto":
                break;
            case "landscape":
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case "portrait":
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case "reverse_portrait":
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case "reverse_landscape":
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;

            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        setRequestedOrientation(orientation);
    }

    /**
     * Start the emulation thread
     */
    private void startEmulationThread() {
        // Audio is set up first because the loop uses audioOutput from its first pass. After the
        // thread starts, the slot-0 autosave is queued for loading unless this is a new start or a
        // load is already queued, and cheats are applied.
        initAudio();
        videoLoop.setShowFps(showFps);

        emulationThread = new Thread(this);
        emulationThread.start();

        if (!mode.equals("BIOS")) {
            // load漏れ防止
            if (!newStart && !loadRequested) { queueLoadState(stateSavePath); }
            applyCheats();
        }
    }

    /**
     * Pauses while asking. OK clears the pause, queues a reset for the loop and applies cheats
     * again; Cancel only unpauses.
     */
    private void showResetDialog() {
        // リセット確認
        menuOpen = true;
        paused = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_menu_title_reset));
        builder.setMessage(getString(R.string.dialog_menu_message_reset));
        builder.setCancelable(false);

        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                menuOpen = false;
                paused = false;
            }
        });
        builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // リセット
                menuOpen = false;
                paused = false;
                // The loop resets the core on its next unpaused frame and clears the flag then.
                resetRequested = true;
                applyCheats();
            }
        });
        // ダイアログ生成、表示
        dialog = builder.create();
        dialog.show();
    }

    /**
     * オートセーブの設定に応じて処理を変える
     */
    private void showAutoSaveDialog() {
        // The stored mode picks the message and buttons: "no_save" gives an OK that exits without
        // saving, "force_save" an OK that saves then exits, and "confirm" or any other value
        // offers Exit and Save & Exit. Cancel always unpauses.
        String autoSaveCode = prefs.getString("key_list_auto_save_when_game_exit", "confirm");


        menuOpen = true;
        paused = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_menu_title_auto_save));
        switch (autoSaveCode) {
            case "no_save":
                builder.setMessage(R.string.dialog_auto_save_message_no_save);
                break;
            case "force_save":
                builder.setMessage(R.string.dialog_auto_save_message_force_save);
                break;
            case "confirm":
            default:
                builder.setMessage(R.string.dialog_auto_save_message_confirm);
                break;
        }

        builder.setCancelable(false);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                menuOpen = false;
                paused = false;
            }
        });

        // choice Dialog by AutoSave settings
        int buildId = -1;
        // -1 leads to the default branch below, which builds the confirm buttons.
        switch (autoSaveCode) {
            case "no_save":
                buildId = 1;
                break;
            case "force_save":
                buildId = 0;
                break;
            case "confirm":
            default:
                break;
        }

        // AutoSaveDialog設定
        switch (buildId) {
            case 0:
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ステート保存してエミュレータ終了
                        saveOnExit = true;
                        finish();
                    }
                });
                break;
            case 1:
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ステート保存せずにエミュレータ終了
                        saveOnExit = false;
                        finish();
                    }
                });
                break;
            default:
                builder.setNeutralButton(R.string.dialog_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ステート保存せずにエミュレータ終了
                        saveOnExit = false;
                        finish();
                    }
                });
                builder.setPositiveButton(R.string.dialog_save_and_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ステート上書きしてからエミュレータ終了
                        saveOnExit = true;
                        finish();
                    }
                });
                break;
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Does nothing when no loop is running. Otherwise raises stopRequested and polls every 100 ms
     * until the loop clears it or the thread dies; showFps is cleared as well.
     */
    private void waitForStop() {
        if (isEmulationRunning()) {
            stopRequested = true;
            showFps = false;
            while (stopRequested && isEmulationRunning()) { sleepQuietly(100); }
            stopRequested = false;
        }
    }

    /**
     * Sleep that swallows the exception.
     * @param time
     */
    private void sleepQuietly(long time) {
        // An interrupt is logged and ends the sleep early.
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //======================= Notification & Show Message ========================

    /**
     * Show top bar notification
     */
    private void showNotification() {
        // The notification reopens TopActivity with the same ROM, NEW_START and MODE extras;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent. Earlier notifications are
        // cancelled first, and this one uses id 1.
        String file = new File(romFilePath).getName();
        String ticker = FileUtils.trimFileName(file);
        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("ROM_FILE", romFilePath);
        intent.putExtra("NEW_START", newStart);
        intent.putExtra("MODE", mode);
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(pendIntent);
        builder.setTicker(ticker);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setLargeIcon(BitmapFactory.decodeResource( getResources(), R.mipmap.ic_system_notifications));

        } else {
            builder.setSmallIcon(R.mipmap.ic_system_notifications);
        }
        builder.setContentTitle("Game Player ");
        builder.setContentText(ticker + getString(R.string.notification_suspend));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);

        cancelNotification();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());
    }

    /**
     * Cancel the active notification
     */
    private void cancelNotification() {
        // cancelAll removes every notification this app posted, not only id 1; a null manager
        // means none was shown.
        if (notificationManager != null) {
            try {
                notificationManager.cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The toast comes first; the save itself may wait for the loop's next unpaused frame.
     */
    private void quickSave() {
        showToast(getString(R.string.message_state_saved), Toast.LENGTH_SHORT);

        // Save Fast StateData
        saveStateFile(stateSavePath, false);
    }

    /**
     * Queues slot 0; the loop loads it once a frame has run and the game is unpaused, and skips a
     * missing file after the toast has already been shown.
     */
    private void quickLoad() {
        showToast(getString(R.string.message_state_loaded), Toast.LENGTH_SHORT);

        // load Fast State Data
        queueLoadState(stateSavePath);

    }

    /**
     * Captures the raw frame, scales it, saves it in the preferred format (JPEG unless "PNG")
     * under a name from the ROM file, and recycles both bitmaps. A capture failure does nothing; a
     * scale failure recycles the raw frame and returns without a toast.
     */
    private void takeSnapshot() {
        Bitmap nativeBitmap = captureFrame();
        if (nativeBitmap != null) {
            Bitmap bitmap = scaleSnapshot(nativeBitmap);
            if (bitmap == null) {
                nativeBitmap.recycle();
                return;
            }
            // Format
            String file = new File(romFilePath).getName();
            String gameName = FileUtils.trimFileName(file);

            AppSettings.ImageFormat imageFormat;
            String formatSetting = prefs.getString("list_other_snap_shot_format_key", "JPEG");
            switch (formatSetting) {

                default:
                case "JPEG":
                    imageFormat = AppSettings.ImageFormat.JPEG;
                    break;
                case "PNG":
                    imageFormat = AppSettings.ImageFormat.PNG;
                    break;
            }

            // スクリーンショット写真の保存
            String path = gameSettings.saveSnapshot(gameName, bitmap, imageFormat);
            nativeBitmap.recycle();
            bitmap.recycle();

            // 表示
            String message = getResources().getString(R.string.dialog_menu_title_snapshot);
            String info = message + "\n\r" + path;
            showToast(info, Toast.LENGTH_LONG);
        }
    }

    private double toggleFastForward(){
        double speed = 1;
        // Flips the state; turning off always yields speed 1.
        fastForward = fastForward ? false : true;

        // paused is raised across the 100 ms sleep and the speed change, then cleared, so it ends
        // false even if it was true before the call.
        paused = true;

        if (fastForward) {
            try {
                final int defaultSpeed = 2;
                // The per-console preference holds a number such as "3"; an unparsable value gives
                // 1.0, and the default is 2.
                speed = Float.parseFloat(prefs.getString(
                        platform.appendConsoleSuffix("key_list_fast_forward"),
                        String.valueOf(defaultSpeed)));
            } catch (NumberFormatException e) { speed = 1.0; }
        }

        final String msg = getResources().getString(R.string.notification_fast) + "(x" + speed + ")";
        showToast(msg, Toast.LENGTH_SHORT);

        sleepQuietly(100);
        // Audio and video speed are set together so sound follows the frame pacing.
        audioOutput.setSpeed(speed);
        videoLoop.setSpeed(speed);

        paused = false;
        return speed;
    }

    /**
     * Rewinds the current state by some seconds.
     */
    private void showRewindDialog() {

        // Rewind needs rewindEnabled, and PSX gets its own message since configureRewind never
        // enables it there. Otherwise the game is paused, the core enters playback preview, and a
        // semi-transparent dialog at the bottom offers a seek bar over the stored states.
        if (!rewindEnabled) {
            final String rewindMsg =
                    platform.isConsole("PSX")
                            ? getResources().getString(R.string.notification_rewind_psx)
                            : getResources().getString(R.string.notification_rewind);
            showToast(rewindMsg, Toast.LENGTH_LONG);

        } else {
            // create time dialog
            MaterialDialog.Builder rewindDialogBuilder = new MaterialDialog.Builder(this);
            rewindDialogBuilder.title(R.string.rewinding);
            rewindDialogBuilder.customView(R.layout.dialog_rewind, false);
            rewindDialogBuilder.cancelable(false);

            // Positiveボタン
            rewindDialogBuilder.positiveText(getString(R.string.dialog_ok));
            rewindDialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // OK leaves preview at the state last chosen; unpausing waits while a menu
                    // still holds the pause.
                    EmuRouter.enterPlayBackPreview(false);
                    if (!menuOpen) { paused = false; }
                }
            });

            // Negativeボタン
            rewindDialogBuilder.negativeText(getString(R.string.dialog_cancel));
            rewindDialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // cancel... return first state
                    pendingSlot = 0;
                    EmuRouter.enterPlayBackPreview(false);
                    if (!menuOpen) {
                        paused = false;
                    }
                }
            });

            rewindDialog = rewindDialogBuilder.build();

            // Dialog位置調整
            rewindDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            rewindDialog.getWindow().getAttributes().alpha = 0.7f; // ダイアログの透過加減を設定

            // Timeバーで調整
            View layout = rewindDialog.getCustomView();
            final TextView rewindText = (TextView) layout.findViewById(R.id.rewindText);
            final SeekBar bar = (SeekBar) layout.findViewById(R.id.rewindBar);
            // The seek bar range is the number of states the core holds right now; progress at max
            // means no rewind.
            final int stateCount = EmuRouter.getPlayBackStateNum();

            bar.setMax(stateCount);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Distance from the right end is the state index: with 15 states, progress 11
                    // gives 4, so pendingSlot is 4 and the text reads "-1.0sec", each state
                    // counting as 0.25 s. At max the value is 0 and pendingSlot stays as it was.
                    int seekBarValue = seekBar.getMax() - progress;
                    Log.d(tag, "rewind time = " + seekBarValue);

                    if (seekBarValue != 0) {
                        pendingSlot = seekBarValue;
                    }
                    // Viewに表示
                    String rewindTimeSec = String.valueOf(-0.25 * seekBarValue) + "sec";
                    rewindText.setText(rewindTimeSec);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Dialog表示
            paused = true;
            // Preview mode starts before the dialog shows; both OK and Cancel leave it.
            EmuRouter.enterPlayBackPreview(true);
            rewindDialog.show();
        }
    }

    /**
     * Does nothing when cheats are disabled for the console. Otherwise reloads this ROM's cheats,
     * clears every code in the core, then sends each line of each enabled cheat as a separate
     * code, so an enabled entry of two lines sends two codes. enabledFlags is read by the same
     * index as codes.
     */
    private void applyCheats() {
        if (cheatsEnabled) {
            cheatManager = new CheatManager(getApplicationContext(), romFilePath);
            cheatManager.load(false);
            ArrayList<String> cheatList = cheatManager.codes;
            ArrayList<Boolean> activeList = cheatManager.enabledFlags;

            // Clear before adding so that the cheats don't get stale
            EmuRouter.resetAllCheatCode();

            if (cheatList != null && activeList != null) {
                for (int i = 0; i < cheatList.size(); i++) {
                    if (activeList.get(i)) {
                        // Splits on the platform line separator, which is "\n" on Android.
                        String[] codes = cheatList.get(i).split(System.getProperty("line.separator"));
                        for (int j = 0; j < codes.length; j++) {
                            EmuRouter.setCheatCode(codes[j]);
                        }
                    }
                }
            }
        }
    }

    /**
     *Toast call
     **/
    private void showToast(String msg, int duration) {
        // Any visible toast is cancelled first, so rapid messages replace one another.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), msg, duration);

        toast.show();
    }

    /**
     * Pauses while open; OK is the only way out and unpauses. The row count depends on the
     * console: 6 rows for PSX with XY buttons and a player switch, down to 2 rows (Start, Select)
     * with neither. Checked states come from the controller's current visibility.
     */
    private void showOptionsDialog() {
        menuOpen = true;
        paused = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_menu_title_options));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                menuOpen = false;
                paused = false;
            }
        });

        builder.setCancelable(false);

        String[] items;
        boolean[] isChecked;
        if (platform.hasXYButtons()) {
            if (platform.hasPlayerSwitch()) {
                if (platform.isConsole("PSX")) {
                    items = new String[]{getString(R.string.dialog_glist_start),
                            getString(R.string.dialog_glist_select),
                            getString(R.string.dialog_glist_l),
                            getString(R.string.dialog_glist_r),
                            getString(R.string.dialog_glist_l2),
                            getString(R.string.dialog_glist_r2)};

                    // Row 4 is the player toggle, checked when player index 1 is active; row 5
                    // toggles the extra buttons.
                    boolean isSecondPlayer = inputController.getPlayerIndex() == 1;
                    isChecked = new boolean[] {
                            inputController.isButtonShown(0),
                            inputController.isButtonShown(1),
                            inputController.isButtonShown(12),
                            inputController.isButtonShown(13),
                            isSecondPlayer,
                            inputController.isExtraButtonsShown()};

                } else {
                    items = new String[]{getString(R.string.dialog_glist_start),
                            getString(R.string.dialog_glist_select),
                            getString(R.string.dialog_glist_l),
                            getString(R.string.dialog_glist_r),
                            getString(R.string.dialog_glist_l2)};
                    boolean isSecondPlayer = inputController.getPlayerIndex() == 1;
                    isChecked = new boolean[] {
                            inputController.isButtonShown(0),
                            inputController.isButtonShown(1),
                            inputController.isButtonShown(12),
                            inputController.isButtonShown(13),
                            isSecondPlayer};
                }

            } else {
                items = new String[]{getString(R.string.dialog_glist_start),
                        getString(R.string.dialog_glist_select),
                        getString(R.string.dialog_glist_l),
                        getString(R.string.dialog_glist_r)};
                isChecked = new boolean[] {
                        inputController.isButtonShown(0),
                        inputController.isButtonShown(1),
                        inputController.isButtonShown(12),
                        inputController.isButtonShown(13)};
            }

        } else {
            if (platform.hasPlayerSwitch()) {
                items = new String[]{getString(R.string.dialog_glist_start),
                        getString(R.string.dialog_glist_select),
                        getString(R.string.dialog_glist_l2),
                };

                boolean isSecondPlayer = inputController.getPlayerIndex() == 1;
                isChecked = new boolean[] {
                        inputController.isButtonShown(0),
                        inputController.isButtonShown(1),
                        isSecondPlayer};
            } else {
                items = new String[]{getString(R.string.dialog_glist_start),
                        getString(R.string.dialog_glist_select)};

                isChecked = new boolean[] {
                        inputController.isButtonShown(0),
                        inputController.isButtonShown(1) };
            }
        }


        // Rows are handled by index, so each case must match the row order built above for every
        // console.
        builder.setMultiChoiceItems(items, isChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                switch (which) {
                    case 0:
                        inputController.setButtonShown(0, isChecked);
                        break;
                    case 1:
                        inputController.setButtonShown(1, isChecked);
                        break;
                    case 2:
                        // Without X and Y, row 2 is the player switch.
                        if (platform.hasPlayerSwitch() && !platform.hasXYButtons()) {
                            inputController.setPlayerIndex(isChecked ? 1 : 0);
                        } else {
                            inputController.setButtonShown(12, isChecked);
                        }
                        break;
                    case 3:
                        inputController.setButtonShown(13, isChecked);
                        break;
                    case 4:
                        inputController.setPlayerIndex(isChecked ? 1 : 0);
                        break;
                    case 5:
                        inputController.setExtraButtonsShown(isChecked);
                        break;
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens without pausing and clears any pause the menu set. Picking a row previews the size
     * without saving, Apply saves the last pick, and Cancel or Back resets. If the stored size is
     * not in the list, row 0 is preselected.
     */
    private void showScreenSizeDialog() {
        menuOpen = false;
        paused = false;
        final String[] entries = getResources().getStringArray(R.array.layout_status_entries);
        final String values[] = getResources().getStringArray(R.array.layout_status_values);
        final String currentLayout = prefs.getString(
                platform.appendConsoleSuffix("key_list_settings_layout_screen_size"),
                "normal");

        int currentIndex = 0;
        // Holds at most the last picked index; when empty nothing was picked, so Apply does
        // nothing.
        final List selectedIndexes = new ArrayList();
        for (int i = 0; i < values.length; i += 1) {
            if(currentLayout.equals(values[i])) currentIndex = i;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_glist_statusbar_layout);

        builder.setSingleChoiceItems(entries, currentIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                selectedIndexes.clear();
                // [which] is the selected index on the list.
                selectedIndexes.add(which);

                if (!selectedIndexes.isEmpty()) {
                    final int selected = (int) selectedIndexes.get(0);
                    if (!currentLayout.equals(values[selected])) {
                        // Picking the stored size again does not call setScreenSize.
                        glView.setScreenSize(values[selected], false); // don't save
                    }
                }
            }
        });

        builder.setPositiveButton(R.string.dialog_apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!selectedIndexes.isEmpty()) {
                    final int selected = (int) selectedIndexes.get(0);
                    if (!currentLayout.equals(values[selected])) {
                        glView.setScreenSize(values[selected], true); // save
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                glView.resetScreenSize();
            }
        });


        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                glView.resetScreenSize();
            }
        });

        dialog = builder.create();

        // Dialog透過設定
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xa0ffffff));
        // The background set above is white at alpha 0xa0 (160 of 255), so the game shows through
        // while choosing.
        dialog.show();
    }

    ////////////Ads///////////

    private void updateAds() {
        // Does nothing when ads are not needed. In WARNING mode one ad view is created and kept
        // for the activity's life; otherwise each call, including after rotation, removes the old
        // banner view and adds a freshly loaded one.
        AdType.AdMode adMode = gameSettings.getAdMode();
        if(adMode == AdType.AdMode.NOT_NEED) {
            return;
        }

        LinearLayout adMobBase = (LinearLayout) findViewById(R.id.video_frame_admob_base);
        if(adMobBase != null){
            if (adMode == AdType.AdMode.WARNING) {
                if (adView == null) {
                    adView = new com.applovin.adview.AppLovinAdView(com.applovin.d.f.a, this);

                    LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            r.a(this, com.applovin.d.f.a.b()));
                    adView.setLayoutParams(adLayoutParams);
                    adView.a();
                    adMobBase.addView(adView);
                }

            } else {
                if (bannerAd != null) {
                    adMobBase.removeView(bannerAd.getView());
                }

                bannerAd = new BannerAd(this, getString(R.string.ads_sppt_id), AdSize.SMART_BANNER, "SecondActivity");
                adMobBase.addView(bannerAd.getView());
                bannerAd.load();
            }
        }
    }

    /**
     * Returns the measured height of whichever ad view is active, which is 0 before layout or when
     * no view exists.
     */
    private int getAdHeight() {
        AdType.AdMode adMode = gameSettings.getAdMode();
        if(adMode == AdType.AdMode.NOT_NEED) {
            return 0;
        }

        int adHeight = 0;
        if (adMode == AdType.AdMode.WARNING) {
            if (adView != null) {
                adHeight = adView.getHeight();
            }
        } else {
            if (bannerAd != null) {
                adHeight = bannerAd.getView().getHeight();
            }
        }

        return adHeight;
    }

    /**
     * Only modes other than WARNING create an interstitial; onActivityResult checks it for null
     * before showing.
     */
    private void initAds(){
        AdType.AdMode adMode = gameSettings.getAdMode();
        if(adMode == AdType.AdMode.NOT_NEED) {
            return;
        }

        if (adMode == AdType.AdMode.WARNING) {
            com.applovin.adview.c.b(this);
        } else {
            interstitialAd = new InterstitialAd(this, getString(R.string.ads_inte), "SecondActivity");
        }
    }

    /**
     * メモリーカードのパスの設定
     *
     * @param romPath
     * @param mcdNum
     * @return
     */
    private String getMemoryCardPath(String romPath, int mcdNum) {
        // The active-slot preference decides which card paths exist, and a disabled slot yields
        // "none": with "slot1", card 1 is the data path plus "1.mcr" and card 2 is "none". Any
        // mcdNum other than 1 returns card 2.
        final String MCD_SLOT_MODE_ALL  = "all";
        final String MCD_SLOT_MODE_SLOT1 = "slot1";
        final String MCD_SLOT_MODE_SLOT2 = "slot2";
        final String MCD_SLOT_MODE_NONE = "none";
        String activeSlots = prefs.getString("key_list_memory_card_active_slot_psx", MCD_SLOT_MODE_ALL);
        String mcdPath = gameSettings.getDataPath(romPath, AppSettings.Key.KEY_MCD_DATA, 0);
        String slot1, slot2;
        switch (activeSlots) {
            case MCD_SLOT_MODE_SLOT1:
                slot1 = mcdPath + "1.mcr";
                slot2 = "none";
                break;

            case MCD_SLOT_MODE_SLOT2:
                slot1 = "none";
                slot2 = mcdPath + "2.mcr";
                break;

            case MCD_SLOT_MODE_NONE:
                slot1 = "none";
                slot2 = "none";
                break;

            case MCD_SLOT_MODE_ALL:
            default:
                slot1 = mcdPath + "1.mcr";
                slot2 = mcdPath + "2.mcr";
                break;
        }

        if (mcdNum == 1) {
            return slot1;
        } else {
            return slot2;
        }
    }


    /**
     * Ignored while a macro runs. With codes selected, a runnable on a new Handler tied to the
     * calling thread replays them: each step clears the player's pending keys, adds the next code
     * and reposts itself after the interval. With 3 codes at 100 ms, steps run at 0, 100 and 200
     * ms and keys are cleared at 300 ms.
     */
    private void startMacro(){
        // 連打処理中は動作しないようにする。
        if(!macroRunning){
            macroRunning = true;
            final MacroManager macroManager = new MacroManager(this);
            // 入力情報を取得
            macroManager.load();
            // The count is read once, so the runnable stops after this many steps.
            final int macroCount = macroManager.countSelectedCodes();

            if(macroCount <= 0){
                // マクロが一つも登録されていない
                showToast(getString(R.string.dialog_glist_macro_error), Toast.LENGTH_SHORT);
                macroRunning = false;
            }else{
                final int intervalMs = macroManager.getSelectedInterval();

                Log.d(tag, "Start Macro");
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    int nowCount = 0;

                    @Override
                    public void run() {
                        if(nowCount >= macroCount){
                            Log.d(tag, "End of Macro");
                            macroRunning = false;
                            inputController.clearPendingKeys(inputController.getPlayerIndex());
                        }else{
                            int macroKey = macroManager.getKeyCode(nowCount);
                            // The player index is read at each step, so switching players
                            // mid-macro sends later steps to the new player.
                            inputController.clearPendingKeys(inputController.getPlayerIndex());
                            inputController.addPendingKeys(inputController.getPlayerIndex(), macroKey);
                            Log.d(tag, "Player = " + inputController.getPlayerIndex() + ", Macro = " + macroKey);
                            nowCount++;
                            handler.postDelayed(this, intervalMs);
                        }

                    }
                });
            }
        }

    }
}
