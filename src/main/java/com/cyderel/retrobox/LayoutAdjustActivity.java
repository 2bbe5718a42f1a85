/*
 * Provides an editor in which the user drags and resizes the virtual controller buttons, the
 * emulated screen rectangle and the battery and time labels for one orientation, then stores the
 * result. onCreate locks the orientation from the intent data, builds the views and prepares the
 * hidden layout menu. The first window focus records each visible button's measured size in
 * originalBounds, measures the usable area, and 600 ms later places every view from its stored
 * region. Every drag goes through onTouch, which moves the touched view, or resizes selectedView
 * through the handle, within areaWidth by areaHeight. Save writes each visible button plus the
 * screen, battery and time regions through AppSettings, and the screen-size mode into shared
 * preferences.
 */
package com.cyderel.retrobox;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.applovin.adview.AppLovinAdView;
import com.applovin.d.f;
import com.applovin.d.r;
import com.clashOfSuper.heroesMarvelCap.R;
import com.google.android.gms.ads.AdSize;
import com.cyderel.retrobox.ads.AdType;
import com.cyderel.retrobox.ads.BannerAd;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.layout.ButtonRegion;
import com.cyderel.retrobox.console.layout.InputKey;
import com.cyderel.retrobox.console.layout.Orientation;
import com.cyderel.retrobox.emu.ControllerOverlay;
import com.cyderel.retrobox.utility.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LayoutAdjustActivity extends AppCompatActivity implements View.OnTouchListener {
    private final String logTag = LayoutAdjustActivity.class.getSimpleName();

    /**
     * Raw screen coordinates of the previous touch event on any listened view. Each move delta is
     * measured against them, and they are refreshed at the end of every onTouch call, ACTION_DOWN
     * included.
     */
    private int lastRawX;
    private int lastRawY;

    /**
     * View that the resize handle acts on. It becomes a touched button, or the main screen only in
     * "custom" mode. The battery and time labels never become it, and it stays null until the
     * first qualifying touch.
     */
    private View selectedView;
    /**
     * Plain translucent TextView created in code that stands in for the emulator output. Its text
     * is the label of the current screen-size mode.
     */
    private View mainScreenView;

    /**
     * Most recent screen-size or button-size dialog, kept so onDestroy can dismiss it if it is
     * still showing.
     */
    private AlertDialog alertDialog;
    /**
     * Layout menu, built once by showLayoutMenu and shown or hidden only by the back key.
     */
    private MaterialDialog materialDialog;
    private BannerAd bannerAd;
    private AppLovinAdView applovinBanner;

    /**
     * Usable area in pixels as computed by measureArea, which includes the status and navigation
     * bars when those are reported as shown. Every drag is bounded by it, and the layout
     * calculations use it. It stays zero until the first window focus.
     */
    private int areaWidth;
    private int areaHeight;

    /**
     * Metrics of the default display. A non-positive density is replaced by 1 so the scaled
     * density passed to ControllerOverlay is never zero or negative.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Set on any touch or dialog change, and cleared by setupButtons, onPause and resetLayout.
     */
    private boolean dirty;

    /**
     * One of the values in system_layout_screen_size_values. computeScreenRect handles "full",
     * values starting with "original", "custom", "wide" and "vga", and treats anything else like
     * "normal", which uses the console's aspect ratio.
     */
    private String screenSizeMode;
    /**
     * Button scale factor kept as a string and parsed with Float.valueOf wherever it is used. It
     * defaults to "1".
     */
    private String buttonSizeValue;

    /**
     * Every button view in the layout, keyed by its input number as a string, whether or not the
     * current console shows it.
     */
    private HashMap<String, View> buttonViews;
    /**
     * Input numbers enabled for the current console and preferences. Only these buttons are
     * measured, laid out, scaled and saved.
     */
    private ArrayList<Integer> visibleButtonIds;

    /**
     * Width and height of each visible button as the layout measured it at first focus, with its
     * origin at 0,0. A null value marks that the first-focus pass has not run yet. scaleButtons
     * multiplies these stored sizes, so repeated scaling never compounds.
     */
    private HashMap<String, Rect> originalBounds;

    /**
     * Small button drawn at a corner of selectedView. Dragging it horizontally grows or shrinks
     * that view.
     */
    private ImageButton resizeHandle;

    private TextView batteryView;
    private TextView timeView;

    private AppSettings settings;
    private ConsoleSettings inputConfig;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layout_adjust);

        // The intent's data string selects the orientation. "portrait" gives portrait, and any
        // other value gives landscape.
        String mode = getIntent().getDataString();
        if (mode.equals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // These must exist before setupAds, setupMainScreen and setupButtons, because all three
        // read settings or preferences from them.
        settings = new AppSettings(this);
        inputConfig = new ConsoleSettings(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setupAds();

        Display display = getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Guards against a zero or negative density so the later density times scale product stays
        // positive.
        if (displayMetrics.density < 0 || displayMetrics.density == 0) {
            displayMetrics.density = 1.0f;
        }

        // The main screen view is created first, because setViewSelected and updateScreenSizeLabel
        // both touch it.
        setupMainScreen();
        setupStatusViews();

        // This only builds the menu dialog without showing it. The back key is the only path that
        // displays it.
        showLayoutMenu();
        // setupButtons runs last. It resets originalBounds to null so the next focus event
        // captures the sizes.
        setupButtons();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);

        // This runs once per setup. By the time the window gains focus, the views have been
        // measured, so getWidth and getHeight return the sizes the XML layout gave the buttons.
        if (focused && originalBounds == null) {
            originalBounds = new HashMap<>();

            for (int j = 0; j < visibleButtonIds.size(); j++) {
                int buttonId = visibleButtonIds.get(j);
                View button = buttonViews.get(String.valueOf(buttonId));

                Rect bounds = new Rect();
                // Only the width and height are used later, so the rectangle starts at 0,0.
                bounds.set(0, 0, button.getWidth(), button.getHeight());

                originalBounds.put(String.valueOf(buttonId), bounds);
            }

            // System UI is hidden before measuring. measureArea then adds back any bar it still
            // reports as shown, so the area covers the full screen.
            FileUtils.hideSystemUi(this);
            measureArea();

            // The Handler is created on the UI thread and so posts back to it. The 600 ms delay
            // lets the window settle after the system UI is hidden, and only then are views placed
            // from the stored regions.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutMainScreen();
                    layoutButtons();
                    layoutStatusViews();
                }
            }, 600);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        // Back toggles the layout menu, and super.onKeyDown is not called for it, so the key does
        // not start the activity's default back handling. If the menu was never built, the key
        // does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (materialDialog != null) {
                if (materialDialog.isShowing()) {
                    materialDialog.dismiss();
                } else {
                    materialDialog.show();
                }
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        Log.i("tag-------------", "on touching");

        boolean isStatusView;

        // Any touch on any listened view marks the layout as changed, even a tap that moves
        // nothing.
        dirty = true;

        // Raw screen coordinates are used because moving a view shifts its local coordinate space.
        // Deltas between raw points stay correct while the view moves under the finger.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // There are three branches: the resize handle, the main screen, and everything else,
        // meaning the buttons and the two status labels.
        if (v.getId() == resizeHandle.getId()) {
            switch (event.getAction()) {
                // Only ACTION_MOVE does any work here. The handle's ACTION_DOWN just records
                // lastRawX and lastRawY at the end of this method.
                case MotionEvent.ACTION_MOVE:
                    // Horizontal drag resizes both width and height
                    int dx = x - lastRawX;

                    // Left and top stay fixed, and the same dx is added to both width and height.
                    // For example, a 100×60 view dragged 20 px right becomes 120×80, and dragging
                    // left shrinks it by the same amounts.
                    int newLeft = selectedView.getLeft();
                    int newTop = selectedView.getTop();
                    int newRight = newLeft + selectedView.getWidth() + dx;
                    int newBottom = newTop + (selectedView.getHeight() + dx);

                    // A resize that would push any edge outside the area is dropped whole. Because
                    // the test uses >=, the right and bottom edges must stay strictly inside
                    // areaWidth and areaHeight.
                    boolean outOfBounds = (newLeft < 0 || newTop < 0 || newRight >= areaWidth || newBottom >= areaHeight);
                    if (!outOfBounds) {
                        selectedView.layout(newLeft, newTop, newRight, newBottom);
                        selectedView.invalidate();

                        // The handle is moved again so it follows the view's new top-right corner.
                        showHandle(selectedView, true);
                    }
                    break;
            }
        } else if (v == mainScreenView) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setViewSelected(mainScreenView, true);

                    // The handle appears only in "custom" mode. That is the only mode in which
                    // computeScreenRect keeps a stored size instead of recomputing one.
                    if (screenSizeMode.equals("custom")) {
                        showHandle(mainScreenView, true);
                    } else {
                        showHandle(mainScreenView, false);
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    int dx = x - lastRawX;
                    int dy = y - lastRawY;

                    // Unlike buttons, the main screen is clamped rather than refused, so it slides
                    // along an edge. For example, with areaWidth 1920, a width of 800, a left edge
                    // of 1100 and dx +50, newRight is 1950, which is then set to 1920 with left
                    // 1120.
                    int newLeft = mainScreenView.getLeft() + dx;
                    int newTop = mainScreenView.getTop() + dy;
                    int newRight = newLeft + mainScreenView.getWidth();
                    int newBottom = newTop + mainScreenView.getHeight();

                    if (newTop < 0) {
                        newTop = 0;
                        newBottom = newTop + mainScreenView.getHeight();
                    }
                    if (newBottom > areaHeight) {
                        newBottom = areaHeight;
                        newTop = newBottom - mainScreenView.getHeight();
                    }
                    if (newLeft < 0) {
                        newLeft = 0;
                        newRight = newLeft + mainScreenView.getWidth();
                    }
                    if (newRight > areaWidth) {
                        newRight = areaWidth;
                        newLeft = newRight - mainScreenView.getWidth();
                    }

                    mainScreenView.layout(newLeft, newTop, newRight, newBottom);

                    if (screenSizeMode.equals("custom")) {
                        showHandle(v, true);
                    }

                    break;
            }

            // selectedView is set only in "custom" mode, so in fixed modes a handle drag can never
            // resize the main screen.
            if (screenSizeMode.equals("custom")) {
                selectedView = v;
            }
        } else {
            // The battery and time labels can be dragged, but they never get the handle and never
            // become selectedView.
            isStatusView = (v == batteryView || v == timeView);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setViewSelected(v, true);
                    showHandle(v, !isStatusView);
                    break;

                case MotionEvent.ACTION_MOVE:
                    int dx = x - lastRawX;
                    int dy = y - lastRawY;

                    int newLeft = v.getLeft() + dx;
                    int newTop = v.getTop() + dy;
                    int newRight = newLeft + v.getWidth();
                    int newBottom = newTop + v.getHeight();

                    // A move that would put any edge outside the area is ignored entirely. A fast
                    // drag toward an edge therefore stops short instead of snapping to the edge.
                    boolean outOfBounds = (newLeft < 0 || newTop < 0 || newRight >= areaWidth || newBottom >= areaHeight);

                    if (!outOfBounds) {
                        v.layout(newLeft, newTop, newRight, newBottom);

                        showHandle(v, !isStatusView);
                    }

                    break;
            }

            if (!isStatusView) {
                selectedView = v;
            }
        }

        // These are updated after every event, so the first ACTION_MOVE delta is measured from the
        // ACTION_DOWN point.
        lastRawX = x;
        lastRawY = y;

        // Returning true consumes every event, so the whole gesture keeps arriving here and the
        // buttons' own press handling never runs.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (bannerAd != null) {
            // Ad views are paused and resumed together with the activity.
            bannerAd.resume();
        }
        if (applovinBanner != null) {
            applovinBanner.c();
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen clears the change flag. Changes that were not saved are not written
        // anywhere.
        dirty = false;

        if (bannerAd != null) {
            bannerAd.pause();
        }
        if (applovinBanner != null) {
            applovinBanner.b();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (applovinBanner != null) {
            applovinBanner.d();
        }

        // Dialogs still showing are dismissed before destruction so their windows do not outlive
        // the activity.
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    private void showLayoutMenu() {
        MaterialSimpleListAdapter menuAdapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                // The index follows the order of the add calls below: 0 is screen size, 1 is
                // button size, 2 is reset, 3 is exit without saving and 4 is save.
                switch (index) {
                    case 0:
                        // Each size dialog opens first, and then the menu is dismissed so the
                        // dialog is left on screen alone.
                        showScreenSizeDialog();
                        materialDialog.dismiss();
                        break;

                    case 2:
                        // Reset clears the stored layout and restarts the activity, so the views
                        // come back in their default positions.
                        resetLayout();
                        break;

                    case 3:
                        finish();
                        break;

                    case 4:
                        // The layout is written before finish(), so the next screen that reads
                        // AppSettings sees the new regions.
                        saveLayout();
                        finish();
                        break;

                    case 5:
                        materialDialog.dismiss();
                        break;

                    case 1:
                        showButtonSizeDialog();
                        materialDialog.dismiss();
                        break;
                }
            }
        });

        menuAdapter.add(new MaterialSimpleListItem.Builder(this).content(R.string.screen_size).icon(R.drawable.ic_menu_screen_size).backgroundColor(0).build());
        menuAdapter.add(new MaterialSimpleListItem.Builder(this).content(R.string.customize_button_size).icon(R.drawable.ic_menu_screen_size).backgroundColor(0).build());
        menuAdapter.add(new MaterialSimpleListItem.Builder(this).content(R.string.reset).icon(R.drawable.ic_menu_reset).backgroundColor(0).build());
        menuAdapter.add(new MaterialSimpleListItem.Builder(this).content(R.string.exit_without_saving).icon(R.drawable.ic_menu_exit).backgroundColor(0).build());
        menuAdapter.add(new MaterialSimpleListItem.Builder(this).content(R.string.save).icon(R.drawable.ic_menu_save_layout).backgroundColor(0).build());

        MaterialDialog.Builder menu = new MaterialDialog.Builder(this);
        menu.adapter(menuAdapter, null);
        materialDialog = menu.build();
        // A dialog window flagged as not focusable does not take input focus from the activity
        // window. The same flag is used on both size dialogs.
        materialDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void showScreenSizeDialog() {
        // The entries and values arrays are parallel, so entry i is the label for value i.
        String[] originalMenus = getResources().getStringArray(R.array.system_layout_screen_size_entries);
        final String[] originalValues = getResources().getStringArray(R.array.system_layout_screen_size_values);
        // The selection holds at most one index and stays empty until the user taps a row.
        // Pressing OK without tapping keeps the current mode.
        final List<Integer> selection = new ArrayList<>();

        // The row matching the current mode is preselected. If no value matches, row 0 is
        // preselected.
        int checked = 0;
        for (int i = 0; i < originalValues.length; i++) {
            if (screenSizeMode.equals(originalValues[i])) {
                checked = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.screen_size);
        builder.setSingleChoiceItems(originalMenus, checked, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selection.clear();
                selection.add(which);
            }
        });
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!selection.isEmpty()) {
                    int selected = selection.get(0);

                    // The view is recomputed only when the mode actually changes. Its current
                    // bounds are passed as if they were stored. In an original mode the new size
                    // is centred on the old centre. For example, a view at 0,0,800,600 switched to
                    // x2 of 256×224 becomes 512×448 at left 400-256=144 and top 300-224=76.
                    if (!screenSizeMode.equals(originalValues[selected])) {
                        screenSizeMode = originalValues[selected];

                        dirty = true;

                        // The label is updated first, so the resized view already shows the new
                        // mode name.
                        updateScreenSizeLabel();
                        computeScreenRect(mainScreenView.getLeft(), mainScreenView.getTop(),
                                mainScreenView.getRight(), mainScreenView.getBottom());
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        alertDialog = builder.create();
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();
    }

    private void showButtonSizeDialog() {
        String[] originalMenus = getResources().getStringArray(R.array.system_layout_button_size_entries);
        final String[] originalValues = getResources().getStringArray(R.array.system_layout_button_size_values);
        final List<Integer> selection = new ArrayList<>();

        int checked = 0;
        for (int i = 0; i < originalValues.length; i++) {
            if (buttonSizeValue.equals(originalValues[i])) {
                checked = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.screen_size);
        builder.setSingleChoiceItems(originalMenus, checked, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selection.clear();
                selection.add(which);
            }
        });
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!selection.isEmpty()) {
                    int selected = selection.get(0);
                    // Unlike the screen dialog, the value is applied even when it is unchanged.
                    // Because scaling starts from originalBounds, applying the same factor again
                    // gives the same sizes.
                    buttonSizeValue = originalValues[selected];

                    dirty = true;

                    // The values array must hold numeric strings such as "1.5". Float.valueOf
                    // throws NumberFormatException for any other text.
                    float scale = Float.valueOf(buttonSizeValue);
                    // Scaling needs originalBounds, which the first focus fills before the menu
                    // can be reached.
                    scaleButtons(scale);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        alertDialog = builder.create();
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();
    }

    private void setupButtons() {
        dirty = false;

        resizeHandle = (ImageButton) findViewById(R.id.resize_handle);
        // The handle starts hidden. showHandle places it and shows it on demand.
        if (resizeHandle != null) {
            resizeHandle.setVisibility(View.INVISIBLE);
            resizeHandle.setOnTouchListener(this);
        }

        // Clearing originalBounds makes onWindowFocusChanged capture the button sizes again on the
        // next focus.
        originalBounds = null;

        // Keys are the input type numbers that saveLayout() maps to InputKey values
        buttonViews = new HashMap<>();
        // Every id here must resolve to a view. Later code calls methods on these entries without
        // null checks.
        buttonViews.put(String.valueOf(0), findViewById(R.id.key_a));
        buttonViews.put(String.valueOf(1), findViewById(R.id.key_b));
        buttonViews.put(String.valueOf(24), findViewById(R.id.key_c));
        buttonViews.put(String.valueOf(2), findViewById(R.id.key_start));
        buttonViews.put(String.valueOf(3), findViewById(R.id.key_select));
        buttonViews.put(String.valueOf(12), findViewById(R.id.key_x));
        buttonViews.put(String.valueOf(13), findViewById(R.id.key_y));
        buttonViews.put(String.valueOf(25), findViewById(R.id.key_z));
        buttonViews.put(String.valueOf(14), findViewById(R.id.key_l));
        buttonViews.put(String.valueOf(15), findViewById(R.id.key_r));
        buttonViews.put(String.valueOf(26), findViewById(R.id.key_l2));
        buttonViews.put(String.valueOf(27), findViewById(R.id.key_r2));
        buttonViews.put(String.valueOf(16), findViewById(R.id.key_arrow_keys));
        buttonViews.put(String.valueOf(17), findViewById(R.id.key_arrow_keys_y));
        buttonViews.put(String.valueOf(28), findViewById(R.id.key_ab));
        buttonViews.put(String.valueOf(29), findViewById(R.id.key_l3));
        buttonViews.put(String.valueOf(30), findViewById(R.id.key_r3));
        buttonViews.put(String.valueOf(31), findViewById(R.id.key_mic));
        buttonViews.put(String.valueOf(32), findViewById(R.id.key_lstick));
        buttonViews.put(String.valueOf(33), findViewById(R.id.key_rstick));
        buttonViews.put(String.valueOf(34), findViewById(R.id.key_c1));
        buttonViews.put(String.valueOf(35), findViewById(R.id.key_c2));
        buttonViews.put(String.valueOf(36), findViewById(R.id.key_c3));
        buttonViews.put(String.valueOf(37), findViewById(R.id.key_c4));
        buttonViews.put(String.valueOf(38), findViewById(R.id.key_z_trigger));
        buttonViews.put(String.valueOf(39), findViewById(R.id.key_macro));

        // Input numbers 0, 1, 2 and 16 are enabled for every console. The blocks below add further
        // ids only when the console or a preference calls for them.
        visibleButtonIds = new ArrayList<>();
        visibleButtonIds.add(0);
        visibleButtonIds.add(1);
        visibleButtonIds.add(2);

        visibleButtonIds.add(16);

        // Listeners are attached to every button, including ones hidden below. Hidden views stay
        // INVISIBLE and are never measured or saved, because their ids are not in
        // visibleButtonIds.
        buttonViews.get(String.valueOf(0)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(1)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(24)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(2)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(3)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(12)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(13)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(25)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(14)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(15)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(26)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(27)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(16)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(17)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(28)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(29)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(30)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(31)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(32)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(33)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(34)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(35)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(36)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(37)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(38)).setOnTouchListener(this);
        buttonViews.get(String.valueOf(39)).setOnTouchListener(this);

        // Each block below either enables an id or hides its view. No id is both enabled and
        // hidden by the same block.
        boolean checkboxInputAbDetect = prefs.getBoolean("checkbox_input_ab_detect_key", true);
        if (checkboxInputAbDetect) {
            visibleButtonIds.add(28);
        } else {
            buttonViews.get(String.valueOf(28)).setVisibility(View.INVISIBLE);
        }

        if (inputConfig.hasSelectButton()) {
            visibleButtonIds.add(3);
        } else {
            buttonViews.get(String.valueOf(3)).setVisibility(View.INVISIBLE);
        }

        // Input 17 is shown only for the "WSC" console.
        if (!inputConfig.isConsole("WSC")) {
            buttonViews.get(String.valueOf(17)).setVisibility(View.INVISIBLE);
        } else {
            visibleButtonIds.add(17);
        }

        if (inputConfig.hasXYButtons()) {
            visibleButtonIds.add(12);
            visibleButtonIds.add(13);
        } else {
            buttonViews.get(String.valueOf(12)).setVisibility(View.INVISIBLE);
            buttonViews.get(String.valueOf(13)).setVisibility(View.INVISIBLE);
        }

        if (inputConfig.hasLRButtons()) {
            visibleButtonIds.add(14);
            visibleButtonIds.add(15);
        } else {
            buttonViews.get(String.valueOf(14)).setVisibility(View.INVISIBLE);
            buttonViews.get(String.valueOf(15)).setVisibility(View.INVISIBLE);
        }

        if (inputConfig.hasExtraButtons()) {
            visibleButtonIds.add(24);
            visibleButtonIds.add(25);
        } else {
            buttonViews.get(String.valueOf(24)).setVisibility(View.INVISIBLE);
            buttonViews.get(String.valueOf(25)).setVisibility(View.INVISIBLE);
        }

        // The "N64" console enables inputs 34 to 38, and every other console hides them.
        if (inputConfig.isConsole("N64")) {
            visibleButtonIds.add(34);
            visibleButtonIds.add(35);
            visibleButtonIds.add(36);
            visibleButtonIds.add(37);
            visibleButtonIds.add(38);
        } else {
            buttonViews.get(String.valueOf(34)).setVisibility(View.INVISIBLE);
            buttonViews.get(String.valueOf(35)).setVisibility(View.INVISIBLE);
            buttonViews.get(String.valueOf(36)).setVisibility(View.INVISIBLE);
            buttonViews.get(String.valueOf(37)).setVisibility(View.INVISIBLE);
            buttonViews.get(String.valueOf(38)).setVisibility(View.INVISIBLE);
        }

        // Input 32 is enabled for "N64" unconditionally, and for "PSX" only when its preference is
        // on. Every other console hides it.
        if (inputConfig.isConsole("PSX") || inputConfig.isConsole("N64")) {
            if (inputConfig.isConsole("N64")) {
                visibleButtonIds.add(32);
            } else {
                boolean checkboxAnalogStickLPsx = prefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false);
                if (checkboxAnalogStickLPsx) {
                    visibleButtonIds.add(32);
                } else {
                    buttonViews.get(String.valueOf(32)).setVisibility(View.INVISIBLE);
                }
            }
        } else {
            buttonViews.get(String.valueOf(32)).setVisibility(View.INVISIBLE);
        }

        // Input 33 is enabled only for "PSX" with its preference on.
        if (!inputConfig.isConsole("PSX")) {
            buttonViews.get(String.valueOf(33)).setVisibility(View.INVISIBLE);
        } else {
            boolean checkboxAnalogStickRPsx = prefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false);
            if (checkboxAnalogStickRPsx) {
                visibleButtonIds.add(33);
            } else {
                buttonViews.get(String.valueOf(33)).setVisibility(View.INVISIBLE);
            }
        }

        // For "PSX", inputs 26 and 27 are always enabled, 29 and 30 depend on a preference, and
        // the face and shoulder buttons get console-specific images from getButtonImage.
        if (!inputConfig.isConsole("PSX")) {
            buttonViews.get(String.valueOf(26)).setVisibility(View.INVISIBLE);
            buttonViews.get(String.valueOf(27)).setVisibility(View.INVISIBLE);
            buttonViews.get(String.valueOf(29)).setVisibility(View.INVISIBLE);
            buttonViews.get(String.valueOf(30)).setVisibility(View.INVISIBLE);
        } else {
            visibleButtonIds.add(26);
            visibleButtonIds.add(27);
            boolean checkboxInputL3R3Psx = prefs.getBoolean("key_checkbox_input_l3r3_psx", false);
            if (checkboxInputL3R3Psx) {
                visibleButtonIds.add(29);
                visibleButtonIds.add(30);
            } else {
                buttonViews.get(String.valueOf(29)).setVisibility(View.INVISIBLE);
                buttonViews.get(String.valueOf(30)).setVisibility(View.INVISIBLE);
            }

            ((ImageButton) buttonViews.get(String.valueOf(0))).setImageResource(inputConfig.getButtonImage(0, false));
            ((ImageButton) buttonViews.get(String.valueOf(1))).setImageResource(inputConfig.getButtonImage(1, false));
            ((ImageButton) buttonViews.get(String.valueOf(12))).setImageResource(inputConfig.getButtonImage(12, false));
            ((ImageButton) buttonViews.get(String.valueOf(13))).setImageResource(inputConfig.getButtonImage(13, false));
            ((ImageButton) buttonViews.get(String.valueOf(14))).setImageResource(inputConfig.getButtonImage(14, false));
            ((ImageButton) buttonViews.get(String.valueOf(15))).setImageResource(inputConfig.getButtonImage(15, false));
            ((ImageButton) buttonViews.get(String.valueOf(28))).setImageResource(inputConfig.getButtonImage(28, false));
        }

        // Input 31 is enabled only on "NES" with the preference on. The preference is read for
        // every console, but only "NES" uses it.
        boolean checkboxEnableMicNes = prefs.getBoolean("key_checkbox_core_enable_mic_nes", false);
        if (!inputConfig.isConsole("NES") || !checkboxEnableMicNes) {
            buttonViews.get(String.valueOf(31)).setVisibility(View.INVISIBLE);
        } else {
            visibleButtonIds.add(31);
        }

        // The macro preference key is per console, because appendConsoleSuffix adds the console
        // suffix to the base key.
        boolean checkboxInputEnableMacro = prefs.getBoolean(inputConfig.appendConsoleSuffix("key_checkbox_input_enable_macro"), false);
        if (!checkboxInputEnableMacro) {
            buttonViews.get(String.valueOf(39)).setVisibility(View.INVISIBLE);
        } else {
            visibleButtonIds.add(39);
        }

        // The stored opacity is a percentage that is converted to a 0 to 1 alpha. For example, 60
        // becomes 0.6, and the default of 100 means fully opaque.
        int vpadAlpha = prefs.getInt("pref_vpad_alpha_key", 100);
        float alpha = vpadAlpha / 100.0f;
        buttonViews.get(String.valueOf(0)).setAlpha(alpha);
        buttonViews.get(String.valueOf(1)).setAlpha(alpha);
        buttonViews.get(String.valueOf(24)).setAlpha(alpha);
        buttonViews.get(String.valueOf(2)).setAlpha(alpha);
        buttonViews.get(String.valueOf(3)).setAlpha(alpha);
        buttonViews.get(String.valueOf(12)).setAlpha(alpha);
        buttonViews.get(String.valueOf(13)).setAlpha(alpha);
        buttonViews.get(String.valueOf(25)).setAlpha(alpha);
        buttonViews.get(String.valueOf(14)).setAlpha(alpha);
        buttonViews.get(String.valueOf(15)).setAlpha(alpha);
        buttonViews.get(String.valueOf(26)).setAlpha(alpha);
        buttonViews.get(String.valueOf(27)).setAlpha(alpha);
        buttonViews.get(String.valueOf(29)).setAlpha(alpha);
        buttonViews.get(String.valueOf(30)).setAlpha(alpha);
        buttonViews.get(String.valueOf(16)).setAlpha(alpha);
        buttonViews.get(String.valueOf(17)).setAlpha(alpha);
        buttonViews.get(String.valueOf(31)).setAlpha(alpha);
        buttonViews.get(String.valueOf(32)).setAlpha(alpha);
        buttonViews.get(String.valueOf(33)).setAlpha(alpha);
        buttonViews.get(String.valueOf(34)).setAlpha(alpha);
        buttonViews.get(String.valueOf(35)).setAlpha(alpha);
        buttonViews.get(String.valueOf(36)).setAlpha(alpha);
        buttonViews.get(String.valueOf(37)).setAlpha(alpha);
        buttonViews.get(String.valueOf(38)).setAlpha(alpha);
        buttonViews.get(String.valueOf(39)).setAlpha(alpha);

        // Only the scale string is read here. It takes effect when layoutButtons runs after the
        // first focus.
        loadButtonSize();
    }

    private void showHandle(View view, boolean show) {
        if (show) {
            // The handle's default position puts its left edge at the view's right edge and its
            // bottom at the view's top, just outside the top-right corner. newLeft and newTop are
            // then reused as correction offsets added to that position.
            int newLeft = view.getRight();
            int newTop = view.getTop() - resizeHandle.getHeight();

            // Keep the handle inside the area: shift it left or down when needed
            if (newLeft + resizeHandle.getWidth() > areaWidth) {
                // A shift of minus the handle width pulls the handle back over the view. For
                // example, with areaWidth 1080, a view right edge of 1050 and a handle 64 px wide,
                // 1114 exceeds 1080, so the handle spans 986 to 1050.
                newLeft = -resizeHandle.getWidth();
            } else {
                newLeft = 0;
            }
            if (newTop < 0) {
                // When there is no room above the view, the handle drops by its own height so that
                // it overlaps the view's top edge instead.
                newTop = resizeHandle.getHeight();
            } else {
                newTop = 0;
            }

            resizeHandle.layout(view.getRight() + newLeft, view.getTop() - resizeHandle.getHeight() + newTop,
                    view.getRight() + newLeft + resizeHandle.getWidth(), view.getTop() - resizeHandle.getHeight() + newTop + resizeHandle.getHeight());
            resizeHandle.setVisibility(View.VISIBLE);
            resizeHandle.invalidate();
        } else {
            resizeHandle.setVisibility(View.INVISIBLE);
        }
    }

    private void setViewSelected(View view, boolean selected) {
        // Selecting a view first clears the selected state on every listed button, the main screen
        // and both labels, so only the new view appears selected. Deselecting changes only the
        // given view.
        if (selected) {
            buttonViews.get(String.valueOf(0)).setSelected(false);
            buttonViews.get(String.valueOf(1)).setSelected(false);
            buttonViews.get(String.valueOf(24)).setSelected(false);
            buttonViews.get(String.valueOf(2)).setSelected(false);
            buttonViews.get(String.valueOf(3)).setSelected(false);
            buttonViews.get(String.valueOf(12)).setSelected(false);
            buttonViews.get(String.valueOf(13)).setSelected(false);
            buttonViews.get(String.valueOf(25)).setSelected(false);
            buttonViews.get(String.valueOf(14)).setSelected(false);
            buttonViews.get(String.valueOf(15)).setSelected(false);
            buttonViews.get(String.valueOf(26)).setSelected(false);
            buttonViews.get(String.valueOf(27)).setSelected(false);
            buttonViews.get(String.valueOf(29)).setSelected(false);
            buttonViews.get(String.valueOf(30)).setSelected(false);
            buttonViews.get(String.valueOf(16)).setSelected(false);
            buttonViews.get(String.valueOf(17)).setSelected(false);
            buttonViews.get(String.valueOf(28)).setSelected(false);
            buttonViews.get(String.valueOf(31)).setSelected(false);
            buttonViews.get(String.valueOf(32)).setSelected(false);
            buttonViews.get(String.valueOf(33)).setSelected(false);
            buttonViews.get(String.valueOf(34)).setSelected(false);
            buttonViews.get(String.valueOf(35)).setSelected(false);
            buttonViews.get(String.valueOf(36)).setSelected(false);
            buttonViews.get(String.valueOf(37)).setSelected(false);
            buttonViews.get(String.valueOf(38)).setSelected(false);
            buttonViews.get(String.valueOf(39)).setSelected(false);

            mainScreenView.setSelected(false);
            batteryView.setSelected(false);
            timeView.setSelected(false);
        }

        view.setSelected(selected);
    }

    private void setupMainScreen() {
        // The core is loaded and created before its maximum width and height are read. Those sizes
        // give the initial layout params here and the unit size for the original modes.
        EmuRouter.loadSystemEnabled(this);
        EmuRouter.createCore();

        int bitmapWidth = EmuRouter.getMaxWidth();
        int bitmapHeight = EmuRouter.getMaxHeight();
        Log.d(logTag, "Emu bitmap: width = " + bitmapWidth + ", height = " + bitmapHeight);

        mainScreenView = new TextView(this);

        mainScreenView.setOnTouchListener(this);
        // The main screen is drawn half transparent in cyan, so buttons placed over it stay
        // visible while editing.
        mainScreenView.setAlpha(0.5f);
        mainScreenView.setBackgroundColor(Color.CYAN);

        // This must follow the creation of mainScreenView, because updateScreenSizeLabel sets its
        // text.
        loadScreenSize();

        RelativeLayout content = (RelativeLayout) findViewById(R.id.contents_area);
        if (content != null) {
            // Index 1 makes it the second child, so later children are drawn over it. Its start
            // size is the core's bitmap size, and layoutMainScreen repositions it after focus.
            content.addView(mainScreenView, 1, new ViewGroup.LayoutParams(bitmapWidth, bitmapHeight));
        }
    }

    private void loadScreenSize() {
        // The screen-size key is per console. "normal" is the default when nothing is stored.
        screenSizeMode = prefs.getString(inputConfig.appendConsoleSuffix("key_list_settings_layout_screen_size"), "normal");

        updateScreenSizeLabel();
    }

    private void updateScreenSizeLabel() {
        String[] originalMenus = getResources().getStringArray(R.array.system_layout_screen_size_entries);
        String[] originalValues = getResources().getStringArray(R.array.system_layout_screen_size_values);

        int checked = 0;
        // This is a linear search for the value matching the current mode. The label shown is the
        // entry at the same index.
        while (checked < originalMenus.length && !screenSizeMode.equals(originalValues[checked])) {
            checked++;
        }

        ((TextView) mainScreenView).setText(originalMenus[checked].toString());
        ((TextView) mainScreenView).setTextColor(Color.WHITE);
    }

    private void loadButtonSize() {
        // The button scale is stored separately for each orientation and console. For example, in
        // portrait the key is the portrait key with the console suffix appended.
        int orientation = getResources().getConfiguration().orientation;

        String buttonSizeKey;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            buttonSizeKey = "key_list_settings_layout_button_size_" + "portrait";
        } else {
            buttonSizeKey = "key_list_settings_layout_button_size_" + "landscape";
        }

        buttonSizeValue = prefs.getString(inputConfig.appendConsoleSuffix(buttonSizeKey), "1");
    }

    private void setupStatusViews() {
        // Both labels are hidden unless their preferences are on. A hidden label can still be
        // saved, with its visible flag false.
        boolean showBattery = prefs.getBoolean("checkbox_show_screen_battery_soc", false);
        boolean showTime = prefs.getBoolean("checkbox_show_screen_time", false);

        batteryView = (TextView) findViewById(R.id.soc);
        batteryView.setVisibility(showBattery ? View.VISIBLE : View.INVISIBLE);
        batteryView.setOnTouchListener(this);

        timeView = (TextView) findViewById(R.id.time);
        timeView.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);
        timeView.setOnTouchListener(this);
    }

    /**
     * Each visible button is placed from the region ControllerOverlay computes for its id, its
     * size at first focus and the area size. The region's bounds and visibility flag are applied
     * directly.
     */
    private void layoutButtons() {
        for (int i = 0; i < visibleButtonIds.size(); i++) {
            int buttonId = visibleButtonIds.get(i);
            View button = buttonViews.get(String.valueOf(buttonId));

            float scale = Float.valueOf(buttonSizeValue);
            // The button scale is folded into the density. For example, a density of 2.0 with a
            // stored scale of "1.5" passes 3.0 to ControllerOverlay.
            float scaledDensity = displayMetrics.density * scale;

            ControllerOverlay overlay = new ControllerOverlay(this, buttonId, scaledDensity);
            overlay.setViewport(originalBounds.get(String.valueOf(buttonId)).width(), originalBounds.get(String.valueOf(buttonId)).height(),
                    areaWidth, areaHeight);

            ButtonRegion region = overlay.getRegion();

            button.setVisibility(region.visible ? View.VISIBLE : View.INVISIBLE);
            button.layout(region.left, region.top, region.right, region.bottom);
        }
    }

    private void scaleButtons(float scale) {
        for (int i = 0; i < visibleButtonIds.size(); i++) {
            int buttonId = visibleButtonIds.get(i);
            View button = buttonViews.get(String.valueOf(buttonId));

            // The size starts from the width and height captured at first focus, so the factor is
            // absolute. For example, a 100×80 button at 1.5 becomes 150×120, however many times it
            // was scaled before.
            int width = originalBounds.get(String.valueOf(buttonId)).width();
            int height = originalBounds.get(String.valueOf(buttonId)).height();

            // Buttons on the right half keep their right edge, the others their left edge
            int left, right;
            // For example, with areaWidth 1920, a button at left 1700 and right 1800 keeps its
            // right edge of 1800 and at 1.5× width 100 gets left 1650. The top edge never moves,
            // so buttons grow downward.
            if (button.getLeft() > areaWidth / 2) {
                right = button.getRight();
                left = right - (int) (width * scale);
            } else {
                left = button.getLeft();
                right = left + (int) (width * scale);
            }

            int top = button.getTop();
            int bottom = top + (int) (height * scale);

            button.layout(left, top, right, bottom);
        }
    }

    private void measureArea() {
        View content = findViewById(R.id.contents_area);

        // The content size is read right after the system UI is hidden, while the view may not yet
        // have grown. Any bar still reported as shown has its size added back.
        areaWidth = content.getWidth();
        areaHeight = content.getHeight();
        Log.d(logTag, "contents mActAreaWidth = " + areaWidth + ", contents mActAreaHeight = " + areaHeight);

        if (!FileUtils.isStatusBarHidden(this)) {
            int statusBarHeight = FileUtils.getStatusBarHeight(this);
            Log.d(logTag, "statusBarHeight = " + statusBarHeight);
            areaHeight += statusBarHeight;
        }
        // A navigation bar at the bottom adds to the height, and a side bar adds to the width. For
        // example, 1080×1794 with a 63 px status bar and a 126 px bottom bar gives 1080×1983.
        if (!FileUtils.isNavigationBarHidden(this) && !FileUtils.isNavigationBarAbsent(this)) {
            int navigationBarHeight = FileUtils.getNavigationBarHeight(this);
            Log.d(logTag, "navigationBarHeight = " + navigationBarHeight);
            if (FileUtils.isNavigationBarAtBottom(this)) {
                areaHeight += navigationBarHeight;
            } else {
                areaWidth += navigationBarHeight;
            }
        }

        Log.d(logTag, "real mActAreaWidth = " + areaWidth + ", real mActAreaHeight = " + areaHeight);
    }

    private void layoutMainScreen() {
        Orientation orientation = currentOrientation();
        // These are the stored main-screen bounds for the current orientation. computeScreenRect
        // treats any negative coordinate as meaning nothing was stored.
        ButtonRegion mainScreenRegion = settings.getOverlayRegion(InputKey.MAIN_SCREEN, orientation);

        Rect screenRect = computeScreenRect(mainScreenRegion.left, mainScreenRegion.top,
                mainScreenRegion.right, mainScreenRegion.bottom);

        mainScreenView.layout(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom);
    }

    private Rect computeScreenRect(int left, int top, int right, int bottom) {
        // All four coordinates must be non-negative to count as a saved position. If any is
        // negative, the mode's default placement is used.
        boolean hasSavedPrefs = left >= 0 && top >= 0 && right >= 0 && bottom >= 0;
        int screenWidth;
        int screenHeight;
        int defaultLeft;
        int defaultTop;

        Rect screenRect = new Rect();

        // "full" fills the whole measured area from the origin, whatever the console's aspect
        // ratio.
        if (screenSizeMode.equals("full")) {
            screenWidth = areaWidth;
            screenHeight = areaHeight;

            defaultLeft = 0;
            defaultTop = 0;
        } else if (screenSizeMode.matches("original.*")) {
            int origWidth = EmuRouter.getMaxWidth();
            int origHeight = EmuRouter.getMaxHeight();

            // A plain "original" value, or any suffix not listed below, keeps scale 1, which is
            // the core's native size.
            int scale = 1;

            switch (screenSizeMode) {
                case "originalx2":
                    scale = 2;
                    break;
                case "originalx3":
                    scale = 3;
                    break;
                case "originalx4":
                    scale = 4;
                    break;
                default:
                    break;
            }

            screenWidth = origWidth * scale;
            screenHeight = origHeight * scale;

            if (hasSavedPrefs) {
                // The new size is centred on the centre of the given rectangle. In integer
                // division, odd widths lose half a pixel.
                defaultLeft = left + ((right - left) / 2) - (screenWidth / 2);
                defaultTop = top + ((bottom - top) / 2) - (screenHeight / 2);
            } else {
                // Without a saved position, portrait places the screen at the top and centres it
                // horizontally, while landscape centres it in both directions.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    defaultLeft = (areaWidth - screenWidth) / 2;
                    defaultTop = 0;
                } else {
                    defaultLeft = (areaWidth - screenWidth) / 2;
                    defaultTop = (areaHeight - screenHeight) / 2;
                }
            }
        } else if (screenSizeMode.equals("custom") && hasSavedPrefs) {
            // "custom" with a saved rectangle keeps its size and position exactly. "custom"
            // without one falls through to the console-ratio branch below.
            screenHeight = bottom - top;
            screenWidth = right - left;
            defaultTop = top;
            defaultLeft = left;
        } else {
            int ratioWidth;
            int ratioHeight;

            switch (screenSizeMode) {
                case "wide":
                    ratioWidth = 16;
                    ratioHeight = 9;
                    break;

                case "vga":
                    ratioWidth = 4;
                    ratioHeight = 3;
                    break;

                case "custom":
                case "normal":

                default:
                    // "custom", "normal" and any unknown mode use the console's own aspect ratio.
                    ratioWidth = inputConfig.getRatioWidth();
                    ratioHeight = inputConfig.getRatioHeight();
                    break;
            }

            if (areaHeight > areaWidth) {
                // Width is the limit, so the height follows the ratio
                screenHeight = ratioHeight * areaWidth / ratioWidth;
                screenWidth = areaWidth;
            } else {
                // Height is the limit, so the width follows the ratio
                screenWidth = ratioWidth * areaHeight / ratioHeight;
                screenHeight = areaHeight;
            }

            // Multiplying before dividing keeps precision. For example, landscape 1920×1080 at 4:3
            // gives a width of 4*1080/3=1440, and portrait 1080 wide at 4:3 gives a height of 810.
            // These clamps cut whichever side still overflows, for example a 3:4 ratio in a
            // 1080×1200 area gives a height of 1440, which is cut to 1200. Clamping does not keep
            // the ratio.
            if (screenHeight > areaHeight) {
                screenHeight = areaHeight;
            }
            if (screenWidth > areaWidth) {
                screenWidth = areaWidth;
            }

            // Portrait pins the screen to the top-left corner, while landscape centres it in the
            // area.
            if (areaHeight > areaWidth) {
                defaultTop = 0;
                defaultLeft = 0;
            } else {
                defaultLeft = (areaWidth - screenWidth) / 2;
                defaultTop = (areaHeight - screenHeight) / 2;
            }
        }

        // Use the default position when nothing is stored or the stored position doesn't fit
        if (!hasSavedPrefs || left + screenWidth > areaWidth || top + screenHeight > areaHeight) {
            // Only the right and bottom edges are tested here, because a saved left or top is
            // already known to be non-negative.
            top = defaultTop;
            left = defaultLeft;
        }

        // The view is laid out here directly, and the same rectangle is returned. layoutMainScreen
        // applies that returned rectangle again.
        mainScreenView.layout(left, top, left + screenWidth, top + screenHeight);
        screenRect.set(left, top, left + screenWidth, top + screenHeight);
        return screenRect;
    }

    private void layoutStatusViews() {
        Orientation orientation = currentOrientation();

        ButtonRegion socRegion = settings.getOverlayRegion(InputKey.SOC, orientation);
        // A label is moved only when all four stored coordinates are non-negative. Otherwise it
        // keeps its position from the XML layout.
        if (socRegion.left >= 0 && socRegion.top >= 0 && socRegion.right >= 0 && socRegion.bottom >= 0) {
            batteryView.layout(socRegion.left, socRegion.top, socRegion.right, socRegion.bottom);
        }

        ButtonRegion timeRegion = settings.getOverlayRegion(InputKey.TIME, orientation);
        if (timeRegion.left >= 0 && timeRegion.top >= 0 && timeRegion.right >= 0 && timeRegion.bottom >= 0) {
            timeView.layout(timeRegion.left, timeRegion.top, timeRegion.right, timeRegion.bottom);
        }
    }

    private void saveLayout() {
        // This maps the input numbers used as keys in buttonViews back to their InputKey values.
        HashMap<String, InputKey> buttonAndInputEvents = new HashMap<>();
        buttonAndInputEvents.put(String.valueOf(0), InputKey.INPUT_A);
        buttonAndInputEvents.put(String.valueOf(1), InputKey.INPUT_B);
        buttonAndInputEvents.put(String.valueOf(24), InputKey.INPUT_C);
        buttonAndInputEvents.put(String.valueOf(2), InputKey.INPUT_START);
        buttonAndInputEvents.put(String.valueOf(3), InputKey.INPUT_SELECT);
        buttonAndInputEvents.put(String.valueOf(12), InputKey.INPUT_X);
        buttonAndInputEvents.put(String.valueOf(13), InputKey.INPUT_Y);
        buttonAndInputEvents.put(String.valueOf(25), InputKey.INPUT_Z);
        buttonAndInputEvents.put(String.valueOf(14), InputKey.INPUT_L);
        buttonAndInputEvents.put(String.valueOf(15), InputKey.INPUT_R);
        buttonAndInputEvents.put(String.valueOf(26), InputKey.INPUT_L2);
        buttonAndInputEvents.put(String.valueOf(27), InputKey.INPUT_R2);
        buttonAndInputEvents.put(String.valueOf(29), InputKey.INPUT_L3);
        buttonAndInputEvents.put(String.valueOf(30), InputKey.INPUT_R3);
        buttonAndInputEvents.put(String.valueOf(16), InputKey.INPUT_ARROW_KEY);
        buttonAndInputEvents.put(String.valueOf(17), InputKey.INPUT_ARROW_KEY_Y);
        buttonAndInputEvents.put(String.valueOf(28), InputKey.INPUT_AB);
        buttonAndInputEvents.put(String.valueOf(31), InputKey.INPUT_MIC);
        buttonAndInputEvents.put(String.valueOf(32), InputKey.INPUT_ANALOG_STICK_L);
        buttonAndInputEvents.put(String.valueOf(33), InputKey.INPUT_ANALOG_STICK_R);
        buttonAndInputEvents.put(String.valueOf(34), InputKey.INPUT_C1);
        buttonAndInputEvents.put(String.valueOf(35), InputKey.INPUT_C2);
        buttonAndInputEvents.put(String.valueOf(36), InputKey.INPUT_C3);
        buttonAndInputEvents.put(String.valueOf(37), InputKey.INPUT_C4);
        buttonAndInputEvents.put(String.valueOf(38), InputKey.INPUT_Z_TRIGGER);
        buttonAndInputEvents.put(String.valueOf(39), InputKey.INPUT_MACRO);

        // Only enabled ids are written. Stored regions of inputs the current console hides are
        // left as they were.
        for (int i = 0; i < visibleButtonIds.size(); i++) {
            int buttonId = visibleButtonIds.get(i);

            InputKey inputKey = buttonAndInputEvents.get(String.valueOf(buttonId));
            View button = buttonViews.get(String.valueOf(buttonId));

            // The visible flag comes from the view itself, which layoutButtons may have set from
            // the overlay region's own visibility.
            boolean visible = (button.getVisibility() == View.VISIBLE);
            // Each region is stored with the current orientation, the measured areaHeight and the
            // view's horizontal scale, together with its pixel bounds.
            settings.saveRegion(inputKey, currentOrientation(), visible, areaHeight,
                    button.getLeft(), button.getTop(), button.getRight(),
                    button.getBottom(), button.getScaleX());
        }

        settings.saveRegion(InputKey.MAIN_SCREEN, currentOrientation(),
                mainScreenView.getVisibility() == View.VISIBLE, areaHeight,
                mainScreenView.getLeft(), mainScreenView.getTop(),
                mainScreenView.getRight(), mainScreenView.getBottom(),
                mainScreenView.getScaleX());

        settings.saveRegion(InputKey.SOC, currentOrientation(),
                batteryView.getVisibility() == View.VISIBLE, areaHeight,
                batteryView.getLeft(), batteryView.getTop(),
                batteryView.getRight(), batteryView.getBottom(),
                batteryView.getScaleX());

        settings.saveRegion(InputKey.TIME, currentOrientation(),
                timeView.getVisibility() == View.VISIBLE, areaHeight,
                timeView.getLeft(), timeView.getTop(),
                timeView.getRight(), timeView.getBottom(),
                timeView.getScaleX());

        // The mode is written back only when it differs from the stored one. apply() commits it to
        // disk asynchronously.
        String defaultMode = prefs.getString(inputConfig.appendConsoleSuffix("key_list_settings_layout_screen_size"), "normal");
        if (!defaultMode.equals(screenSizeMode)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(inputConfig.appendConsoleSuffix("key_list_settings_layout_screen_size"), screenSizeMode);
            editor.apply();
        }
    }

    private Orientation currentOrientation() {
        Orientation orientation;
        // Any configuration that is not landscape, including undefined, is treated as portrait.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = Orientation.LANDSCAPE;
                break;

            case Configuration.ORIENTATION_PORTRAIT:
            default:
                orientation = Orientation.PORTRAIT;
                break;
        }

        return orientation;
    }

    private void resetLayout() {
        // Stored regions are cleared before the restart, so the new instance places its views from
        // defaults.
        settings.clearLayout();
        dirty = false;
        restartActivity();
    }

    private void restartActivity() {
        // The same intent is reused, so the data string keeps the orientation the same after the
        // restart.
        Intent intent = getIntent();
        // Transition animations are suppressed on both sides of finish and start, so the restart
        // looks like an in-place refresh.
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    private void setupAds() {
        AdType.AdMode type = settings.getAdMode();
        // When no ads are needed, no ad view is created, and the lifecycle methods skip ad calls
        // because both ad fields stay null.
        if (type == AdType.AdMode.NOT_NEED) {
            return;
        }
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_container);
        if (adContainer != null) {
            // "WARNING" mode inserts an AppLovin banner view at the top of the container. Every
            // other mode that needs ads uses BannerAd with the smart banner size.
            if (type == AdType.AdMode.WARNING) {
                applovinBanner = new AppLovinAdView(f.a, this);
                adContainer.addView(applovinBanner, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        r.a(this, f.a.b()));
                applovinBanner.setLayoutParams(params);
                applovinBanner.a();
            } else {
                bannerAd = new BannerAd(this, getString(R.string.banner_ad_unit_id), AdSize.SMART_BANNER, "LayoutAdjustActivity");
                adContainer.addView(bannerAd.getView(), 0);
                // The banner view is attached before load() is called.
                bannerAd.load();
            }
        }
    }
}
