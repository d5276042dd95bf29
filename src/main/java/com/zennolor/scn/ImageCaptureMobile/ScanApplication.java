/*
 * Stores the application context in a static field during onCreate so code without a Context can
 * get it; it is null until onCreate runs.
 */
package com.zennolor.scn.ImageCaptureMobile;

import android.app.Application;
import android.content.Context;

public class ScanApplication extends Application {
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}
}
