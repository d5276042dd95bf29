/*
 * Runs a scanner search on a background thread and reports each distinct device that has both an
 * IP address and a device name as a string map, then reports completion. Results are posted
 * through a main-looper Handler, so callbacks run on the main thread in posting order, and the
 * completion call comes after every device call of the same search.
 */
package com.zennolor.scn.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * DeviceFinder
 * 
 */
public class DeviceFinder {

	public interface DeviceFinderCallback {
		public void onDeviceFound(Map<String, String> deviceinfo);

		public void onSearchComplete();
	};

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Read when each posted Runnable runs, not when it is posted, so a later findDevices call
	 * redirects notifications still queued from an earlier search.
	 */
	private DeviceFinderCallback callback;

	private void notifyFinished() {
		// Main thread に通知
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onSearchComplete();
			}
		});
	}

	/**
	 * notifyDeviceFound
	 * 
	 * @param device
	 *            DeviceInfo
	 */
	private void notifyDeviceFound(final DeviceInfo device) {
		// Main thread に通知
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onDeviceFound(buildDeviceMap(device));
			}
		});
	}

	/**
	 * DeviceInfo class to Map
	 * 
	 * @param device
	 *            DeviceInfo
	 * @return Map<String,String>
	 */
	private Map<String, String> buildDeviceMap(DeviceInfo device) {
		Map<String, String> deviceMap = new HashMap<String, String>();

		// 繋がっているデバイス情報をリストに格納
		deviceMap.put("IPAddress", device.getIpAddress());
		deviceMap.put("DeviceName", device.getDeviceName());
		deviceMap.put("ModelNumber", device.getModelNumber());
		deviceMap.put("SerialNumber", device.getSerialNumber());

		return deviceMap;
	}

	/**
	 * @param callback
	 *            DeviceFinderCallback
	 * @param waitTime
	 *            処理待ち時間
	 */
	public void findDevices(DeviceFinderCallback callback, final int waitTime) {
		final String TAG = "SSM_FindScanner";
		this.callback = callback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ScannerClient scanDriver = new ScannerClient();

				// device リストの取得を行います。
				ArrayList<DeviceInfo> allDevices = scanDriver
						.discoverScanners();
				// A null list ends the search with onSearchComplete and no device calls; an empty
				// list reaches the same result through the else branch.
				if (allDevices == null) {
					Log.d(TAG, "no Device");
					notifyFinished();
				} else {
					// Keeps the first device for each ID: with IDs A, A, B in that order, only the
					// first A and then B are checked and reported.
					Set<String> seen = new HashSet<String>();
					for (DeviceInfo device : allDevices) {
						if (seen.contains(device.getDeviceId())) {
							// 同じデバイスの重複を排除します。
							continue;
						} else {
							seen.add(device.getDeviceId());
						}

						scanDriver.isScanner(device);
						if (device.hasAddress() == true) {
							notifyDeviceFound(device);
						}
					}
					notifyFinished();
				}
			}
		}).start();

	}
}
