/*
 * Runs the main scanning screen: it finds and selects a network scanner, runs scan jobs, shows the
 * resulting pages in a pager and exports or saves them. Button handlers and dialogs build the
 * ScanRequest region and call startScan, which hands the job to the ScannerManager singleton with
 * this activity registered as the callback. Replies arrive through the ScanCallback,
 * DeviceCallback and ResultCallback methods, which dismiss the progress dialog, fill the shared
 * CaptureSession and reload the pager. Button enabled states are recomputed from the page count
 * and the selected device address after each step. The last-used device address is kept in default
 * shared preferences so that start-up can search for and reselect that device.
 */
package com.zennolor.scn.ImageCaptureMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zennolor.scn.scan.ErrorCode;
import com.zennolor.scn.scan.ScanController;
import com.zennolor.scn.scan.ScanRequest;
import com.zennolor.scn.scan.ScanSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself with ScannerManager as scan, device and result callback; onDestroy removes
 * those registrations.
 */
public class MainActivity extends BaseActivity implements ScannerManager.ScanCallback, ScannerManager.DeviceCallback, ScannerManager.ResultCallback {

	/* Intent request code */
	private static final int REQCODE_SELECTDEVICE = 0;
	private static final int REQCODE_APPSETTINGS = 1;
	/**
	 * Passed to startActivityForResult for the chooser and the mail intent; onActivityResult has
	 * no case for these codes, so their results reach the default branch and nothing happens.
	 */
	private static final int REQCODE_SELECTEXPORTAPPLICATION = 2;
	private static final int REQCODE_SELECTSENDTOMAIL = 3;

	/**
	 * Replaced by the request returned in onScanResult; the button handlers overwrite its region
	 * before each scan.
	 */
	protected ScanRequest scanJob = new ScanRequest();
	final ScanSettingsHelper scanOptions = new ScanSettingsHelper();
	/**
	 * Shared singleton holding the captured pages; the pager, the export code and the button-state
	 * logic all read its entry count.
	 */
	private CaptureSession imageStore = CaptureSession.getInstance();

	/**
	 * Cleared by refreshScreen when the device changes; read only by checkPendingScan.
	 */
	private boolean needsDeviceCheck = false;

	private android.support.v4.view.ViewPager pager = null;
	private ScanPagerAdapter pagerAdapter = null;

	/**
	 * Reset to false by startScan so that the first onPath call of each scan swaps in the
	 * page-count progress dialog.
	 */
	private boolean progressShown = false;

	/**
	 * Set by startScan and read in onScanComplete to pick where the new pages appear and whether
	 * only the first file is kept.
	 */
	private boolean continuousScan = false;
	private boolean singleImageScan = false;

	/**
	 * Starts at 0, so the first click always passes isClickAllowed.
	 */
	private long lastClickTime;

	private ImageButton rotateButton;
	private Button continueScanButton;
	private ImageButton deleteButton;

	private ImageButton settingButton;
	private ImageButton executeScanButton;
	private ImageButton saveButton;

	/**
	 * Debounced; confirming the dialog opens the manual URL from the string resource with an
	 * ACTION_VIEW intent, and cancel only closes the dialog.
	 */
	private OnClickListener manualClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (isClickAllowed()) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
				dialog.setMessage(R.string.EW_MANUAL_POPUP);
				dialog.setPositiveButton(R.string.EW_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(getResources().getString(R.string.EW_MANUAL_URL));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
				dialog.setNegativeButton(R.string.EW_CANCEL, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
		}
	};

