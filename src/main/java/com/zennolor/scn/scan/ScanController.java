/*
 * A single shared entry point that wraps one DeviceFinder and one ScanSession and turns their
 * callbacks into listener calls, which run on the main thread. Scan and settings requests are
 * refused while the matching session thread is busy, and the last fetched ticket is kept for later
 * reads.
 */
package com.zennolor.scn.scan;

import android.content.Context;

import com.zennolor.scn.client.DeviceFinder;
import com.zennolor.scn.client.ScanSession;

import java.io.File;
import java.util.Map;

/**
 * This is an API which controls the scanner.
 *
 */
public class ScanController {
	/**
	 * Which settings to fetch from the scanner.
	 */
	public enum SettingsSource {
		Configuration, DefaultSetting, Both
	};

	/**
	 * Receives the results of a device search.
	 */
	public interface DeviceListListener {
		public void onNoDevices();

		public void onDeviceFound(Map<String, String> device);
	}

	public interface ScanResultListener {

		public void onScanFinished(ScanSettings settings, ScanRequest ticket,
				ErrorCode error);
	}

	public interface ScanProgressListener {

		public void onImageSaved(String pageNumber);

		public void onProgress(int titleId, ErrorCode error);

		public void onFileWritten(String path, int[] resolution, ErrorCode error);
	}

	private static ScanController instance = null;

	private Context appContext;
	private DeviceFinder deviceFinder = null;
	private ScanSession scanDevice = null;

	private ScanRequest lastResult = null;

	private ScanController(Context context) {
		appContext = context.getApplicationContext();
		deviceFinder = new DeviceFinder();
		scanDevice = new ScanSession(context);
	}

	/**
	 * The first context wins; later calls return the same instance whatever context they pass.
	 */
	public static ScanController getInstance(Context context) {
		if (instance == null) {
			instance = new ScanController(context);
		}
		return instance;
	}

	public void findScanners(final DeviceListListener listener, int waitTime) {
		DeviceFinder.DeviceFinderCallback callback = new DeviceFinder.DeviceFinderCallback() {
			@Override
			public void onSearchComplete() {
				// Called once at the end of every search, also after devices were reported, so
				// listeners receive it as the end-of-search signal.
				listener.onNoDevices();
			}

			@Override
			public void onDeviceFound(Map<String, String> data) {
				listener.onDeviceFound(data);
			}
		};
		deviceFinder.findDevices(callback, waitTime);
	}

	public boolean cancelScan() {
		return scanDevice.cancel();
	}

	public boolean fetchSettings(String address, SettingsSource source,
			final ScanResultListener listener) {
		ScanSession.ScanResultCallback callback = new ScanSession.ScanResultCallback() {
			@Override
			public void onScanFinished(ScanSettings settings,
					ScanRequest ticket, ErrorCode error) {
				// Runs on the main thread; it stores null when tickets were not fetched, so
				// getLastResult can return null after a fetch.
				lastResult = ticket;
				listener.onScanFinished(settings, ticket, error);
			}
		};
		return scanDevice.startSettingsFetch(address, source, callback);
	}

	public boolean startScan(String address, ScanRequest ticket,
			ScanSettings settings, final ScanProgressListener listener) {
		ScanSession.ScanProgressCallback callback = new ScanSession.ScanProgressCallback() {
			@Override
			public void onProgress(int titleId, ErrorCode error) {
				listener.onProgress(titleId, error);
			}

			@Override
			public void onImageSaved(String pageNumber) {
				listener.onImageSaved(pageNumber);
			}

			@Override
			public void onFileWritten(String path, int[] resolution, ErrorCode error) {
				listener.onFileWritten(path, resolution, error);
			}
		};
		// Returns false, without calling the listener, while a previous scan thread is still set.
		return scanDevice.startScan(address, ticket, settings, callback);
	}

	public ScanRequest getLastResult() {
		return lastResult;
	}

	/**
	 * Clear the cache images.
	 */
	public void clearScanData() {
		String path = scanDevice.getScanDataDir();
		File dir = new File(path);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
			// File.delete removes a directory only when it is empty, so a non-empty subdirectory
			// stays in place and so does the data folder.
			dir.delete();
		}
	}

}
