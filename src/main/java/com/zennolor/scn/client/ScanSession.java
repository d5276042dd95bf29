/*
 * Runs scan jobs and settings fetches on background threads and hands their results to callbacks
 * on the main thread. startScan and startSettingsFetch each refuse to start while their thread
 * field is set, and each thread clears its own field before it returns so that a new request can
 * start. A ScanThread creates a job, then pulls one page for the platen or loops over feeder
 * pages, writes each image under the scan data directory, and reports the files and a final
 * status. cancel sets a volatile flag that the scan thread checks after each image, and sets the
 * matching field on the shared ScannerClient.
 */
package com.zennolor.scn.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zennolor.scn.ImageCaptureMobile.R;
import com.zennolor.scn.scan.ErrorCode;
import com.zennolor.scn.scan.ScanController;
import com.zennolor.scn.scan.ScanRequest;
import com.zennolor.scn.scan.ScanRequest.FeedType;
import com.zennolor.scn.scan.ScanSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * ScanSession
 *
 */
public class ScanSession {

	public interface ImageCallback {
		public void onImageReady();
	};

	public interface ScanResultCallback {
		public void onScanFinished(ScanSettings settings, ScanRequest ticket,
				ErrorCode error);
	};

	public interface ScanProgressCallback {
		public void onProgress(int titleId, ErrorCode error);

		public void onImageSaved(String pageNumber);

		public void onFileWritten(String path, int[] resolution, ErrorCode error);
	};

	/**
	 * ScanThread
	 */
	private class ScanThread extends Thread {
		private String address;
		private ScanRequest request;
		private ScanRequest.Resolution maxSize;
		private ErrorCode error = ErrorCode.NO_ERROR;
		private ScanProgressCallback callback;
		private String jobId = "";

		public ScanThread(String address, ScanRequest request,
				ScanRequest.Resolution maxSize, ScanProgressCallback callback) {
			this.address = address;
			this.request = request;
			this.maxSize = maxSize;
			this.callback = callback;
		}

		private void postProgress(final int titleId, final ErrorCode error) {
			// Run on main thread
			if (callback != null && mainHandler != null) {
				mainHandler.post(new Runnable() {
					public void run() {
						callback.onProgress(titleId, error);
					}
				});
			}
		}

		private void postFileWritten(final String path, final int[] resolution,
				final ErrorCode error) {
			// Run on main thread
			if (callback != null && mainHandler != null) {
				mainHandler.post(new Runnable() {
					public void run() {
						callback.onFileWritten(path, resolution, error);
					}
				});
			}
		}

		private String makeFilePath(String filename) {
			String path = getScanDataDir();
			File dir = new File(path);
			if (dir.exists() == false) {
				dir.mkdirs();
			}
			path += filename;
			return path;
		}

		public void postImageSaved(final String pageNumber) {
			// Run on main thread
			if (callback != null && mainHandler != null) {
				mainHandler.post(new Runnable() {
					public void run() {
						callback.onImageSaved(pageNumber);
					}
				});
			}
		}

		@Override
		public void run() {

			// The millisecond timestamp makes file names differ between scan runs; feeder page p
			// is saved as ScannedImage<ms>_p.dat and reported as page p + 1.
			String fileName = "ScannedImage"
					+ String.valueOf(new Date().getTime());
			ArrayList<String> info;

			String path = "";

			// Clear fault state
			scanDriver.resetFault();

			// Create scan job
			if (request.feedType == FeedType.ADF
					|| request.feedType == FeedType.ADF_DUAL) {
				// This writes into the caller's request object: 0 for feeder feeds, and 1 for the
				// platen and also for UNKNOWN.
				request.imagesToTransfer = 0;
			} else {
				request.imagesToTransfer = 1;
			}

			// ジョブ番号とスキャン結果取り出し用のURLを取得します。
			info = scanDriver.createScanJob(address, request, maxSize);

			// A non-empty result is read as the job ID at index 0 and the job token at index 1, so
			// it must hold at least two entries.
			if (info.isEmpty()) {
				error = scanDriver.getLastError();
				postProgress(R.string.EW_ALERT_START_SCAN, error);
				// Cleared before returning so that startScan accepts a new scan after this
				// failure.
				scanThread = null;
				return;
			} else {
				// ジョブID抽出
				this.jobId = info.get(0);
				String jobToken = info.get(1);

				if (request.feedType == FeedType.ADF
						|| request.feedType == FeedType.ADF_DUAL) {
					int p = 0;
					// 自動給紙の場合、スキャン処理をループします。
					while (true) {
						// 画像取り出し
						path = makeFilePath(fileName + "_" + String.valueOf(p)
								+ ".dat");
						final String pageNo = String.valueOf(p + 1);
						// This local callback shadows the progress callback field only inside the
						// loop; postImageSaved still reports through the field.
						ImageCallback callback = new ImageCallback() {
							public void onImageReady() {
								postImageSaved(pageNo);
							}
						};
						int[] resolution = new int[2];
						// 画像取り出しを行います。
						scanDriver.scanImage(address, path, jobToken, jobId,
								resolution, callback);
						// エラーコード取得
						if (cancelled == true) {
							// A cancel overrides whatever the driver reported for this page, and
							// the non-NO_ERROR check below then ends the loop.
							error = ErrorCode.CANCELED;
						} else {
							error = scanDriver.getLastError();
						}

						// ファイルが存在すれば保存ページを画面表示します。
						if (new File(path).exists() == true) {
							// Reported only when a file exists, so a page can carry a non-NO_ERROR
							// status and still be shown; resolution is the same array that was
							// handed to scanImage.
							postFileWritten(path, resolution, error);
						}

						// Finish, a missing job or a fault ends the loop with the scanner's status
						// in place of the page result. Any other non-NO_ERROR result ends it with
						// that result, and NO_ERROR moves on to the next page.
						if ((error == ErrorCode.IMAGE_SEND_FINISH)
								|| (error == ErrorCode.NOT_JOBID)
								|| (scanDriver.isFaulted() == true)) {
							error = scanDriver.getScannerStatus(address);
							break;
						}

						if (error != ErrorCode.NO_ERROR) {
							break;
						}
						// ページをインクリメント
						p++;

					}
				} else if (request.feedType == FeedType.PLATEN) {
					// 画像取り出し
					path = makeFilePath(fileName + ".dat");
					int[] resolution = new int[2];

					// 画像取り出しを行います。
					scanDriver.scanImage(address, path, jobToken, jobId,
							resolution, null);
					if (cancelled == true) {
						error = ErrorCode.CANCELED;
					} else {
						error = scanDriver.getLastError();
					}

					// ファイルが存在すれば保存ページを画面表示します。
					if (new File(path).exists() == true) {
						postFileWritten(path, resolution, error);
					}
					// Unlike the feeder loop, only a fault swaps in the scanner status here.
					if (scanDriver.isFaulted() == true) {
						error = scanDriver.getScannerStatus(address);
					}
				}

				// The second test already covers the first, so cancelJob runs for every result
				// except NO_ERROR.
				if ((error == ErrorCode.IMAGE_SEND_FINISH)
						|| (error != ErrorCode.NO_ERROR)) {
					scanDriver.cancelJob(address, jobId);
				}

				// When feedType is UNKNOWN neither branch runs, so error stays NO_ERROR, no job is
				// cancelled and this reports NO_ERROR.
				postProgress(R.string.EW_ALERT_GET_IMAGE, error);
				scanThread = null;
				return;
			}
		}
	}

