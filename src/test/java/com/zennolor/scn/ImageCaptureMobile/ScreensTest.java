/*
 * Robolectric tests for the screens that open without a scanner. Each test builds its own activity
 * with buildActivity(...).setup(), which takes it through create, start and resume, and then
 * checks its views, dialogs and the intents it starts. Taps go through the tap helper inherited
 * from AppTestBase. Started activities are only recorded on the shadow and never launched, so the
 * alert-list test builds the second screen from the captured intent by hand.
 */
package com.zennolor.scn.ImageCaptureMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens that open without a scanner: J1 without a saved scanner, J2 help, J3 about, J6
 * settings, J18 alert list.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    @Test
    public void mainActivityLaunchesWithScannerButtonsOff() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.EW_APPLICATION_NAME), ((TextView) main.findViewById(R.id.title_textview)).getText().toString());
        // With no saved scanner, the scan, settings and save buttons must be on screen but
        // disabled, while the information button stays enabled.
        for (int id : new int[] { R.id.button_execute_scan, R.id.button_show_setting, R.id.button_save }) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
            assertFalse(main.findViewById(id).isEnabled());
        }
        assertTrue(main.findViewById(R.id.button_show_information).isEnabled());
        // ShadowDialog records every dialog shown, so an empty list means the launch opened no
        // popup.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void helpOkOpensTheManual() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.button_lefttitle_image));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.EW_MANUAL_POPUP), shadowOf(dialog).getMessage().toString());
        // The positive button must start an ACTION_VIEW intent carrying the manual URL from
        // resources; getNextStartedActivity returns that recorded intent, or null if nothing was
        // started.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(main.getString(R.string.EW_MANUAL_URL)), started.getData());
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.button_show_information));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1.0.0", ((TextView) dialog.findViewById(R.id.version_name)).getText().toString());
    }

    @Test
    public void settingsOpenWithSevenPreferences() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The fragment is looked up in android.R.id.content; if SettingActivity puts it in another
        // container, findFragmentById gives null and the next line throws.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(7, fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals(settings.getString(R.string.EW_SETTING), settings.getTitle().toString());
    }

    @Test
    public void alertListShowsLanguagesThenEveryAlert() {
        AlertListActivity languages = Robolectric.buildActivity(AlertListActivity.class).setup().get();
        ListView list = (ListView) languages.findViewById(android.R.id.list);
        assertEquals(11, list.getAdapter().getCount());
        // Clicking position 1 must start the next screen with LOCALE set to the clicked position;
        // -1 would mean the extra is missing.
        shadowOf(list).performItemClick(1);
        Intent screen = shadowOf(languages).getNextStartedActivity();
        assertEquals(1, screen.getIntExtra("LOCALE", -1));

        // A second instance built from the captured intent reads LOCALE and lists 15 alerts; its
        // first item opens an alert dialog with the scanner-not-found message under the EW_ALERT
        // title.
        AlertListActivity alerts = Robolectric.buildActivity(AlertListActivity.class, screen).setup().get();
        ListView alertList = (ListView) alerts.findViewById(android.R.id.list);
        assertEquals(15, alertList.getAdapter().getCount());
        shadowOf(alertList).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(alerts.getString(R.string.EW_CANT_FIND_SCANNER), shadowOf(dialog).getMessage().toString());
        assertEquals(alerts.getString(R.string.EW_ALERT), shadowOf(dialog).getTitle().toString());
    }
}
