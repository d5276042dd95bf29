/*
 * Runs the scanner jobs from MainActivity against the inherited test scanner, whose recorded
 * actions and last ticket the tests read and whose sheets, page delay, fault, state reason and
 * feeders they set. Scanner search and selection go through PrinterListActivity: openScannerList
 * starts it from the intent MainActivity fires, and returnToMain hands its result back to
 * MainActivity. closedPort gives an unused UDP port, and once that port is set as
 * scn.discovery.port the next search finds no scanner. Scans are waited on through progress dialog
 * titles and the settings button coming back on, and their outcome is read from CaptureSession and
 * the pager.
 */
package com.zennolor.scn.ImageCaptureMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The scanner jobs run from their start against the stand-in: J1 with a remembered scanner, J4
 * find, J5 select, J6 settings narrowed, J7 scan, J8 continuous scan, J9 cancel, J10 errors.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerJobsTest extends StandInTestBase {

    @Test
    public void rememberedScannerIsSelectedAtLaunch() {
        MainActivity main = launchWithRememberedScanner();
        // KV-S0000 is the model the test scanner reports; the title shows it once the remembered
        // scanner is loaded.
        assertEquals("KV-S0000", ((TextView) main.findViewById(R.id.title_textview)).getText().toString());
        assertEquals(scannerAddress(), ScannerManager.getInstance().getSelectedAddress());
        assertTrue(main.findViewById(R.id.button_show_setting).isEnabled());
        // Launching with a remembered scanner probes it and fetches its elements; containsAll
        // ignores order and repeats.
        assertTrue(scanner.actions().containsAll(Arrays.asList("Probe", "Get", "GetScannerElements")));
    }

    @Test
    public void scannerListShowsTheStandInReloadsAndAlertsWhenNoneAnswers() throws Exception {
        // Launched with no remembered scanner, unlike launchWithRememberedScanner.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrinterListActivity list = openScannerList(main);
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        TextView sub = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.text_sub);
        // The row text is the model, then the address and serial number in brackets.
        assertEquals("KV-S0000 [127.0.0.1, SN0001]", sub.getText().toString());

        // A reload swaps in a new adapter, so the wait compares adapters by identity.
        Adapter first = rows.getAdapter();
        tap(list.findViewById(R.id.button_righttitle_image));
        idleUntil(() -> rows.getAdapter() != first, 20000);
        assertEquals(1, rows.getAdapter().getCount());
        // One probe comes from the first search and one from the reload.
        assertEquals(2, Collections.frequency(scanner.actions(), "Probe"));

        // Discovery now goes to a port nothing listens on, so the reload gets no answer.
        System.setProperty("scn.discovery.port", String.valueOf(closedPort()));
        Adapter second = rows.getAdapter();
        tap(list.findViewById(R.id.button_righttitle_image));
        idleUntil(() -> rows.getAdapter() != second, 20000);
        assertEquals(0, rows.getAdapter().getCount());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.EW_CANT_FIND_SCANNER), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void selectingTheScannerLoadsItAndBackKeepsItOnlyWhenFoundAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrinterListActivity list = openScannerList(main);
        // Clicking row 0 selects the scanner and finishes the list.
        shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
        assertTrue(list.isFinishing());
        returnToMain(main, list);
        // Loading the chosen scanner is over when the scan button comes on.
        idleUntil(() -> main.findViewById(R.id.button_execute_scan).isEnabled(), 20000);
        assertEquals("KV-S0000", ((TextView) main.findViewById(R.id.title_textview)).getText().toString());
        // The selection is stored in the default shared preferences under preferences_lastdevice.
        assertEquals(scannerAddress(), PreferenceManager.getDefaultSharedPreferences(main).getString("preferences_lastdevice", null));
        assertTrue(scanner.actions().contains("GetScannerElements"));

        // found again: back keeps it
        PrinterListActivity again = openScannerList(main);
        // Back while the scanner is still listed answers RESULT_OK.
        again.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        returnToMain(main, again);
        assertEquals(scannerAddress(), ScannerManager.getInstance().getSelectedAddress());

        // closed without a result (not by back): the scanner and its buttons stay
        PrinterListActivity closed = openScannerList(main);
        // finish without setResult leaves Android's default result, RESULT_CANCELED with no data,
        // and the asserts below require the selection to survive it.
        closed.finish();
        returnToMain(main, closed);
        assertEquals(scannerAddress(), ScannerManager.getInstance().getSelectedAddress());
        assertTrue(main.findViewById(R.id.button_execute_scan).isEnabled());

        // not found: back drops it and the scanner buttons go off
        System.setProperty("scn.discovery.port", String.valueOf(closedPort()));
        tap(main.findViewById(R.id.button_righttitle_image));
        // Started by hand rather than through openScannerList, which waits for exactly one row.
        PrinterListActivity empty = Robolectric.buildActivity(PrinterListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A non-null adapter means the search has finished, even with zero rows.
        idleUntil(() -> ((ListView) empty.findViewById(android.R.id.list)).getAdapter() != null, 20000);
        // The EW_CANT_FIND_SCANNER alert is dismissed before back is pressed.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        empty.onBackPressed();
        // Here RESULT_CANCELED comes with the selection cleared and the scan button off.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        returnToMain(main, empty);
        assertNull(ScannerManager.getInstance().getSelectedAddress());
        assertFalse(main.findViewById(R.id.button_execute_scan).isEnabled());
    }

    @Test
    public void settingsListOnlyWhatThePlatenOnlyScannerReports() {
        // The scanner reports only a platen, so the input list holds platen alone and the size
        // list leaves out legal.
        scanner.setFeeders("platen");
        MainActivity main = launchWithRememberedScanner();
        tap(main.findViewById(R.id.button_show_setting));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The settings screen hosts a PreferenceFragment in android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference input = (ListPreference) fragment.findPreference(settings.getString(R.string.setting_input_key));
        assertEquals(Arrays.asList("platen"), Arrays.asList(input.getEntryValues()));
        ListPreference size = (ListPreference) fragment.findPreference(settings.getString(R.string.setting_papersize_key));
        List<CharSequence> sizes = Arrays.asList(size.getEntryValues());
        assertTrue(sizes.contains("a4") && sizes.contains("letter") && sizes.contains("auto"));
        assertFalse(sizes.contains("legal"));
        ListPreference color = (ListPreference) fragment.findPreference(settings.getString(R.string.setting_color_key));
        // The colour choices come in this fixed order.
        assertEquals(Arrays.asList("auto", "blackandwhite", "grayscale", "rgb"), Arrays.asList(color.getEntryValues()));
    }

    @Test
    public void platenScanGivesOnePageWithTheChosenSettings() {
        MainActivity main = launchWithRememberedScanner();
        setPreference(R.string.setting_input_key, "platen");
        setPreference(R.string.setting_resolution_key, "150");
        setPreference(R.string.setting_color_key, "grayscale");
        setPreference(R.string.setting_papersize_key, "a4");
        scanWith(main, R.id.button_execute_scan);

        // The ticket fields echo the settings: platen input, 150 dpi, grayscale and one image to
        // transfer.
        assertEquals("Platen", scanner.lastTicket().get("InputSource"));
        assertEquals("150", scanner.lastTicket().get("Resolution/Width"));
        assertTrue(scanner.lastTicket().get("ColorProcessing").startsWith("Grayscale8"));
        assertEquals("1", scanner.lastTicket().get("ImagesToTransfer"));
        // the platen's largest size as the media size, A4 as the region
        assertEquals("8500", scanner.lastTicket().get("InputMediaSize/Width"));
        assertEquals("11693", scanner.lastTicket().get("InputMediaSize/Height"));
        // 8268 is the A4 width of 8.268 inches in thousandths.
        assertEquals("8268", scanner.lastTicket().get("ScanRegionWidth"));
        List<CaptureSession.Entry> pages = CaptureSession.getInstance().getEntries();
        assertEquals(1, pages.size());
        // The entry's width field holds 150, the chosen resolution.
        assertEquals(150, pages.get(0).width);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pages.get(0).path, bounds);
        // A4 at 150 dpi is 8.268 x 150 = 1240 by 11.693 x 150 = 1754 pixels.
        assertEquals(1240, bounds.outWidth);
        assertEquals(1754, bounds.outHeight);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager_scan_image)).getAdapter().getCount());
        assertTrue(main.findViewById(R.id.button_save).isEnabled());
    }

    @Test
    public void adfScanGivesEveryPageAndCountsThemAndDuplexDoubles() {
        MainActivity main = launchWithRememberedScanner();
        setPreference(R.string.setting_input_key, "adf");
        // A 200 ms delay per page keeps the progress dialog up long enough for the polls to see
        // its page count.
        scanner.pageDelay = 200;
        Set<String> titles = new HashSet<String>();
        tap(main.findViewById(R.id.button_execute_scan));
        // Each poll records the showing dialog's title; the set keeps each distinct title once,
        // and the loop ends when the settings button is back on.
        idleUntil(() -> {
            Dialog d = latestDialog();
            if (d != null && d.isShowing()) {
                titles.add(title(d));
            }
            return main.findViewById(R.id.button_show_setting).isEnabled();
        }, 30000);
        assertEquals(3, CaptureSession.getInstance().getEntries().size());
        // EW_SCANNING_PAGES is a format string, filled with 3 to give the title for the third
        // page.
        assertTrue(titles.toString(), titles.contains(String.format(main.getString(R.string.EW_SCANNING_PAGES), 3)));
        assertEquals("ADF", scanner.lastTicket().get("InputSource"));
        // The ADF asks for 0 images to transfer, where the platen scan asked for 1.
        assertEquals("0", scanner.lastTicket().get("ImagesToTransfer"));

        setPreference(R.string.setting_input_key, "adfduplex");
        tap(main.findViewById(R.id.button_execute_scan));
        // A scan while pages are held shows a dialog first; its positive button goes on.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        idleUntil(() -> main.findViewById(R.id.button_show_setting).isEnabled(), 30000);
        assertEquals("ADFDuplex", scanner.lastTicket().get("InputSource"));
        // Six entries now, twice the three of the simplex run.
        assertEquals(6, CaptureSession.getInstance().getEntries().size());
    }

    @Test
    public void continuousScanAppendsAndShowsTheFirstNewPage() {
        MainActivity main = launchWithRememberedScanner();
        setPreference(R.string.setting_input_key, "platen");
        scanWith(main, R.id.button_execute_scan);
        // The continuation adds to the held page, and the pager moves to index 1, the first new
        // page.
        scanWith(main, R.id.button_cotinuescan);
        assertEquals(2, CaptureSession.getInstance().getEntries().size());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager_scan_image)).getCurrentItem());
    }

    @Test
    public void aScanEndingAfterItsScreenIsDestroyedCallsNothingBack() {
        MainActivity main = launchWithRememberedScanner();
        setPreference(R.string.setting_input_key, "platen");
        // A 500 ms page delay keeps the scan thread running while the screen is torn down.
        scanner.pageDelay = 500;
        tap(main.findViewById(R.id.button_execute_scan));
        // Scan threads are found by class name right after the tap, before any of them can end;
        // ScanSession$ScanThread is the nested ScanThread class of ScanSession.
        List<Thread> scans = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("ScanSession$ScanThread")).collect(Collectors.toList());
        assertFalse(scans.isEmpty());
        // screen is the activity controller; pause, stop and destroy run in lifecycle order.
        screen.pause().stop().destroy();
        idleUntil(() -> scans.stream().noneMatch(Thread::isAlive), 20000);
        // Running the main looper after the threads end delivers anything they posted, after which
        // the session must still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CaptureSession.getInstance().getEntries().isEmpty());
    }

    @Test
    public void cancelStopsTheFeedAndSendsCancelJob() {
        MainActivity main = launchWithRememberedScanner();
        setPreference(R.string.setting_input_key, "adf");
        // Five sheets at 700 ms each leave time to cancel once the first page has started.
        scanner.sheets = 5;
        scanner.pageDelay = 700;
        tap(main.findViewById(R.id.button_execute_scan));
        String firstPage = String.format(main.getString(R.string.EW_SCANNING_PAGES), 1);
        idleUntil(() -> latestDialog() != null && latestDialog().isShowing() && title(latestDialog()).equals(firstPage), 30000);
        // The negative button of the progress dialog cancels the scan.
        tap(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        // The title switches to EW_CANCELING at once, before the scan thread stops.
        assertEquals(main.getString(R.string.EW_CANCELING), title(latestDialog()));
        idleUntil(() -> main.findViewById(R.id.button_show_setting).isEnabled(), 30000);
        assertTrue(scanner.actions().contains("CancelJob"));
        // CancelJob reached the scanner, and fewer than five pages arrived.
        assertTrue(CaptureSession.getInstance().getEntries().size() < 5);
    }

    @Test
    public void scannerFaultsAndStatesEndInTheirAlerts() {
        MainActivity main = launchWithRememberedScanner();
        // A fault set on the scanner makes the job fail at its start, giving EW_ALERT_START_SCAN
        // with EW_NOT_ACCEPT_JOB.
        scanner.fault = "ServerErrorNotAcceptingJobs";
        scanWith(main, R.id.button_execute_scan);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.EW_ALERT_START_SCAN), shadowOf(alert).getTitle().toString());
        assertEquals(main.getString(R.string.EW_NOT_ACCEPT_JOB), shadowOf(alert).getMessage().toString());

        scanner.fault = null;
        // With no fault but a MediaJam state reason, the ADF scan fails while getting images,
        // titled EW_ALERT_GET_IMAGE.
        scanner.stateReason = "MediaJam";
        setPreference(R.string.setting_input_key, "adf");
        scanWith(main, R.id.button_execute_scan);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.EW_ALERT_GET_IMAGE), shadowOf(alert).getTitle().toString());
        assertEquals(main.getString(R.string.EW_SERVER_ERROR_TEMPORARY), shadowOf(alert).getMessage().toString());
    }

    private PrinterListActivity openScannerList(MainActivity main) {
        tap(main.findViewById(R.id.button_righttitle_image));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The button's intent must target PrinterListActivity, which is then built from that
        // intent.
        assertEquals(PrinterListActivity.class.getName(), intent.getComponent().getClassName());
        PrinterListActivity list = Robolectric.buildActivity(PrinterListActivity.class, intent).setup().get();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // The search runs after setup; the wait ends when the scanner shows as the only row, or
        // after 20 s.
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 20000);
        return list;
    }

    private static void returnToMain(MainActivity main, Activity list) {
        // A new intent for the same component stands for the request; receiveResult gives
        // MainActivity the list's result code and data as if the list had returned.
        Intent request = new Intent(main, PrinterListActivity.class);
        shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Waits until no dialog is showing, so that handling of the result has finished.
        idleUntil(() -> latestDialog() == null || !latestDialog().isShowing(), 20000);
    }

    private static int closedPort() throws Exception {
        // Port 0 lets the system pick a free UDP port; the socket closes on return, leaving a port
        // that nothing listens on.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }
}