	/**
	 * Loads capabilities and default scan tickets in the background.
	 */
	private class SettingsFetchThread extends Thread {
		private String address;
		private ScanController.SettingsSource source;
		private ScanResultCallback callback;
		private ScanSettings settings;
		private ScanRequest request;
		private ErrorCode error = ErrorCode.NO_ERROR;

		public SettingsFetchThread(String address,
				ScanController.SettingsSource source,
				ScanResultCallback callback) {
			this.address = address;
			this.source = source;
			this.callback = callback;
		}

		@Override
		public void run() {
			// Load capabilities if needed
			boolean getCaps = source != ScanController.SettingsSource.DefaultSetting;

			settings = null;
			if (getCaps) {
				settings = scanDriver.getCapabilities(address);
				error = scanDriver.getLastError();
			}

			// Load scantickets if needed
			if (error == ErrorCode.NO_ERROR) {
				// Reached only when capabilities succeeded or were skipped; a capabilities error
				// leaves request null and is reported as it is.
				boolean getTickets = source != ScanController.SettingsSource.Configuration;
				request = null;

				if (getTickets) {
					request = scanDriver.getScanTicket(address);
					error = scanDriver.getLastError();
				}
			}

			// Cleared before posting, so the callback can start another fetch from the main
			// thread.
			settingsThread = null;
			// Run on main thread
			mainHandler.post(new Runnable() {
				public void run() {
					callback.onScanFinished(settings, request, error);
				}
			});
		}

	}

	public ScanThread scanThread;
	private SettingsFetchThread settingsThread;

	private ScannerClient scanDriver = new ScannerClient();
	private Context appContext;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Flag to indicate if scan was canceled by user. */
	private volatile boolean cancelled = false;

	/**
	 * ScanSession constructor
	 */
	public ScanSession(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Returns whether a scan thread is active; both flags stay set until the next startScan that
	 * actually starts.
	 */
	public boolean cancel() {
		cancelled = true;
		scanDriver.cancelled = true;
		return scanThread != null;
	}

	public boolean startSettingsFetch(String address,
			ScanController.SettingsSource source, ScanResultCallback callback) {
		// Returns false while a fetch is running; that fetch keeps its own callback.
		if (settingsThread != null) {
			return false;
		} else {
			settingsThread = new SettingsFetchThread(address, source, callback);
			settingsThread.start();
			return true;
		}
	}

	public boolean startScan(String address, ScanRequest request,
			ScanSettings settings, ScanProgressCallback callback) {
		// Reset only when a scan starts, so a rejected call leaves a pending cancel in place.
		if (scanThread != null) {
			return false;
		} else {
			cancelled = false;
			// The feeder's maximum size: horizontal gets its width and vertical its height.
			ScanRequest.Resolution maxSize = new ScanRequest.Resolution();
			// 対象原稿の縦サイズです。
			if ((request.feedType == FeedType.ADF)
					|| (request.feedType == FeedType.ADF_DUAL)) {
				// Reads settings without a null check, so a null settings object throws before any
				// thread starts and leaves scanThread null.
				maxSize.horizontal = settings.adf.sizes.maximumSize.width;
				maxSize.vertical = settings.adf.sizes.maximumSize.height;
			} else {
				maxSize.horizontal = settings.platen.maximumSize.width;
				maxSize.vertical = settings.platen.maximumSize.height;
			}

			scanThread = new ScanThread(address, request, maxSize, callback);

			scanThread.start();

			return true;
		}
	}

	public String getScanDataDir() {
		// Ends with a slash so that makeFilePath can append a bare file name; the folder sits in
		// the app's external cache directory.
		return appContext.getExternalCacheDir().getAbsolutePath() + "/ScanData/";
	}

}
