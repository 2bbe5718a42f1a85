/*
 * Extracts the archive named by the "FILE" intent extra into a destination directory and registers
 * the usable results with the app. onCreate picks a writable destination, and the user can replace
 * it through ExtractDirDialog. startExtraction runs an ExtractTask that calls back
 * onExtractFinished or onExtractFailed on this activity. The progress bar, status text,
 * extracted-file list and the inProgress and newFileAdded flags are static, so an instance
 * recreated in the same process keeps them. While inProgress is true, finish, a new extraction and
 * the directory picker are refused. The screen also hosts a banner ad sized by orientation and
 * shows external storage usage.
 */
package com.cyderel.retrobox;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clashOfSuper.heroesMarvelCap.R;
import com.google.android.gms.ads.AdSize;
import com.cyderel.retrobox.ads.BannerAd;
import com.cyderel.retrobox.ads.AdType;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.extract.ExtractDirDialog;
import com.cyderel.retrobox.extract.ExtractTask;
import com.cyderel.retrobox.utility.FileUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Work of this class corresponds to File decompression
 */
public class FileDecActivity extends AppCompatActivity implements
        View.OnClickListener, ExtractTask.ExtractListener {
    private final String logTag = FileDecActivity.class.getSimpleName();

    /**
     * Rebuilt by each finished extraction and read by showResultDialog to list the added file
     * names; static, so it outlives the instance that started the task.
     */
    private static volatile ArrayList<File> extractedFiles;
    /**
     * Static, but reassigned to the current instance's view in every onCreate, so the callbacks of
     * a running task drive whichever bar is on screen.
     */
    private static volatile SmoothProgressBar progressBar;
    /**
     * Static and set to null in onDestroy, so setStatusText does nothing while no instance is
     * alive.
     */
    private static volatile TextView statusText;
    /**
     * True if file extraction is in progress
     */
    private static volatile boolean inProgress;

    /**
     * True if a new file was added
     */
    private static volatile boolean newFileAdded;

    /**
     * Activity state save key
     */
    private final String inProgressKey = "IN_PROGRESS";

    /**
     * Activity state save key
     */
    private final String extractDestDirKey = "EXTRACT_DEST_DIR";

    // Handler is used to update the destination text from the directory dialog callback
    private Handler handler;
    /**
     * A fresh task is created for each extraction in startExtraction, with this activity as its
     * listener.
     */
    private ExtractTask extractTask;

    /**
     * Path of source/archive file
     */
    private String filePath;

    /**
     * Directory where the extracted files are stored
     */
    private String extractDestDir;

    /**
     * Shows information dialogs
     */
    private AlertDialog alertDialog;

    /**
     * Shows information in notification bar
     */
    private NotificationManager notificationManager;

    /**
     * Used to register each accepted extracted file through addFile and to read the ad mode in
     * updateAdBanner.
     */
    private AppSettings storageHelper;

    /**
     * Checks which extracted paths are taken over
     */
    private ConsoleSettings pathFilter;

    /**
     * Shows AdMob advertisements
     */
    private BannerAd adBanner;

    /**
     * Dialog to show editable directory path
     */
    private Dialog dirDialog;

    // True if initial banner was shown
    private boolean adLoaded;

    /**
     * Initializes the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_dec);
        setupToolbar();

        // Get file path from intent extra
        filePath = getIntent().getStringExtra("FILE");
        // Reset on every creation, including recreation from saved state, so the result sent by
        // finish covers only files added since then.
        newFileAdded = false;
        // Computed from the source path; onRestoreInstanceState later replaces it with the saved
        // value when one exists.
        extractDestDir = chooseExtractDir(filePath);

        // Set information texts
        EditText fileNameText = (EditText) findViewById(R.id.file_dec_file_text);
        fileNameText.setText(filePath);
        EditText destinationPath = (EditText) findViewById(R.id.file_dec_destination_text);
        destinationPath.setText(extractDestDir);

        storageHelper = new AppSettings(this);
        pathFilter = new ConsoleSettings(this);

        // Bound to this instance's view; onDestroy stops and hides it through hideProgress.
        progressBar = (SmoothProgressBar) findViewById(R.id.progress_bar_file_dec);
        extractTask = new ExtractTask(this);
        // The flag is static: an instance recreated from saved state keeps it while this
        // process's task runs. A new start, or a process started again after being killed, runs
        // no task.
        inProgress = savedInstanceState != null && inProgress;
        statusText = (TextView) findViewById(R.id.status_text);

        // Created on the main thread, so runnables posted from the directory dialog callback
        // update the EditText on the UI thread.
        handler = new Handler();
        // Cleared so the first window focus gain builds the banner, once the layout height is
        // known.
        adLoaded = false;

        bindButtons();
        // Fills the storage usage text once at start; onExtractFinished refreshes it after files
        // are written.
        updateStorageInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Both values go into the bundle that onRestoreInstanceState reads after recreation.
            outState.putBoolean(inProgressKey, inProgress);
            outState.putString(extractDestDirKey, extractDestDir);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(inProgressKey)) {
                // Stays true only when the static flag and the saved flag are both true. Example:
                // static true and saved true gives true; in a restarted process the static flag is
                // false, so the result is false and no progress is shown.
                inProgress = inProgress && savedInstanceState.getBoolean(inProgressKey);
            }
            if (savedInstanceState.containsKey(extractDestDirKey)) {
                extractDestDir = savedInstanceState.getString(extractDestDirKey);
            }

            // Restarts the animation and status text on the new instance's views for an extraction
            // that is still running.
            if (inProgress) {
                showProgress();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        // Up is routed through finish(), so the in-progress guard applies to it as well.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    /**
     * Refuses to finish while the file extraction is going on
     */
    @Override
    public void finish() {
        // Leaving is blocked with a toast until a callback clears inProgress.
        if (inProgress) {
            Toast.makeText(this, R.string.file_dec_in_progress, Toast.LENGTH_LONG).show();
        } else {
            // Always RESULT_OK; the NEW_FILE_ADDED extra tells the caller whether any file was
            // registered.
            Intent result = new Intent(getApplicationContext(), MainActivity.class);
            result.putExtra("NEW_FILE_ADDED", newFileAdded);
            setResult(RESULT_OK, result);
            super.finish();
        }
    }

    /**
     * Called when view is clicked
     * @param v clicked view
     */
    @Override
    public void onClick(View v) {
        // Ids that are not listed are ignored.
        switch (v.getId()) {
            case R.id.file_dec_extract_btn:
                startExtraction(filePath);
                break;
            case R.id.file_dec_help_button:
                showHelpDialog();
                break;
            case R.id.file_dec_destination_extend_button:
                showDirectoryPicker();
                break;
        }
    }

    /**
     * Invoked when the screen orientation changed
     * @param newConfig new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clearing the flag makes the next focus gain rebuild the banner again, this time with the
        // layout height of the new orientation.
        adLoaded = false;
        updateAdBanner();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Update the ads once the GUI controls are visible, the height of the ad layout
        // is not available in onResume()
        super.onWindowFocusChanged(hasFocus);
        // Runs only once per focus cycle; onConfigurationChanged clears adLoaded to allow another
        // build.
        if (hasFocus && !adLoaded) {
            updateAdBanner();
            adLoaded = true;
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onPause() {
        if (adBanner != null) {
            adBanner.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adBanner != null) {
            adBanner.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Does nothing unless showNotification ran in this instance, because that is where
        // notificationManager is set.
        cancelNotification();

        // Stop the progress animation if destroyed during decompression
        hideProgress();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        if (dirDialog != null && dirDialog.isShowing()) {
            dirDialog.dismiss();
        }

        if (adBanner != null) {
            adBanner.destroy();
        }

        // Dropped so the static field does not keep this destroyed instance's view.
        statusText = null;

        super.onDestroy();
    }

    @Override
    public void onExtractFinished(String sourcePath, boolean singleFile, String extractDestPath) {
        // Add the extracted files
        extractedFiles = new ArrayList<>();
        // For a single file the destination path is the file itself, kept only if ConsoleSettings
        // accepts it with the false flag.
        if (singleFile) {
            if (pathFilter.isSupportedFile(extractDestPath, false)) {
                File extractedFile = new File(extractDestPath);
                extractedFiles.add(extractedFile);
                this.storageHelper.addFile(extractedFile);
                newFileAdded = true;
            }
        } else {
            // Add the matching files found in the destination directory
            collectExtractableFiles(new File(extractDestPath));
            for (File file: extractedFiles) {
                this.storageHelper.addFile(file);
                // Set for each file registered, so it ends true when at least one file was added.
                newFileAdded = true;
            }
        }

        updateStorageInfo();

        // Message is the finished text followed by the source file's name.
        String msgString = getString(R.string.file_dec_finished_noti_text) +
                new File(filePath).getName();
        cancelNotification();
        showNotification(msgString);

        hideProgress();
        showResultDialog();

        setStatusText(R.string.file_dec_finished_noti_text);
        // Cleared last, so finish and a new extraction stay blocked until the notification, dialog
        // and status are all updated.
        inProgress = false;
    }

    @Override
    public void onExtractFailed() {
        String msgString = getString(R.string.file_dec_failed_noti_text) +
                new File(filePath).getName();
        cancelNotification();
        showNotification(msgString);

        hideProgress();
        // Unlike the success path, no dialog is shown; a toast, a notification and the status text
        // report the failure.
        Toast.makeText(this, getString(R.string.file_dec_failed_noti_text), Toast.LENGTH_LONG).show();

        setStatusText(R.string.file_dec_failed_noti_text);
        inProgress = false;
    }

    /**
     * Sets up the toolbar to the support action bar toolbar
     */
    private void setupToolbar() {
        Toolbar utilityToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(utilityToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.file_dec_title);
            actionBar.setDisplayHomeAsUpEnabled(true); // Show Up button
        }
    }

    /**
     * Button initialization
     */
    private void bindButtons() {
        View extractButton = findViewById(R.id.file_dec_extract_btn);
        if (extractButton != null) {
            // The extract and help buttons are null-checked, but the extend button below is not,
            // so the layout must contain it.
            extractButton.setOnClickListener(this);
        }

        View helpButton = findViewById(R.id.file_dec_help_button);
        if (helpButton != null) {
            helpButton.setOnClickListener(this);
        }

        View extendButton = findViewById(R.id.file_dec_destination_extend_button);
        extendButton.setOnClickListener(this);
    }

    /**
     * Shows helpDialog dialog box
     */
    private void showHelpDialog() {
        String sepString = System.getProperty("line.separator");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(getString(R.string.menu_help));

        StringBuilder messageBuilder = new StringBuilder();
        // The help text and two warnings are joined with a blank line between each paragraph.
        messageBuilder.append(getString(R.string.file_dec_help_content)).append(sepString).append(sepString);
        messageBuilder.append(getString(R.string.help_warning_master)).append(sepString).append(sepString);
        messageBuilder.append(getString(R.string.help_warning_ui));
        dialogBuilder.setMessage(messageBuilder.toString());

        dialogBuilder.setPositiveButton(getString(R.string.all_dialog_ok_button_text), null);

        alertDialog = dialogBuilder.create();
        // Not shown once the activity is finishing, because its window may already be gone.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Called when extract button is clicked
     */
    private void startExtraction(String filePath) {
        // The parameter shadows the field; the notification uses the field, and onClick passes
        // that same field in.
        if (inProgress) {
            Toast.makeText(this, R.string.file_dec_in_progress, Toast.LENGTH_LONG).show();
        } else {
            showNotification(getString(R.string.file_dec_started_noti_text) + new File(this.filePath).getName());
            // Set before the task starts so that repeated clicks, Up and the directory picker are
            // refused while it runs.
            inProgress = true;
            extractTask = new ExtractTask(this);
            extractTask.execute(filePath, extractDestDir);
            showProgress();
            // Rebuilds the banner when an extraction starts.
            updateAdBanner();
        }
    }

    /**
     * Shows progress bar
     */
    private void showProgress() {
        setStatusText(R.string.file_dec_status_text);
        if (progressBar != null) {
            // Started before the bar is made visible, so the animation is already running when it
            // appears.
            progressBar.progressiveStart();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.progressiveStop();
            progressBar.setVisibility(View.GONE);
        }
    }

    private void setStatusText(int resId) {
        if (statusText != null) {
            statusText.setText(resId);
        }
    }

    /**
     * Shows information in status bar
     * @param message message displayed in status bar
     */
    private void showNotification(String message) {
        // Tapping the notification opens TopActivity as a launcher MAIN intent that carries the
        // source path in "FILE".
        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.putExtra("FILE", filePath);

        // FLAG_CANCEL_CURRENT makes sure that old intent replaced by new intent
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(message); // Text shown in status bar

        // From Lollipop on, a separate small icon is used and the mipmap image is shown as the
        // large icon; older versions use the mipmap as the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_system_notifications));
        } else {
            builder.setSmallIcon(R.mipmap.ic_system_notifications);
        }

        builder.setContentTitle("Game Player ");
        builder.setContentText(message); // Text shown in drop down
        builder.setWhen(System.currentTimeMillis());

        // Cancel previous notification
        cancelNotification();

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Id 1 is used for every message; a NullPointerException is caught, so a failed post
            // does not stop the extraction flow.
            notificationManager.notify(1, builder.build());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    private void cancelNotification() {
        if (notificationManager != null) {
            try {
                // cancelAll removes every notification of this app, not only id 1.
                notificationManager.cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the output file directory. If the current directory is read only
     * the external storage file is chosen
     * @param filePath path of the source file
     * @return directory for the extracted files
     */
    private String chooseExtractDir(String filePath) {
        // Probes writability by creating a test directory inside the directory that
        // FileUtils.getParentDir returns, then deletes it. If mkdirs fails, the "ExtractFiles"
        // folder under external storage is used instead. mkdirs also returns false when testDirGen
        // already exists, so that case takes the fallback too.
        String dir = FileUtils.getParentDir(filePath);

        // Check if directory writable
        File dummyDir = new File(dir + File.separator + "testDirGen");
        if (!dummyDir.mkdirs()) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ExtractFiles";
        } else {
            FileUtils.deleteRecursive(dummyDir); // Delete the test dir
        }

        return dir;
    }

    /**
     * Displays a message about the extraction result.
     */
    private void showResultDialog() {
        // Builds one file name per line from extractedFiles; a null or empty list gives an empty
        // builder.
        String sepString = System.getProperty("line.separator");
        StringBuilder msgBuilder = new StringBuilder();
        if (extractedFiles != null) {
            for (Iterator<File> iter = extractedFiles.iterator(); iter.hasNext(); ) {
                File file = iter.next();
                msgBuilder.append(file.getName()).append(sepString);
            }
        }

        String msgStr;
        // With no names, the failure text is shown under the finished title; otherwise the
        // finished and added texts come before the list.
        if (msgBuilder.toString().equals("")) {
            msgStr = getString(R.string.file_dec_status_failed);
        } else {
            msgStr = getString(R.string.file_dec_finished_noti_text) + sepString + sepString;
            msgStr = msgStr + getString(R.string.file_dec_added_noti_text) + sepString + msgBuilder.toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.file_dec_status_finished);
        builder.setMessage(msgStr);
        builder.setPositiveButton(R.string.all_dialog_ok_button_text, null);
        alertDialog = builder.create();
        // BadTokenException is caught for a window that is no longer valid, for example after the
        // activity has left the screen.
        if (!isFinishing()) {
            try {
                alertDialog.show();
            } catch (WindowManager.BadTokenException badToken) {
                badToken.printStackTrace();
            }
        }
    }

    /**
     * Collects the matching files directly inside the destination directory
     * @param destDir directory of the extracted files
     * @return always an empty string
     */
    private String collectExtractableFiles(File destDir) {
        // Checks only the direct children of destDir, without recursion. A child is kept if
        // ConsoleSettings accepts it with the true flag or if FileUtils reports it as an archive,
        // ROM, disc image or patch. Matches are appended to the static extractedFiles list.
        String result = "";
        if (destDir.isDirectory()) {
            File[] files = destDir.listFiles();
            if (files != null) {
                for (File file: files) {
                    String path = file.getAbsolutePath();
                    if (pathFilter.isSupportedFile(path, true) ||
                            FileUtils.isArchive(path) ||
                            FileUtils.isRomFile(path) ||
                            FileUtils.isDiscImageFile(path) ||
                            FileUtils.isPatchFile(path)) {
                        extractedFiles.add(file);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Set advertisement in screen
     */
    private void updateAdBanner() {
        AdType.AdMode adMode = storageHelper.getAdMode();

        // No banner is built in NOT_NEED or WARNING mode.
        if (adMode != AdType.AdMode.NOT_NEED) {
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.file_dec_ad_layout);
            if (adLayout != null && adMode != AdType.AdMode.WARNING) {
                if (adBanner != null) {
                    // The previous ad view is removed and destroyed first so banners do not pile
                    // up or leak when this runs again.
                    adLayout.removeView(adBanner.getView());
                    adBanner.destroy();
                }
                AdSize adSize;
                String unitId;
                if (isPortrait()) {
                    int adHeight = 250;
                    try {
                        // Converts the layout height from pixels to dp. Example: 1050 px at
                        // density 3.0 gives 350 dp. Before layout the height is 0, which the lower
                        // bound below raises to 250.
                        adHeight = (int) (adLayout.getHeight() / getResources().getDisplayMetrics().density);
                    } catch (ArithmeticException arithEx) {
                        // Keep the default height
                    }
                    // The portrait height is clamped to the range 250 to 1200 dp.
                    if (adHeight > 1200) {
                        adHeight = 1200;
                    }

                    // Keep the ad height at least 250dp
                    if (adHeight < 250) {
                        adHeight = 250;
                    }
                    adSize = new AdSize(AdSize.FULL_WIDTH, adHeight);
                    unitId = getString(R.string.ad_unit_id_game);
                } else if (FileUtils.isTablet(this)) {
                    adSize = new AdSize(AdSize.FULL_WIDTH, 132);
                    unitId = getString(R.string.ad_unit_id_game_tab);
                } else {
                    adSize = new AdSize(AdSize.FULL_WIDTH, 80);
                    unitId = getString(R.string.ad_unit_id_game_mobile);
                }

                // The new view is added to the layout before load is called.
                adBanner = new BannerAd(this, unitId, adSize, "FileDecActivity");
                adLayout.addView(adBanner.getView());
                adBanner.load();
            }
        }
    }

    /**
     * Checks if the device is in portrait mode
     * @return true if portrait mode else false
     */
    private boolean isPortrait() {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void showDirectoryPicker() {
        // The destination cannot change while an extraction is running.
        if (inProgress) {
            Toast.makeText(this, R.string.file_dec_in_progress, Toast.LENGTH_LONG).show();
        } else {
            dirDialog = new ExtractDirDialog(FileDecActivity.this, new ExtractDirDialog.DirSelectedListener() {
                @Override
                public void onDirSelected(String directory) {
                    // Check if directory is writable
                    File file = new File(directory + File.separator + "testDirGen");
                    if (file.mkdirs()) {
                        // Delete the test dir
                        FileUtils.deleteRecursive(file);
                        // The field is updated at once; only the EditText update is posted to the
                        // handler.
                        extractDestDir = directory;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                EditText destinationPath = (EditText) findViewById(R.id.file_dec_destination_text);
                                destinationPath.setText(extractDestDir);
                            }
                        });
                    } else {
                        Toast.makeText(FileDecActivity.this, getString(R.string.all_error_no_perm), Toast.LENGTH_LONG).show();
                    }
                }
            }, extractDestDir, "/");
            // The dialog is kept in dirDialog so onDestroy can dismiss it.
            dirDialog.show();
        }
    }

    private void updateStorageInfo() {
        TextView infoText = (TextView) this.findViewById(R.id.file_dec_space_text);
        DecimalFormat decimalFormat = new DecimalFormat("0.0");

        // Determine disc usage
        float freeMemory = Environment.getExternalStorageDirectory().getFreeSpace(); //Bytes
        float totalMemory = Environment.getExternalStorageDirectory().getTotalSpace(); //Bytes
        // Computed from raw bytes before any unit scaling. Example: total 32 GiB with 8 GiB free
        // gives 75. A total of 0 yields NaN, which the int cast turns into 0.
        int percentUsed = (int) ((totalMemory - freeMemory) / totalMemory * 100f);
        float usedMemory = totalMemory - freeMemory; //Bytes

        String totalMemorySymbol = "";
        // Divides by 1024 up to three times, stopping at GB; values of 1024 bytes or less keep an
        // empty unit. Example: 34359738368 bytes becomes 32.0GB.
        if (totalMemory > 1024) {
            totalMemory = totalMemory/1024f;
            totalMemorySymbol = "KB";
            if (totalMemory > 1024.0) {
                totalMemory = totalMemory/1024f;
                totalMemorySymbol = "MB";
                if (totalMemory > 1024.0) {
                    totalMemory = totalMemory/1024f;
                    totalMemorySymbol = "GB";
                }
            }
        }

        String usedMemorySymbol = "";
        if (usedMemory > 1024) {
            usedMemory = usedMemory/1024f;
            usedMemorySymbol = "KB";
            if (usedMemory > 1024) {
                usedMemory = usedMemory/1024f;
                usedMemorySymbol = "MB";
                if (usedMemory > 1024.0) {
                    usedMemory = usedMemory/1024f;
                    usedMemorySymbol = "GB";
                }
            }
        }

        // Produces text such as "75% (24.0GB / 32.0GB)", with one decimal from the "0.0" pattern.
        infoText.setText(percentUsed + "% ("
                + decimalFormat.format(usedMemory) + usedMemorySymbol
                + " / " + decimalFormat.format(totalMemory) + totalMemorySymbol + ")");
    }
}
