/*
 * Drives the launch screen of an emulator front end. On creation it applies the chosen display
 * language, starts a license check, sets up in-app billing, looks for a newer store version in the
 * background, starts ads according to the saved ad mode and wires the console buttons. The license
 * callback sets accessDenied, which gates every console launch; it starts true, so consoles stay
 * locked until the checker calls allow. Billing results update the purchase flag in AppSettings
 * and may relaunch the activity through an alarm. Every dialog path stores into the one dialog
 * field, so onDestroy can dismiss whichever was created last.
 */
package com.cyderel.retrobox;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.applovin.d.p;
import com.clashOfSuper.heroesMarvelCap.R;
import com.google.android.gms.ads.MobileAds;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.cyderel.retrobox.ads.AdType;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.IOException;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class TopActivity extends AppCompatActivity implements View.OnClickListener {

	private AppSettings settings;
	private ConsoleSettings consoleManager;

	private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

	private LicenseChecker licenseChecker;
	private Handler mainHandler;
	private AlertDialog dialog;

	private IabHelper billingHelper;
	private IabHelper.OnIabPurchaseFinishedListener purchaseListener;

	// Permission
	private boolean permissionDialogShown;
	/**
	 * Matched in onRequestPermissionsResult; being a final constant lets it serve as a case label
	 * there.
	 */
	private final int permissionRequestCode = 1;

	// Status
	private boolean accessDenied;
	/**
	 * Set only after billing setup succeeds; both starting a purchase and handling inventory
	 * results require it.
	 */
	private boolean billingReady;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// This flag means an existing task was just brought forward, so this extra instance closes
		// at once without any setup; onDestroy copes because every field it touches is still null.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		// Must run before setContentView so the layout inflates with strings for the chosen
		// locale.
		applyLanguage();
		setContentView(R.layout.activity_top);
		// Created on the main thread, so the delayed dialogs posted by billing and license
		// callbacks run there.
		mainHandler = new Handler();
		settings = new AppSettings(this);
		consoleManager = new ConsoleSettings(this);

		// Initialize
		checkLicense();
		setupBilling();
		checkForUpdate();
		initAds();
		showVersion();
		// Buttons are wired after checkLicense has set accessDenied to true, so a tap before the
		// license reply launches nothing.
		setupButtons();
		consoleManager.migrateFolders();
		permissionDialogShown = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a user who returns without having granted storage access is
		// asked again.
		requestStoragePermission();
	}

	@Override
	public void onDestroy() {
		if (licenseChecker != null) {
			licenseChecker.onDestroy();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (billingHelper != null) {
			billingHelper.dispose();
		}
		// Nulled so billing listeners that fire later see null and return without touching
		// settings.
		billingHelper = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper gets first look at each result; only results it does not claim reach the
		// superclass.
		if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		int[] grantResults) {
			switch (requestCode) {
			// Only the first entry is checked, which is WRITE_EXTERNAL_STORAGE given the request
			// order. A grant relaunches through restartApp; a denial does nothing here, and the
			// next onResume asks again.
			case permissionRequestCode: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					restartApp();
				}
				return;
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Each of the nine console rows maps to one ConsoleType. The payment button only has a
		// listener when the ad mode is not NOT_NEED; see setupButtons.
		switch (view.getId()) {
		case R.id.line1:
			launchConsole(ConsoleSettings.ConsoleType.PSX);
			break;
		case R.id.line2:
			launchConsole(ConsoleSettings.ConsoleType.N64);
			break;
		case R.id.line3:
			launchConsole(ConsoleSettings.ConsoleType.SNES);
			break;
		case R.id.line4:
			launchConsole(ConsoleSettings.ConsoleType.NES);
			break;
		case R.id.line5:
			launchConsole(ConsoleSettings.ConsoleType.GBA);
			break;
		case R.id.line6:
			launchConsole(ConsoleSettings.ConsoleType.GBC);
			break;
		case R.id.line7:
			launchConsole(ConsoleSettings.ConsoleType.WSC);
			break;
		case R.id.line8:
			launchConsole(ConsoleSettings.ConsoleType.PCE);
			break;
		case R.id.line9:
			launchConsole(ConsoleSettings.ConsoleType.MD);
			break;
		case R.id.btn_info:
			showInfoDialog();
			break;
		case R.id.btn_payment:
			// A purchase starts only with a non-empty SKU, a set-up helper and no other async
			// billing call running. 1234 is the request code the helper matches later in
			// handleActivityResult.
			if (!settings.getPurchaseSku().equals("") && billingHelper != null && billingReady && !billingHelper.isAsyncInProgress()) {
				try {
					if (!isFinishing()) {
						billingHelper.launchPurchaseFlow(this, settings.getPurchaseSku(), 1234, purchaseListener);
					}
				} catch (IllegalStateException e) {
					Toast.makeText(TopActivity.this, R.string.msgItemNotExist, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			break;
		}
	}

	private void launchConsole(ConsoleSettings.ConsoleType type) {
		// Nothing happens until the license check has allowed access.
		if (!accessDenied) {
			// A billing call still running is cut off with dispose before leaving for
			// MainActivity.
			if (billingHelper != null && billingHelper.isAsyncInProgress()) {
				billingHelper.dispose();
			}
			// The choice reaches MainActivity only through ConsoleSettings; the intent carries no
			// extras.
			consoleManager.setConsole(type);
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
	}

	private void showInfoDialog() {
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
			builder.setTitle(getString(R.string.info_dialog_title));
			builder.setMessage(getString(R.string.info_dialog_message));
			builder.setPositiveButton(getString(R.string.ok), null);
			dialog = builder.create();
			dialog.show();
		}
	}

	private void setupBilling() {
		// The same local_key resource serves as the public key for both billing and the license
		// checker.
		final String base64EncodedPublicKey = getString(R.string.local_key);
		billingHelper = new IabHelper(this, base64EncodedPublicKey);
		billingReady = false;
		final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				// Drops results that arrive after onDestroy, before setup finished, or from a
				// failed query.
				if (billingHelper == null || !billingReady || result.isFailure()) {
					return;
				}
				// Finding a purchase for the configured SKU marks the app as purchased. A restart
				// is offered only when the ad mode, read before setPurchased changes anything, was
				// not NOT_NEED.
				Purchase purchase = inv.getPurchase(settings.getPurchaseSku());
				if (purchase != null) {
					boolean needRestart = false;
					if (settings.getAdMode() != AdType.AdMode.NOT_NEED) {
						needRestart = true;
					}
					settings.setPurchased(true);
					if (needRestart) {
						// Posted 500 ms later on the main handler and shown only if the activity
						// is not finishing; its single button relaunches the app.
						mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
								builder.setTitle(R.string.dialog_notice_title);
								builder.setMessage(R.string.purchase_restart_message);
								builder.setNegativeButton(R.string.button_restart, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										restartApp();
									}
								});
								dialog = builder.create();
								if (!isFinishing()) {
									dialog.show();
								}
							}
						}
						, 500);
					}
				} else {
					// No purchase found for the SKU clears any earlier stored purchase flag.
					settings.setPurchased(false);
				}
			}
		};

		purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (billingHelper == null) {
					return;
				}
				// A failure clears the flag. A success sets it only when the returned SKU equals
				// the configured one, then relaunches in either case.
				if (result.isFailure()) {
					settings.setPurchased(false);
				} else {
					String itemInfo = settings.getPurchaseSku();
					if (purchase.getSku().equals(itemInfo)) {
						settings.setPurchased(true);
					} else {
						settings.setPurchased(false);
					}
					restartApp();
				}
			}
		};

		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// Inventory is queried only after successful setup, and only when no other async
				// operation holds the helper.
				if (result.isSuccess() && billingHelper != null && !billingHelper.isAsyncInProgress()) {
					billingReady = true;
					billingHelper.queryInventoryAsync(inventoryListener);
				}
			}
		});
	}

	private void checkLicense() {
		// Starts denied; only LicenseCallback.allow clears it.
		accessDenied = true;
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		LicenseCallback licenseCallback = new LicenseCallback();

		final String base64EncodedPublicKey = getString(R.string.local_key);

		licenseChecker = new LicenseChecker(this,
				new ServerManagedPolicy(this,
						new AESObfuscator(SALT, getPackageName(), deviceId)),
				base64EncodedPublicKey);

		// A NullPointerException from checkAccess is logged and leaves access denied.
		try {
			licenseChecker.checkAccess(licenseCallback);
		} catch (NullPointerException e) {
			e.printStackTrace();
			accessDenied = true;
		}
	}

	private void requestStoragePermission() {
		// Shows at most one explanation dialog at a time, and only while a storage permission is
		// missing.
		if (!hasStoragePermission() && !permissionDialogShown) {
			permissionDialogShown = true;
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.permission_title);
			dialogBuilder.setMessage(R.string.permission_message);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton(R.string.ok, new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cleared before the system request so a later resume can ask again if the
						// user refuses.
						permissionDialogShown = false;
						ActivityCompat.requestPermissions(TopActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, permissionRequestCode);
					}
				});
			dialog = dialogBuilder.create();
			dialog.show();
		}
	}

	private boolean hasStoragePermission() {
		// From Jelly Bean on, READ_EXTERNAL_STORAGE is a separate permission and both must be
		// granted; older versions check only the write permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int writePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);
			return (writePermission != PackageManager.PERMISSION_GRANTED
				|| readPermission != PackageManager.PERMISSION_GRANTED) ? false : true;
		} else {
			int writePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return (writePermission != PackageManager.PERMISSION_GRANTED) ? false : true;
		}
	}

	private void checkForUpdate() {
		String appName = getString(R.string.package_name);
		// The store page is fetched off the main thread by VersionCheckTask.
		String playStorePackageURL = "https://play.google.com/store/apps/details?id="+ appName;
		new VersionCheckTask().execute(new String[] { playStorePackageURL });
	}

	/**
	 * doInBackground scrapes the store page on a worker thread; onPostExecute compares versions
	 * and shows any dialog on the main thread.
	 */
	public class VersionCheckTask extends AsyncTask {
		@Override
		protected String doInBackground(Object[] objects) {
			return fetchLatestVersion((String[])objects);
		}

		@Override
		protected void onPostExecute(Object object) {
			showUpdateDialog((String)object);
		}

		/**
		 * Takes the first element whose itemprop is softwareVersion. On IOException, or when no
		 * such element exists, it returns the empty string.
		 */
		protected String fetchLatestVersion(String... url) {
			String newVersion = "";
			try {
				// Connecting to Google play and fetch version info
				Element versionElement = Jsoup.connect(url[0]).get()
						.getElementsByAttributeValue("itemprop", "softwareVersion")
						.first();
				if (versionElement != null) {
					newVersion = versionElement.text();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return newVersion;
		}

		protected void showUpdateDialog(String newVersion) {
			// The empty string means the fetch found nothing, so no comparison is made.
			if (!newVersion.equals("")) {
				String currentVersion = FileUtils.getVersionName(TopActivity.this);
				// Versions compare as strings once each run of digits is padded to ten places, so
				// parts compare as numbers: current "1.9" against store "1.10" gives a negative
				// result and shows the dialog.
				String pad = "0000000000$0", trim = "0*(\\d{10})";
				// pad puts ten zeros before each digit run and trim strips leading zeros down to
				// exactly ten digits. For example, "9" becomes "00000000009", then "0000000009",
				// and "10" becomes "0000000010", so equal-length runs compare correctly.
				int result = currentVersion.replaceAll("\\d+", pad).replaceAll(trim, "$1")
						.compareTo(newVersion.replaceAll("\\d+", pad).replaceAll(trim, "$1"));
				if (result < 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
					builder.setTitle(R.string.dialog_notice_title);
					builder.setMessage(R.string.update_available_message);
					// Update opens this package's page in the store app in a new task; Later only
					// closes the dialog.
					builder.setPositiveButton(com.clashOfSuper.heroesMarvelCap.R.string.button_update, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=" + 
									getString(R.string.package_name)));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						}
					);
					builder.setNegativeButton(R.string.button_later, null);
					// Not cancelable, so the user must choose one of the two buttons.
					builder.setCancelable(false);
					dialog = builder.create();
					if (!isFinishing()) {
						dialog.show();
					}
				}
			}
		}
	}

	private void setupButtons() {
		findViewById(R.id.line5).setOnClickListener(this);
		findViewById(R.id.line6).setOnClickListener(this);
		findViewById(R.id.line3).setOnClickListener(this);
		findViewById(R.id.line4).setOnClickListener(this);
		findViewById(R.id.line1).setOnClickListener(this);
		findViewById(R.id.line9).setOnClickListener(this);
		findViewById(R.id.line8).setOnClickListener(this);
		findViewById(R.id.line7).setOnClickListener(this);
		findViewById(R.id.line2).setOnClickListener(this);
		findViewById(R.id.btn_info).setOnClickListener(this);

		Button b = ((Button)findViewById(R.id.btn_payment));
		// With ad mode NOT_NEED the payment button is removed from its layout and never gets a
		// listener, so onClick's payment branch cannot fire.
		if (settings.getAdMode() == AdType.AdMode.NOT_NEED) {
			LinearLayout parent = (LinearLayout)findViewById(R.id.layout_payment);
			if (parent != null) {
				parent.removeView(b);
			}
		} else {
			b.setOnClickListener(this);
		}
	}

	private void applyLanguage() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference counts as default.
		String langKey = pref.getString("key_settings_display_language", "default");
		if (langKey.equals("default")) {
			// Goes back to the device's language, also after an earlier choice of another.
			Locale.setDefault(Resources.getSystem().getConfiguration().locale);
		} else if (langKey.equals("japanese")) {
			Locale.setDefault(Locale.JAPAN);
		} else {
			// Any stored value other than default or japanese selects Locale.US.
			Locale.setDefault(Locale.US);
		}
		Configuration config = new Configuration();
		config.locale = Locale.getDefault();
		// Pushes the new default locale into this activity's resources so getString returns the
		// matching language.
		getResources().updateConfiguration(config, null);
	}

	private void initAds() {
		AdType.AdMode mode = settings.getAdMode();
		// NOT_NEED starts no ad SDK, WARNING calls p.b with this activity, and any other mode
		// initializes MobileAds with the api_key string.
		if (mode == AdType.AdMode.NOT_NEED) {
			// Do nothing;
		} else if (mode == AdType.AdMode.WARNING) {
			p.b(TopActivity.this);
		} else {
			MobileAds.initialize(this, getString(R.string.api_key));
		}
	}

	private void showVersion() {
		((TextView)findViewById(R.id.text_version)).setText("version "+ 
			FileUtils.getVersionName(TopActivity.this));
	}

	private void restartApp() {
		// Schedules this activity to start again 100 ms from now through AlarmManager, then
		// finishes. FLAG_CANCEL_CURRENT replaces any pending intent with request code 1, so
		// repeated calls leave one alarm.
		Intent intent = new Intent(TopActivity.this, TopActivity.class);
		PendingIntent restartIntent = PendingIntent.getActivity(TopActivity.this,
			1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
			restartIntent);
		finish();
	}

	/**
	 * Dialogs are posted through mainHandler 500 ms later so they are built on the main thread.
	 */
	private class LicenseCallback implements LicenseCheckerCallback {

		@Override
		public void allow(int reason) {
			accessDenied = false;
		}

		@Override
		public void dontAllow(final int reason) {
			accessDenied = true;
			if (!isFinishing()) {
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Policy.NOT_LICENSED gets the license message; any other reason gets the
						// failure message. In both cases OK finishes the activity.
						if (reason == Policy.NOT_LICENSED) {
							AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
							builder.setTitle(getString(R.string.licenseTitle));
							builder.setMessage(getString(R.string.licenseMessage));
							builder.setCancelable(false);
							builder.setNegativeButton(getString(R.string.ok),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													finish();
												}
											});
							dialog = builder.create();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
							builder.setTitle(getString(R.string.licenseTitle));
							builder.setCancelable(false);
							builder.setMessage(getString(R.string.licenseFailure));
							builder.setNegativeButton(getString(R.string.ok),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													finish();
												}
											});
							dialog = builder.create();
						}
						// The activity may have started finishing during the 500 ms delay, so
						// showing is checked again.
						if (!isFinishing()) {
							dialog.show();
						}
					}
				}
				, 500);
			}
		}

		@Override
		public void applicationError(int errorCode) {
			// Leaves accessDenied true, as checkLicense set it, and shows a non-cancelable dialog
			// whose OK finishes the activity.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
					builder.setTitle(getString(R.string.licenseTitle));
					builder.setCancelable(false);
					builder.setMessage(getString(R.string.licenseCheckFailure));
					builder.setNegativeButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
										}
									});
					dialog = builder.create();
					dialog.show();
				}
			}
				, 500);
		}

	}
}
