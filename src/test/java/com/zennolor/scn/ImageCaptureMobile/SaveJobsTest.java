/*
 * Scans two letter pages through the inherited scanner helpers, then drives the save button's
 * choice list and checks what lands in external storage: JPEG files with their pixel size and JFIF
 * density, a PDF read back with PdfReadBack, and the intents started to share or mail the files.
 * saveTo is the common path: tap save, pick an item, wait until the progress dialog titled
 * EW_SAVING closes, then list the target folder in name order. The choice index selects the job: 0
 * storage, 1 another app, 2 mail.
 */
package com.zennolor.scn.ImageCaptureMobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.pelveno.core.writer.PdfReadBack;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The save button's choices after a scan from the stand-in: J15 storage as JPEG and PDF, J16
 * another app, J17 mail.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveJobsTest extends StandInTestBase {

    /**
     * Folders under the external storage root: the storage choice writes to STORAGE, the app and
     * mail choices to SHARED.
     */
    private static final String STORAGE = "Acme/Scanner Client";
    private static final String SHARED = "tmp/ScannerClient";

    private File[] saveTo(MainActivity main, int choice, String folder) {
        tap(main.findViewById(R.id.button_save));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        // The saving dialog is captured right after the choice, so the wait below watches this
        // dialog and not a later one.
        Dialog saving = latestDialog();
        assertEquals(main.getString(R.string.EW_SAVING), title(saving));
        idleUntil(() -> !saving.isShowing(), 30000);
        File[] files = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
        // listFiles returns no set order; sorting by path puts the page files in their numbered _1
        // to _4 order.
        Arrays.sort(files);
        return files;
    }

    private MainActivity scanTwoLetterPages(String format) {
        // The scanner is set to feed two sheets, so the ADF scan gives two pages.
        scanner.sheets = 2;
        setPreference(R.string.setting_file_key, format);
        MainActivity main = launchWithRememberedScanner();
        setPreference(R.string.setting_input_key, "adf");
        setPreference(R.string.setting_papersize_key, "letter");
        scanWith(main, R.id.button_execute_scan);
        return main;
    }

    @Test
    public void storageAsJpegWritesEachPageRotatedWithItsDpi() throws Exception {
        MainActivity main = scanTwoLetterPages("jpeg");
        // Only the continuation scan uses 150 dpi, so files 1 and 2 are at 200 dpi and files 3 and
        // 4 at 150 dpi.
        setPreference(R.string.setting_resolution_key, "150");
        scanWith(main, R.id.button_cotinuescan);
        // After the continuation scan the pager shows the first new page, so this quarter turn
        // applies to the third file.
        tap(main.findViewById(R.id.button_rotate));
        File[] files = saveTo(main, 0, STORAGE);
        assertEquals(4, files.length);
        assertTrue(files[0].getName().endsWith("_1.jpg"));
        // letter at 200 dpi; the pager shows the first new page (150 dpi), which is turned a quarter
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files[0].getPath(), bounds);
        // Letter paper, 8.5 x 11 in, at 200 dpi is 1700 x 2200 px.
        assertArrayEquals(new int[] { 1700, 2200 }, new int[] { bounds.outWidth, bounds.outHeight });
        BitmapFactory.decodeFile(files[2].getPath(), bounds);
        // At 150 dpi letter is 1275 x 1650; the quarter turn swaps them to 1650 x 1275.
        assertArrayEquals(new int[] { 1650, 1275 }, new int[] { bounds.outWidth, bounds.outHeight });
        // JFIF APP0: units 1 (dpi), then each page's own density
        assertArrayEquals(new byte[] { 1, 0, (byte) 200, 0, (byte) 200 }, density(files[0]));
        assertArrayEquals(new byte[] { 1, 0, (byte) 150, 0, (byte) 150 }, density(files[2]));
    }

    private static byte[] density(File jpeg) throws Exception {
        byte[] data = Files.readAllBytes(jpeg.toPath());
        // JFIF layout: SOI at bytes 0 and 1, the APP0 marker FF E0 at 2 and 3, its length at 4 and
        // 5, JFIF at 6 to 9 followed by a zero, the version at 11 and 12.
        assertEquals(0xE0, data[3] & 0xFF);
        assertEquals("JFIF", new String(data, 6, 4, "US-ASCII"));
        // Bytes 13 to 17 are the units byte and the x and y densities as big-endian 16-bit values,
        // so 200 dpi reads 1, 0, 200, 0, 200.
        return Arrays.copyOfRange(data, 13, 18);
    }

    @Test
    public void storageAsPdfWritesOnePagePerScanSizedFromPixelsAndDpi() throws Exception {
        MainActivity main = scanTwoLetterPages("pdf");
        // The rotation applies to page 1, the page shown after the first scan, so only the first
        // PDF page carries Rotate 90.
        tap(main.findViewById(R.id.button_rotate));
        File[] files = saveTo(main, 0, STORAGE);
        // Both pages go into one PDF file.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".pdf"));
        PdfReadBack pdf = new PdfReadBack(Files.readAllBytes(files[0].toPath()));
        List<Integer> pages = pdf.pages();
        assertEquals(2, pages.size());
        for (int i = 0; i < 2; i++) {
            String page = pdf.dictionary(pages.get(i));
            // 1700 x 2200 px at 200 dpi
            assertEquals("[0 0 612 792]", PdfReadBack.entry(page, "MediaBox"));
            assertEquals(i == 0 ? "90" : "0", PdfReadBack.entry(page, "Rotate"));
            // pdf.image resolves the page's image object; its dictionary holds the JPEG filter and
            // the unrotated pixel size.
            String image = pdf.dictionary(pdf.image(pages.get(i)));
            assertEquals("/DCTDecode", PdfReadBack.entry(image, "Filter"));
            assertEquals("1700", PdfReadBack.entry(image, "Width"));
            assertEquals("2200", PdfReadBack.entry(image, "Height"));
            String ops = new String(pdf.streamData(PdfReadBack.ref(PdfReadBack.entry(page, "Contents"))), "US-ASCII");
            // The content stream saves the graphics state, scales the unit square to 612 x 792
            // points, draws Im1 and restores the state.
            assertEquals("q 612 0 0 792 0 0 cm /Im1 Do Q\n", ops);
            byte[] jpeg = pdf.streamData(pdf.image(pages.get(i)));
            // Decoding the stream shows that it holds a whole JPEG at the page's pixel width.
            assertEquals(1700, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        }
    }

    @Test
    public void applicationChoiceSharesEverySavedFile() {
        MainActivity main = scanTwoLetterPages("jpeg");
        File[] files = saveTo(main, 1, SHARED);
        // The app choice writes one file per page and shares all of them in one
        // ACTION_SEND_MULTIPLE wrapped in a chooser.
        assertEquals(2, files.length);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The stream list follows the files' sorted order.
        assertEquals(Arrays.asList(Uri.fromFile(files[0]), Uri.fromFile(files[1])), uris);
    }

    @Test
    public void mailIsOfferedForPdfAndAttachesTheFile() {
        MainActivity main = scanTwoLetterPages("pdf");
        File[] files = saveTo(main, 2, SHARED);
        assertEquals(1, files.length);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A mailto: with no address leaves the recipient to the user; the PDF goes in
        // EXTRA_STREAM.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals(main.getString(R.string.EW_SEND_MAIL_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(files[0]), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        setPreference(R.string.setting_file_key, "jpeg");
        tap(main.findViewById(R.id.button_save));
        // With JPEG the list holds only two items, because mail is offered only for PDF.
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void savingWithoutStorageAsksForItAndGoesOnOnceGranted() {
        MainActivity main = scanTwoLetterPages("pdf");
        // With storage denied, the mail choice requests the permission instead of saving.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(main.findViewById(R.id.button_save));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The grant below is delivered with this same request code, 2.
        assertEquals(2, asked.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked.requestedPermissions);
        // the user grants it: the mail choice goes on
        main.onRequestPermissionsResult(2, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        Dialog saving = latestDialog();
        assertEquals(main.getString(R.string.EW_SAVING), title(saving));
        idleUntil(() -> !saving.isShowing(), 30000);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
    }
}
