package com.zennolor.scn.ImageCaptureMobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import wsdscanner.WsdScannerStandIn;

/**
 * Tests that run the app against the scanner stand-in, found through the discovery setting.
 */
public abstract class StandInTestBase extends AppTestBase {

    WsdScannerStandIn scanner;
    /** The screen that launchWithRememberedScanner started. */
    ActivityController<MainActivity> screen;

    @Before
    public void startStandIn() throws Exception {
        scanner = new WsdScannerStandIn();
        scanner.start(0, 0);
        System.setProperty("scn.discovery.host", "127.0.0.1");
        System.setProperty("scn.discovery.port", String.valueOf(scanner.udpPort()));
        Application app = RuntimeEnvironment.getApplication();
        // what the user grants in the system settings
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopStandIn() {
        scanner.stop();
    }

    String scannerAddress() {
        return "http://127.0.0.1:" + scanner.httpPort() + "/scanner";
    }

    /** J1 with a remembered scanner: the launch searches, re-selects it and loads its settings. */
    MainActivity launchWithRememberedScanner() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preferences_lastdevice", scannerAddress()).commit();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        idleUntil(() -> main.findViewById(R.id.button_execute_scan).isEnabled(), 20000);
        return main;
    }

    void setPreference(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(key), value).commit();
    }

    /** Taps a scan button and waits until the scan has ended and its dialog is gone. */
    void scanWith(MainActivity main, int buttonId) {
        tap(main.findViewById(buttonId));
        idleUntil(() -> main.findViewById(R.id.button_show_setting).isEnabled(), 30000);
    }

    /** J1 with a remembered scanner, then a scan from the given input. */
    MainActivity scanPages(String input) {
        MainActivity main = launchWithRememberedScanner();
        setPreference(R.string.setting_input_key, input);
        scanWith(main, R.id.button_execute_scan);
        return main;
    }

    static String title(Dialog dialog) {
        TextView title = (TextView) dialog.findViewById(android.R.id.title);
        return title != null ? title.getText().toString() : String.valueOf(shadowOf(dialog).getTitle());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