	/**
	 * Not debounced; it disables every button first, and they are re-enabled when onActivityResult
	 * handles the device-list result.
	 */
	private OnClickListener printerClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			disableButtons();
			Intent intent = new Intent(MainActivity.this, PrinterListActivity.class);
			startActivityForResult(intent, REQCODE_SELECTDEVICE);
		}
	};

	/**
	 * Shows the about layout in a plain dialog that closes on an outside touch.
	 */
	private OnClickListener aboutClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (isClickAllowed()) {
				Dialog dialog = new Dialog(MainActivity.this);

				dialog.setTitle(R.string.EW_INFORMATION_TITLE);
				dialog.setContentView(R.layout.about_app);

				final String versionName = "1.0.0";
				if (versionName != null && !versionName.equals("")) {
					((TextView) dialog.findViewById(R.id.version_name)).setText(versionName);
				}

				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}
	};

	/**
	 * Toggles custom-area mode on the fragment of the current page; with no page shown the
	 * fragment is null and the click does nothing.
	 */
	private OnClickListener scanControlListener = new OnClickListener() {
		public void onClick(View v) {
			if (isClickAllowed()) {
				/* Pager Adapter of displaying scan data */
				ScanDataFragment scanDataFragment = (ScanDataFragment) pagerAdapter.getCurrentFragment();
				if (null != scanDataFragment) {
					scanDataFragment.toggleCustomScanMode();
				}
			}
		}
	};

	/**
	 * Shared entry point for every scan: actionId chooses whether pages are cleared first and
	 * whether the run counts as continuous, and singleImage makes onScanComplete keep only the
	 * first returned file.
	 */
	private void startScan(int actionId, boolean singleImage) {
		disableButtons();

		progressShown = false;
		showProgressById(this, R.string.EW_SCANNING, false);

		// A fresh scan from the execute button replaces all pages, so the session and pager are
		// emptied before the job starts.
		if (R.id.button_execute_scan == actionId) {
			resetImages();
		}

		continuousScan = (R.id.button_cotinuescan == actionId);

		singleImageScan = (singleImage);

		// The negative button has to be added before show so that it exists, and setCancelListener
		// must follow show because AlertDialog creates its buttons only when shown, so getButton
		// would return null earlier.
		setCancelButton();
		progressDialog.show();
		setCancelListener();

		checkPendingScan();

		// Registering the callback before startScan ensures that onPath and onScanComplete reach
		// this activity.
		ScannerManager scannerManager = ScannerManager.getInstance();
		scannerManager.setScanCallback(this);
		scannerManager.startScan(scanJob);
	}

	/**
	 * which is the row index in the export list: 0 storage, 1 application, 2 mail, and the mail
	 * row exists only when PDF output is chosen. The index is passed on unchanged as the save
	 * format and as the permission request code.
	 */
	private void onExportOptionSelected(DialogInterface dialog, int which) {
		int count = imageStore.getEntries().size();
		if (count == 0) {
			showAlertDialog(R.string.EW_ALERT, R.string.EW_ALERT_GET_IMAGE);
		} else if ((which == 2) && ((count != 1) && scanOptions.isJpegFile())) {
			showAlertDialog(R.string.EW_ALERT, R.string.EW_CANT_SAVE_IMAGE);
		} else {
			checkStoragePermissionThenSave(which);
		}
	}

	/**
	 * Shows a waiting dialog and asks ScannerManager to refresh devices with no target address;
	 * this activity is set as result callback first so the reply lands here.
	 */
	private void startDeviceOperation(ScanController.SettingsSource settingsSource, boolean applySettings) {
		showProgressById(this, R.string.EW_WAITING, false);
		progressDialog.show();

		ScannerManager scannerManager = ScannerManager.getInstance();
		scannerManager.setResultCallback(this);
		scannerManager.refreshDevices(settingsSource, applySettings, null);
	}

	/**
	 * Maps a scan ErrorCode to a message string; titleId is passed through to the dialog
	 * unchanged. Example: TIMEOUT shows EW_TIMEOUT, while ERROR, CANCELED or any unlisted code
	 * shows defaultErrorId.
	 */
	private void showScanErrorDialog(ErrorCode scanResult, int titleId, int defaultErrorId) {
		int messageId = defaultErrorId;

		// ERROR and any code not listed keep the default message. titleId is used as the
		// dialog title.
		if (scanResult != ErrorCode.ERROR) {
			if (scanResult == ErrorCode.COMUNICATION_ERROR) {
				messageId = R.string.EW_SCANNER_COMMUNICATION_ERROR;
			} else if (scanResult == ErrorCode.NOT_ACCEPT_JOB) {
				messageId = R.string.EW_NOT_ACCEPT_JOB;
			} else if (scanResult == ErrorCode.SERVERERROR_TEMPORARY) {
				messageId = R.string.EW_SERVER_ERROR_TEMPORARY;
			} else if (scanResult == ErrorCode.SERVERERROR_INTERNAL) {
				messageId = R.string.EW_SERVER_ERROR_INTERNAL;
			} else if (scanResult == ErrorCode.OPERATION_FAILED) {
				messageId = R.string.EW_OPERATION_FAILED;
			} else if (scanResult == ErrorCode.INVALID_PARAM_CODE) {
				messageId = R.string.EW_NOT_SUPPORT;
			} else if (scanResult == ErrorCode.TIMEOUT) {
				messageId = R.string.EW_TIMEOUT;
			} else if (scanResult == ErrorCode.MEMWARNING) {
				messageId = R.string.EW_MEMORY_WARNING;
			} else if (scanResult == ErrorCode.INVALID_ARGUMENT) {
				messageId = R.string.EW_INVARID_ARGUMENT;
			} else if (scanResult == ErrorCode.ACTION_NOT_SUPPORT) {
				messageId = R.string.EW_ACTION_NOT_SUPPORT;
			} else if (scanResult == ErrorCode.MEMWARNING) {
				messageId = R.string.EW_MEMORY_WARNING;
			}
		}

		showAlertDialog(titleId, messageId);
	}

	/**
	 * Returns null for null input so callers need no separate check.
	 */
	private String removeSpaces(String str) {
		if (str == null) {
			return null;
		}
		// replaceAll treats the argument as a regex, but a single space matches only literal
		// spaces, so "My App" becomes "MyApp" while tabs stay in place.
		return str.replaceAll(" ", "");
	}

	/**
	 * which follows the item order built in initDialogs: 0 is the first option and 1 the second;
	 * any other value does nothing.
	 */
	private void onResetOptionSelected(DialogInterface dialog, int which) {
		switch (which) {
			// Rescans the full page: the region is reset to origin 0,0 and the paper size from
			// settings, and the existing pages are cleared.
			case 1:
				scanJob.scanRegion.origin.x = 0;
				scanJob.scanRegion.origin.y = 0;
				scanJob.scanRegion.extent.horizontal = scanOptions.getPaperWidth();
				scanJob.scanRegion.extent.vertical = scanOptions.getPaperHeight();
				singleImageScan = false;
				startScan(R.id.button_execute_scan, false);
				break;

			// Scans only the cropped region and keeps just the first returned file; this needs at
			// least one existing page and a region origin that is not negative.
			case 0:
				if (imageStore.getEntries().size() == 0) {
					showAlertDialog(R.string.EW_ALERT, R.string.EW_ALERT_GET_IMAGE);
				} else {
					if (scanJob.scanRegion.origin.x < 0 || scanJob.scanRegion.origin.y < 0) {
						showAlertDialog(R.string.EW_ALERT_START_SCAN, R.string.EW_INVARID_ARGUMENT);
					} else {
						startScan(R.id.button_execute_scan, true);
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Enables or disables everything as asked, then applies two overrides. With no pages, save,
	 * rotate, continue and delete are off whatever the argument. With pages and enabled false,
	 * save, rotate and delete are turned back on while continue stays off.
	 */
	private void updateButtonsEnabled(boolean enabled) {
		settingButton.setEnabled(enabled);
		executeScanButton.setEnabled(enabled);
		saveButton.setEnabled(enabled);
		rotateButton.setEnabled(enabled);
		continueScanButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);

		if (imageStore.getEntries().size() == 0) {
			saveButton.setEnabled(false);
			rotateButton.setEnabled(false);
			continueScanButton.setEnabled(false);
			deleteButton.setEnabled(false);
		} else {
			if (!enabled) {
				saveButton.setEnabled(true);
				rotateButton.setEnabled(true);
				deleteButton.setEnabled(true);
			}
		}

		// With no selected device address, actions that need a scanner (settings, execute,
		// continue) are forced off, even when enabled is true.
		String currentAddress = ScannerManager.getInstance().getSelectedAddress();
		if (currentAddress == null) {
			settingButton.setEnabled(false);
			executeScanButton.setEnabled(false);
			continueScanButton.setEnabled(false);
		}
	}

	/**
	 * Saves straight away when write-storage permission is already held; otherwise the save
	 * resumes in onRequestPermissionsResult.
	 */
	private void checkStoragePermissionThenSave(int format) {
		int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// The format doubles as the request code; onRequestPermissionsResult saves once granted.
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, format);
		} else {
			saveImages(format);
		}
	}

	/**
	 * Replies arrive through this activity's DeviceCallback methods, onDeviceList and
	 * onDeviceFound, which dismiss the progress dialog.
	 */
	private void searchDevices() {
		showProgressById(this, R.string.EW_SEARCHING, false);
		progressDialog.show();

		ScannerManager scannerManager = ScannerManager.getInstance();
		scannerManager.setDeviceCallback(this);
		scannerManager.searchDevices();
	}

	/**
	 * When saveAsync returns false the failure is reported at once; otherwise the progress dialog
	 * stays up, and onShareResult is the method here that dismisses it.
	 */
	private void saveImages(int saveOptionType) {
		showProgressById(this, R.string.EW_SAVING, false);
		progressDialog.show();

		if (!imageStore.saveAsync(this, saveOptionType)) {
			dismissProgress();
			showAlertDialog(R.string.EW_ALERT, R.string.EW_CANT_SAVE_IMAGE);
		}
	}

	private String getLastDeviceAddress() {
		SharedPreferences sharedPref;
		Context context = getApplicationContext();
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Same key that onScanResult writes after each successful device connection; null means no
		// device has connected yet.
		String deviceAddress = sharedPref.getString("preferences_lastdevice", null);
		return deviceAddress;
	}

	/**
	 * The title shows the selected device's ModelNumber, or the app name when no settings are
	 * available.
	 */
	private void refreshScreen() {
		HashMap<String, String> deviceSettings = ScannerManager.getInstance().getSelectedSettings();
		if ((deviceSettings == null) || deviceSettings.isEmpty() || deviceSettings.size() == 0) {
			setTitle(R.string.EW_APPLICATION_NAME);
		} else {
			setTitle(deviceSettings.get("ModelNumber"));
		}
		// Pending fragment transactions are flushed before the pages are cleared, so the pager
		// reload does not run against fragments that are still being added or removed.
		if (ScannerManager.getInstance().deviceChanged) {
			getFragmentManager().executePendingTransactions();
			resetImages();
			needsDeviceCheck = false;
		}
		// Always ends with buttons enabled, subject to the page-count and device-address overrides
		// in updateButtonsEnabled.
		updateButtonsEnabled(true);
	}

	/**
	 * Left toolbar icon opens the manual prompt; right icon opens the device list.
	 */
	private void setupToolbar() {
		setTitle(R.string.EW_APPLICATION_NAME);

		setLeftVisibility(View.VISIBLE);
		setLeftIcon(R.drawable.help_enable);
		setLeftClickListener(manualClickListener);

		setRightVisibility(View.VISIBLE);
		setRightIcon(R.drawable.menu_button_search_state);
		setRightClickListener(printerClickListener);
	}

	/**
	 * Must run before bindViews and initDialogs, since updateButtonsEnabled and disableButtons use
	 * the rotate, continue and delete buttons assigned here.
	 */
	private void setupButtonListeners() {
		rotateButton = ((ImageButton) findViewById(R.id.button_rotate));
		rotateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isClickAllowed()) {
					// Rotates the session entry at the pager's current index, then redraws the
					// current fragment so the change shows without a pager reload.
					final int currentImageIndex = pager.getCurrentItem();
					imageStore.rotateEntry(currentImageIndex);
					ScanDataFragment scanDataFragment = (ScanDataFragment) pagerAdapter.getCurrentFragment();
					if (null != scanDataFragment) {
						scanDataFragment.refresh();
						scanDataFragment.getScanImageView().invalidate();
					}
				}
			}
		});

		continueScanButton = (Button) findViewById(R.id.button_cotinuescan);
		// The padding spaces are added in code around the resource text, not stored in the string
		// resource.
		continueScanButton.setText(" " + getString(R.string.EW_CONTINUOUS_SCAN) + " ");
		continueScanButton.setAllCaps(false);
		continueScanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isClickAllowed()) {
					int result = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (result != PackageManager.PERMISSION_GRANTED) {
						showAlertDialog(R.string.EW_ALERT_START_SCAN, R.string.EW_NOT_ACCEPT_JOB);
					} else {
						// Continuous scan always covers the full paper; startScan does not clear
						// pages for this action, so the new pages join the existing ones.
						scanJob.scanRegion.origin.x = 0;
						scanJob.scanRegion.origin.y = 0;
						scanJob.scanRegion.extent.horizontal = scanOptions.getPaperWidth();
						scanJob.scanRegion.extent.vertical = scanOptions.getPaperHeight();
						startScan(R.id.button_cotinuescan, false);
					}
				}
			}
		});

		deleteButton = (ImageButton) findViewById(R.id.button_delete_page);
		// The builder is created once and reused for each delete click.
		final android.app.AlertDialog.Builder confirmDialog = buildConfirmDialog(R.string.EW_DELETE_CONFIRMATION, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showProgressDialog(MainActivity.this, "", false);
				progressDialog.show();
				// The index is read at confirm time; onDone reads pager.getCurrentItem again, so
				// the pager position must not change while the delete runs.
				imageStore.deleteEntryAsync(pager.getCurrentItem(), new CaptureSession.Callback() {
					@Override
					public void onDone() {
						pagerAdapter.removeItem(pager.getCurrentItem());
						updateButtonsEnabled(true);
						dismissProgress();
					}
				});
			}
		}, null);
		deleteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isClickAllowed()) {
					confirmDialog.show();
				}
			}
		});
	}

	/**
	 * Assigns the settings, execute and save buttons that later setup in onCreate attaches
	 * listeners to, so it has to run before that setup.
	 */
	private void bindViews() {
		/* 設定ボタン */
		settingButton = (ImageButton) findViewById(R.id.button_show_setting);
		/* スキャン開始ボタン */
		executeScanButton = (ImageButton) findViewById(R.id.button_execute_scan);
		/* 保存ボタン */
		saveButton = (ImageButton) findViewById(R.id.button_save);
		/* アバウトボタン */
		((ImageButton) findViewById(R.id.button_show_information)).setOnClickListener(aboutClickListener);
		findViewById(R.id.button_custom_scan).setOnClickListener(scanControlListener);
	}

	/**
	 * Called before any long operation so that no second scan, save or edit starts while one is
	 * pending.
	 */
	private void disableButtons() {
		rotateButton.setEnabled(false);
		continueScanButton.setEnabled(false);
		deleteButton.setEnabled(false);

		settingButton.setEnabled(false);
		executeScanButton.setEnabled(false);
		saveButton.setEnabled(false);
	}

	/**
	 * The listener does nothing because setCancelListener later replaces the button's click
	 * handling.
	 */
	private void setCancelButton() {
		// cancel button
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.EW_CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
	}

	/**
	 * Replaces the button's View click handler instead of using a DialogInterface listener, so a
	 * cancel tap does not close the dialog by itself. The dialog stays up with a canceling title
	 * until a scan callback dismisses it.
	 */
	private void setCancelListener() {
		Button btnNegative = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		btnNegative.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ScannerManager.getInstance().disconnect();
				progressDialog.setTitle(R.string.EW_CANCELING);
				// Hiding the button keeps the user from requesting disconnect more than once.
				progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
			}
		});
	}

	private void checkPendingScan() {
		if (!needsDeviceCheck) {
			int printerPaperWidth = ScannerManager.getInstance().scanSettings.platen.maximumSize.width;
			if (scanOptions.getPaperWidth() > printerPaperWidth) {
			}
		}
	}

	/**
	 * Empties the shared session and, once the pager exists, reloads it so stale fragments
	 * disappear.
	 */
	private void resetImages() {
		imageStore.clearEntries();

		if (pagerAdapter != null) {
			pagerAdapter.reloadItems();
		}
	}

	/**
	 * Deletes the temporary export directory under external storage named "tmp/" plus the app name
	 * without spaces. Only its direct entries are removed, and the results of delete are ignored.
	 */
	private void clearTempFiles() {
		String appName = getString(R.string.EW_APPLICATION_NAME);
		String strCaptureDir = removeSpaces("tmp/" + appName);
		File tmpDir = new File(Environment.getExternalStorageDirectory(), strCaptureDir);
		if (tmpDir.exists() && tmpDir.isDirectory()) {
			File[] files = tmpDir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
			tmpDir.delete();
		}
	}

	/**
	 * Debounce shared by most buttons: clicks closer than 500 ms to the last accepted click are
	 * dropped. Example: accepted at 1000, then 1300 is rejected and lastClickTime stays 1000, then
	 * 1600 passes.
	 */
	private boolean isClickAllowed() {
		long clickTime = System.currentTimeMillis();
		if ((clickTime - lastClickTime) < 500) {
			return false;
		}
		lastClickTime = clickTime;
		return true;
	}

	/**
	 * Builds the confirm-before-rescan flow and attaches the execute button handler; it needs the
	 * pager adapter and the buttons assigned first.
	 */
	private void initDialogs() {
		// save reset dialogs
		final android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(MainActivity.this);

		android.content.DialogInterface.OnClickListener resetClickListener = new android.content.DialogInterface.OnClickListener() {
			public void onClick(android.content.DialogInterface dialog, int selected) {
				onResetOptionSelected(dialog, selected);
			}
		};

		// Item order sets the which values handled in onResetOptionSelected: 0 for the first
		// string, 1 for the second.
		final String[] resetOptions = {getString(R.string.EW_SAVE_AREA_RESET), getString(R.string.EW_SAVE_SCAN)};
		dialogBuilder.setItems(resetOptions, resetClickListener);
		dialogBuilder.setPositiveButton(R.string.EW_EXPORT_CLOSE, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_OK);
			}
		});

		// confirmation dialog
		final android.app.AlertDialog.Builder startScanConfirmationDialog = buildConfirmDialog(R.string.EW_RESET_CONFIRMATION, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				ScanDataFragment scanDataFragment = (ScanDataFragment) pagerAdapter.getCurrentFragment();
				// A custom area moved on the current page is copied into scanJob, and the user
				// then chooses between the two options; otherwise the full page is rescanned
				// directly.
				if ((scanDataFragment != null) && (scanDataFragment.getScanImageView().getIsMoveCustomScan())) {
					final int currentImageIndex = pager.getCurrentItem();
					ScanRequest.CropArea curArea = scanDataFragment.getScanImageView().getPageInfo(currentImageIndex);
					scanJob.scanRegion.origin.x = curArea.origin.x;
					scanJob.scanRegion.origin.y = curArea.origin.y;
					scanJob.scanRegion.extent.horizontal = curArea.extent.horizontal;
					scanJob.scanRegion.extent.vertical = curArea.extent.vertical;

					// create and show on the same builder build two dialog instances, and only the
					// one from show is displayed.
					dialogBuilder.create();
					dialogBuilder.show();

				} else {
					scanJob.scanRegion.origin.x = 0;
					scanJob.scanRegion.origin.y = 0;
					scanJob.scanRegion.extent.horizontal = scanOptions.getPaperWidth();
					scanJob.scanRegion.extent.vertical = scanOptions.getPaperHeight();

					startScan(R.id.button_execute_scan, false);
				}
			}
		}, null);

		// Start scan button
		executeScanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isClickAllowed()) {
					// Scanning writes image files, so without write-storage permission the job is
					// refused up front with an alert and no permission request.
					int result = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (result != PackageManager.PERMISSION_GRANTED) {
						showAlertDialog(R.string.EW_ALERT_START_SCAN, R.string.EW_NOT_ACCEPT_JOB);
					} else {
						// With existing pages the user confirms first, because a new scan from
						// this button replaces them.
						if (imageStore.getEntries().size() > 0) {
							startScanConfirmationDialog.show();
						} else {
							scanJob.scanRegion.origin.x = 0;
							scanJob.scanRegion.origin.y = 0;
							scanJob.scanRegion.extent.horizontal = scanOptions.getPaperWidth();
							scanJob.scanRegion.extent.vertical = scanOptions.getPaperHeight();
							startScan(R.id.button_execute_scan, false);
						}
					}
				}
			}
		});
	}

	/**
	 * Result of an export or save run. On failure only ERROR and MEMWARNING show an alert, other
	 * codes close silently, and temp files are removed. On success exportType chooses the sharing
	 * intent.
	 */
	public void onShareResult(int exportType, ArrayList<Uri> uris, ErrorCode result) {
		dismissProgress();

		if (result != ErrorCode.NO_ERROR) {
			if (result == ErrorCode.ERROR) {
				showAlertDialog(R.string.EW_ALERT, R.string.EW_CANT_SAVE_IMAGE);
			} else if (result == ErrorCode.MEMWARNING) {
				showAlertDialog(R.string.EW_ALERT, R.string.EW_MEMORY_WARNING);
			}
			clearTempFiles();
			return;
		}

		// Launch intent
		switch (exportType) {
			// Export to an application
			case 1: {
				try {
					// Shares every URI at once; read permission is granted so the receiving app
					// can open them.
					Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

					// No MIME type is set when neither JPEG nor PDF is selected.
					if (scanOptions.isJpegFile()) {
						intent.setType("image/*");
					} else if (scanOptions.isPdfFile()) {
						intent.setType("application/pdf");
					}

					startActivityForResult(Intent.createChooser(intent, getString(R.string.EW_EXPORT_APPLICATION_SELECT)), REQCODE_SELECTEXPORTAPPLICATION);
				} catch (Exception ex) {
					showAlertDialog(R.string.EW_ALERT, R.string.EW_CANT_SAVE_IMAGE);
				}
				break;
			}

			// Send by mail
			case 2: {
				try {
					// Mail attaches only the first URI; an empty list throws here and is caught
					// below, which shows the save-failed alert.
					Uri uri = uris.get(0);
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EW_SEND_MAIL_SUBJECT));
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.EW_SEND_MAIL_MASSAGE));

					File file = null;
					// A file URI is rebuilt from its path with Uri.fromFile; any other scheme is
					// attached as given.
					if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
						String path = uri.getPath();
						if (path != null) {
							file = new File(path);
						}
					}

					if (file != null) {
						Uri fileUri = Uri.fromFile(file);
						intent.putExtra(Intent.EXTRA_STREAM, fileUri);
					} else {
						intent.putExtra(Intent.EXTRA_STREAM, uri);
					}

					startActivityForResult(intent, REQCODE_SELECTSENDTOMAIL);
				} catch (Exception ex) {
					showAlertDialog(R.string.EW_ALERT, R.string.EW_CANT_SAVE_IMAGE);
				}
				break;
			}

			default:
		}
		// Reached after both share cases and the default case, which does nothing.
		updateButtonsEnabled(true);
	}

	/**
	 * Drops the device selection with index -1, so the following button update forces the scanner
	 * actions off while page actions stay usable.
	 */
	@Override
	public void onScanError(ErrorCode scanResult) {
		dismissProgress();
		ScannerManager scannerManager = ScannerManager.getInstance();
		scannerManager.selectDevice(-1);
		refreshScreen();
		updateButtonsEnabled(false);
		showScanErrorDialog(scanResult, R.string.EW_ALERT_OPEN, R.string.EW_UNDEFINED_ERROR);
	}

	@Override
	public void onScanResult(ScanSettings settings, ScanRequest scanRequest) {
		dismissProgress();
		// The returned request replaces scanJob, so later region edits apply to the device's own
		// request object.
		this.scanJob = scanRequest;

		String currentAddress = ScannerManager.getInstance().getSelectedAddress();

		SharedPreferences sharedPref;
		Context context = getApplicationContext();
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		// apply writes asynchronously; the stored address is read back at the next start-up to
		// decide whether to search automatically.
		editor.putString("preferences_lastdevice", currentAddress);
		editor.apply();

		// Settings are reset only when a different device was connected, so the user's choices
		// survive a reconnect to the same device.
		if (ScannerManager.getInstance().deviceChanged) {
			scanOptions.resetSettings();
		}

		refreshScreen();
		updateButtonsEnabled(true);
	}

	/**
	 * number is the page count as text and is parsed with Integer.valueOf, so non-numeric text
	 * throws NumberFormatException.
	 */
	@Override
	public void onPath(String number) {
		if (progressDialog != null) {
			// The first call of a scan replaces the plain scanning dialog with one titled by the
			// page count and restores the cancel button; later calls only change the title.
			if (!progressShown) {
				progressShown = true;
				dismissProgress();
				showProgressDialog(this, String.format(getString(R.string.EW_SCANNING_PAGES), Integer.valueOf(number)), false);
				setCancelButton();
				progressDialog.show();
				setCancelListener();
			}
			progressDialog.setTitle(String.format(getString(R.string.EW_SCANNING_PAGES), Integer.valueOf(number)));
		}
	}

	/**
	 * Searches the list for the entry whose IPAddress matches the saved last address. Example:
	 * saved address at index 2 gives autoSelectionIndex 2; a null or empty list or no match leaves
	 * -1.
	 */
	@Override
	public void onDeviceList(ArrayList<Map> deviceList) {
		dismissProgress();

		ScannerManager scannerManager = ScannerManager.getInstance();

		int autoSelectionIndex = -1;
		if (null != deviceList) {
			if (deviceList.size() != 0) {
				String lastDeviceAddress = getLastDeviceAddress();

				for (int i = 0; i < deviceList.size(); i++) {
					Map deviceInfo = deviceList.get(i);
					String currentAddress = (String) deviceInfo.get("IPAddress");
					if ((lastDeviceAddress != null) && (currentAddress.equals(lastDeviceAddress))) {
						autoSelectionIndex = i;
						break;
					}
				}
			}
		}

		// Selection is always updated, even to -1; device settings are loaded only when a match
		// was found.
		scannerManager.selectDevice(autoSelectionIndex);
		if (autoSelectionIndex != -1) {
			startDeviceOperation(ScanController.SettingsSource.Both, true);
		}
	}

	/**
	 * Turns returned files into session pages. Errors other than the four expected completion
	 * codes are shown, and then the file list is still processed.
	 */
	@Override
	public void onScanComplete(List<Map> files, int titleId, ErrorCode result) {
		dismissProgress();

		if (result != null) {
			if ((result != ErrorCode.IMAGE_SEND_FINISH) && (result != ErrorCode.NOT_JOBID) && (result != ErrorCode.CANCELED) && (result != ErrorCode.NO_ERROR)) {
				showScanErrorDialog(result, titleId, R.string.EW_CHECK_SCANNER_DEVICE);
			}
		}

		// With no files but NO_ERROR the pager is still reloaded and moved to the last page when
		// there is more than one.
		if ((files == null) || (files.size() <= 0)) {
			if (result == ErrorCode.NO_ERROR) {
				pagerAdapter.reloadItems();
				if (imageStore.getEntries().size() > 1) {
					pager.setCurrentItem(imageStore.getEntries().size() - 1);
				}
			}
			updateButtonsEnabled(true);
			return;
		}
		// New pages are shown from index 0 for a fresh scan and from the previous page count for a
		// continuous scan. Example: 3 existing pages make insertionPosition 3, the first new page.
		int insertionPosition = 0;
		if (continuousScan) {
			insertionPosition = imageStore.getEntries().size();
		}
		// Used when the scanner reports a resolution of 0 for a file.
		int defaultWidth = scanOptions.getResolution();
		int defaultHeight = scanOptions.getResolutionSetting();

		// A region rescan keeps only the first file and records the region origin with it, so the
		// page's position within the full sheet is kept.
		if (singleImageScan) {
			Map fileInfo = files.get(0);
			int scanWidth = (Integer) fileInfo.get("ScanDataResolutionWidth");
			int scanHeight = (Integer) fileInfo.get("ScanDataResolutionHeight");
			int actualWidth = scanWidth == 0 ? defaultWidth : scanWidth;
			int actualHeight = scanHeight == 0 ? defaultHeight : scanHeight;
			imageStore.addEntry((String) fileInfo.get("ScanDataPath"), actualWidth, actualHeight, scanJob.scanRegion.origin.x, scanJob.scanRegion.origin.y);
		} else {
			for (Map fileInfo : files) {
				int scanWidth = (Integer) fileInfo.get("ScanDataResolutionWidth");
				int scanHeight = (Integer) fileInfo.get("ScanDataResolutionHeight");
				int actualWidth = scanWidth == 0 ? defaultWidth : scanWidth;
				int actualHeight = scanHeight == 0 ? defaultHeight : scanHeight;
				imageStore.addEntry((String) fileInfo.get("ScanDataPath"), actualWidth, actualHeight);
			}
		}

		pagerAdapter.reloadItems();
		pager.setCurrentItem(insertionPosition);

		updateButtonsEnabled(true);
	}

	@Override
	public void onDeviceFound(Map<String, String> deviceInfo) {
		dismissProgress();
	}

	/**
	 * Only the device-list result is handled; the settings result reaches the default branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQCODE_SELECTDEVICE:
				if (resultCode == RESULT_OK) {
					// Device selsect apply -> Device change
					final String targetIPAddress = (String) data.getCharSequenceExtra("SelectIPAddress");
					// The refresh is posted to the main looper so that it runs after this callback
					// returns.
					Handler mainHandler = new Handler(getMainLooper());
					if (mainHandler != null) {
						Runnable myRunnable = new Runnable() {
							@Override
							public void run() {
								showProgressById(MainActivity.this, R.string.EW_WAITING, false);
								progressDialog.show();

								ScannerManager scannerManager = ScannerManager.getInstance();
								scannerManager.setResultCallback(MainActivity.this);
								scannerManager.refreshDevices(ScanController.SettingsSource.Both, true, targetIPAddress);
							}
						};
						mainHandler.post(myRunnable);
					}
				} else if (resultCode == RESULT_CANCELED) {
					// Device select cancel -> Device not change
					refreshScreen();
					// Cancel keeps the old device and re-enables the buttons that
					// printerClickListener disabled.
					updateButtonsEnabled(true);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		FragmentManager fragmentManager = getSupportFragmentManager();
		pager = (android.support.v4.view.ViewPager) findViewById(R.id.pager_scan_image);
		pagerAdapter = new ScanPagerAdapter(fragmentManager);
		pager.setAdapter(pagerAdapter);

		setupToolbar();
		setupButtonListeners();
		bindViews();

		// Start-up clears any earlier scan data, temp files and session pages so that each launch
		// begins empty.
		ScanController.getInstance(this).clearScanData();

		clearTempFiles();
		imageStore.clearEntries();

		final AlertDialog.Builder exportConfirmationDialogBuilder = new AlertDialog.Builder(this);
		exportConfirmationDialogBuilder.setTitle(R.string.EW_EXPORT_TO);
		final android.content.DialogInterface.OnClickListener confirmSelectedListener = new android.content.DialogInterface.OnClickListener() {
			public void onClick(android.content.DialogInterface dialog, int selected) {
				onExportOptionSelected(dialog, selected);
			}
		};
		exportConfirmationDialogBuilder.setPositiveButton(R.string.EW_EXPORT_CLOSE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_OK);
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isClickAllowed()) {
					// The mail option appears only for PDF output, so export row index 2 exists
					// only in that case.
					final String[] saveOptions = scanOptions.isPdfFile() ?
							new String[]{getString(R.string.EW_EXPORT_STORAGE), getString(R.string.EW_EXPORT_APPLICATION), getString(R.string.EW_EXPORT_MAIL)} :
							new String[]{getString(R.string.EW_EXPORT_STORAGE), getString(R.string.EW_EXPORT_APPLICATION)};
					exportConfirmationDialogBuilder.setItems(saveOptions, confirmSelectedListener);
					exportConfirmationDialogBuilder.create();
					exportConfirmationDialogBuilder.show();
				}
			}
		});

		// Setting button
		settingButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isClickAllowed()) {
					// Start an activity to display setting.
					Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
					startActivityForResult(intent, REQCODE_APPSETTINGS);
				}
			}
		});

		// Buttons start disabled; with a saved device address a search starts, and onDeviceList
		// reselects that device.
		initDialogs();
		disableButtons();
		if (getLastDeviceAddress() != null) {
			searchDevices();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters this activity from the singleton so late replies do not reach a destroyed
		// activity.
		ScannerManager.getInstance().removeCallbacks(this);
		pagerAdapter = null;
	}

	/**
	 * Request codes 0 to 2 are the save formats from checkStoragePermissionThenSave; an empty
	 * grantResults array means the request was interrupted and is treated as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 0:
			case 1:
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveImages(requestCode);
				} else {
					showAlertDialog(R.string.EW_ALERT, R.string.EW_CANT_SAVE_IMAGE);
				}
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
