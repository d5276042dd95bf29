/*
 * Robolectric tests that run ScannerClient and WsdMessageBuilder against a WsdScannerStandIn on
 * loopback. Each test gets a fresh scanner on system-chosen ports and stops it afterwards, so
 * scanner fields changed in one test (fault, stateReason, feeders, hostAddress) do not reach the
 * next. Scan settings reach the client and the builder only through the default shared
 * preferences, which put writes; a test that sets none sees the defaults, such as size detection
 * and 200 dpi. Sizes and offsets are in 1/1000 inch.
 */
package com.zennolor.scn.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.zennolor.scn.ImageCaptureMobile.R;
import com.zennolor.scn.scan.ErrorCode;
import com.zennolor.scn.scan.ScanRequest;
import com.zennolor.scn.scan.ScanRequest.ColorMode;
import com.zennolor.scn.scan.ScanRequest.FeedType;
import com.zennolor.scn.scan.ScanSettings;
import com.zennolor.scn.wsd.soap.WsdMessageBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wsdscanner.WsdScannerStandIn;

/**
 * The rules the scanner jobs rest on: fault subcodes and scanner states to ErrorCode, the
 * capabilities parsed into ScanSettings, the ticket built from the settings, and the image
 * transfer (multipart part, header, raw and JPEG paths).
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerClientRulesTest {

    private WsdScannerStandIn scanner;
    private String address;

    @Before
    public void start() throws Exception {
        scanner = new WsdScannerStandIn();
        // Port 0 lets the system pick free HTTP and UDP ports; the address is then built from the
        // HTTP port actually bound.
        scanner.start(0, 0);
        address = "http://127.0.0.1:" + scanner.httpPort() + "/scanner";
    }

    @After
    public void stop() {
        scanner.stop();
    }

    /**
     * Stores a string setting under the key named by a string resource; commit writes
     * synchronously, so the next call that reads preferences sees it.
     */
    private static void put(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(key), value).commit();
    }

    private static ScanRequest request(FeedType feed, int width, int height) {
        ScanRequest r = new ScanRequest();
        r.fileFormat = ScanRequest.FileFormat.JFIF;
        r.feedType = feed;
        // A platen request asks for exactly one image; feeder requests ask for 0, which the
        // scanner reads as every loaded sheet rather than a count.
        r.imagesToTransfer = feed == FeedType.PLATEN ? 1 : 0;
        r.scanRegion.extent.horizontal = width;
        r.scanRegion.extent.vertical = height;
        return r;
    }

    @Test
    public void faultSubcodesAndScannerStatesMapToErrorCodes() {
        // Each pair is a fault subcode the scanner will answer with and the ErrorCode name it must
        // map to; the last subcode is unknown and must fall back to ERROR.
        String[][] cases = {
            { "ServerErrorNotAcceptingJobs", "NOT_ACCEPT_JOB" }, { "ClientErrorFormatNotSupported", "FORMAT_ERROR" },
            { "InvalidArgs", "INVALID_ARGUMENT" }, { "OperationFailed", "OPERATION_FAILED" },
            { "ServerErrorTemporaryError", "SERVERERROR_TEMPORARY" }, { "ServerErrorInternalError", "SERVERERROR_INTERNAL" },
            { "ClientErrorJobIdNotFound", "NOT_JOBID" }, { "ClientErrorNoImagesAvailable", "IMAGE_SEND_FINISH" },
            { "ActionNotSupported", "ACTION_NOT_SUPPORT" }, { "ClientErrorSomethingNew", "ERROR" },
        };
        for (String[] c : cases) {
            // A fresh client per case keeps the last error and faulted flag of an earlier case out
            // of the assertions.
            ScannerClient client = new ScannerClient();
            scanner.fault = c[0];
            // With fault set, the scanner rejects CreateScanJob with that subcode, so the client
            // returns an empty job list.
            assertTrue(client.createScanJob(address, request(FeedType.PLATEN, 1000, 1000), new ScanRequest.Resolution()).isEmpty());
            assertEquals(c[0], ErrorCode.valueOf(c[1]), client.getLastError());
            assertTrue(client.isFaulted());
        }
        ScannerClient client = new ScannerClient();
        for (String reason : new String[] { "MediaJam", "CoverOpen", "MultipleFeedError" }) {
            // A state reason makes the scanner report Stopped with that reason; these three count
            // as temporary server errors, while Paused counts as no error.
            scanner.stateReason = reason;
            assertEquals(reason, ErrorCode.SERVERERROR_TEMPORARY, client.getScannerStatus(address));
        }
        scanner.stateReason = "Paused";
        assertEquals(ErrorCode.NO_ERROR, client.getScannerStatus(address));
        // Nothing listens on loopback port 1, so the connection fails and the client reports a
        // communication error rather than a fault.
        assertEquals(ErrorCode.COMUNICATION_ERROR, client.getScannerStatus("http://127.0.0.1:1/scanner"));
    }

    @Test
    public void scannerTakesTheAddressBesideItsTypeOrTheOnlyOne() {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceId("http://127.0.0.1:" + scanner.httpPort() + "/device");
        // Without the Host endpoint reference, the Transfer Get metadata holds only the hosted
        // scanner's Address, which isScanner must still accept and store as the device's address.
        scanner.hostAddress = false;
        assertTrue(new ScannerClient().isScanner(device));
        assertEquals(address, device.getIpAddress());
    }

    @Test
    public void capabilitiesParseIntoScanSettings() {
        ScannerClient client = new ScannerClient();
        ScanSettings s = client.getCapabilities(address);
        assertEquals(ErrorCode.NO_ERROR, client.getLastError());
        assertEquals(Arrays.asList(FeedType.PLATEN, FeedType.ADF, FeedType.ADF_DUAL), s.feedTypes);
        List<ColorMode> colors = Arrays.asList(ColorMode.BLACKANDWHITE, ColorMode.GRAY8, ColorMode.RGB24);
        assertEquals(colors, s.colorModes);
        assertEquals(colors, s.adf.colorModes);
        assertEquals(Arrays.asList(ScanRequest.FileFormat.JFIF), s.fileFormats);
        // platen: largest in dimensions, smallest in cropArea
        assertArrayEquals(new int[] { 8500, 11693, 1000, 1000 },
                new int[] { s.platen.maximumSize.width, s.platen.maximumSize.height, s.platen.minimumSize.width, s.platen.minimumSize.height });
        // feeder: the same in adf.sizes
        ScanSettings.SideSettings adf = s.adf.sizes;
        assertArrayEquals(new int[] { 8500, 14000, 2000, 2800 },
                new int[] { adf.maximumSize.width, adf.maximumSize.height, adf.minimumSize.width, adf.minimumSize.height });
        // The scanner offers 150, 200, 300 and 600 dpi on both axes of each feeder, and a scaling
        // range of 1 to 100 that lands in the scaling sizes.
        assertEquals(Arrays.asList(150, 200, 300, 600), s.resolutionHeights);
        assertEquals(Arrays.asList(150, 200, 300, 600), s.adf.resolutionWidths);
        assertEquals(100, s.scaling.maximumSize.width);
        assertEquals(1, s.scaling.minimumSize.height);

        // Platen alone drops the feeder, so its color list is empty; "adf" alone gives ADF without
        // the duplex entry.
        scanner.setFeeders("platen");
        s = client.getCapabilities(address);
        assertEquals(Arrays.asList(FeedType.PLATEN), s.feedTypes);
        assertTrue(s.adf.colorModes.isEmpty());
        scanner.setFeeders("adf");
        assertEquals(Arrays.asList(FeedType.ADF), client.getCapabilities(address).feedTypes);
    }

    @Test
    public void ticketCarriesTheSettings() {
        ScanRequest r = request(FeedType.ADF, 5000, 6000);
        r.scanRegion.origin.x = 300;
        r.scanRegion.origin.y = 400;
        // The maximum handed to the builder is the feeder's largest size, 8500 by 14000; the
        // fixed-size ticket below reports exactly these as InputMediaSize.
        ScanRequest.Resolution max = new ScanRequest.Resolution();
        max.horizontal = 8500;
        max.vertical = 14000;
        // With no settings saved, the ticket asks for size detection, leaves InputMediaSize out,
        // copies the region as given and uses 200 dpi on both axes.
        String auto = new WsdMessageBuilder().createScanJobMessage(address, r, max);
        assertTrue(auto.contains("<sca:DocumentSizeAutoDetect>true</sca:DocumentSizeAutoDetect>"));
        assertFalse(auto.contains("InputMediaSize"));
        assertTrue(auto.contains("<sca:InputSource>ADF</sca:InputSource>"));
        assertTrue(auto.contains("<sca:ImagesToTransfer>0</sca:ImagesToTransfer>"));
        assertTrue(auto.contains("<sca:ScanRegionXOffset>300</sca:ScanRegionXOffset><sca:ScanRegionYOffset>400</sca:ScanRegionYOffset>"
                + "<sca:ScanRegionWidth>5000</sca:ScanRegionWidth><sca:ScanRegionHeight>6000</sca:ScanRegionHeight>"));
        assertTrue(auto.contains("<sca:Resolution><sca:Width>200</sca:Width><sca:Height>200</sca:Height></sca:Resolution>"));

        // Once paper size, black and white, 300 dpi and blank page are saved, detection is off,
        // the media size appears, and the color value gains a suffix after an ampersand, escaped
        // as &amp; in the XML.
        put(R.string.setting_papersize_key, "a4");
        put(R.string.setting_color_key, "blackandwhite");
        put(R.string.setting_resolution_key, "300");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.setting_blankpage_key), false).commit();
        String fixed = new WsdMessageBuilder().createScanJobMessage(address, r, max);
        assertTrue(fixed.contains("<sca:DocumentSizeAutoDetect>false</sca:DocumentSizeAutoDetect>"
                + "<sca:InputMediaSize><sca:Width>8500</sca:Width><sca:Height>14000</sca:Height></sca:InputMediaSize>"));
        assertTrue(fixed.contains("<sca:ColorProcessing sca:MustHonor=\"true\">BlackAndWhite1&amp;optDFD</sca:ColorProcessing>"));
        assertTrue(fixed.contains("<sca:Resolution><sca:Width>300</sca:Width><sca:Height>300</sca:Height></sca:Resolution>"));
    }

    @Test
    public void imageTransferSavesJpegAndRawPagesWithTheirDpi() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        ScannerClient client = new ScannerClient();
        List<String> job = client.createScanJob(address, request(FeedType.PLATEN, 1000, 2000), new ScanRequest.Resolution());
        File jpeg = new File(dir, "page.dat");
        int[] size = new int[2];
        // At the default 200 dpi, a 1000 by 2000 region gives 1000 × 200 / 1000 = 200 by 2000 ×
        // 200 / 1000 = 400 pixels, and size receives the dpi of each axis.
        client.scanImage(address, jpeg.getPath(), job.get(1), job.get(0), size, null);
        assertEquals(ErrorCode.NO_ERROR, client.getLastError());
        Bitmap page = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(200, page.getWidth());
        assertEquals(400, page.getHeight());
        assertArrayEquals(new int[] { 200, 200 }, size);
        // the image part and nothing after it: the JPEG, then the closing delimiter
        String saved = new String(Files.readAllBytes(jpeg.toPath()), StandardCharsets.ISO_8859_1);
        // Decoding as ISO-8859-1 maps each byte to one char, so the last FF D9 pair that ends the
        // JPEG can be located by index.
        assertTrue(saved.substring(saved.lastIndexOf("\u00ff\u00d9") + 2).matches("\r\n--[^\r\n]+--\r\n"));
        File none = new File(dir, "none.dat");
        // The platen job asked for one image, so a second RetrieveImage gets
        // ClientErrorNoImagesAvailable, which ends the transfer as IMAGE_SEND_FINISH without
        // creating the file.
        client.scanImage(address, none.getPath(), job.get(1), job.get(0), new int[2], null);
        assertEquals(ErrorCode.IMAGE_SEND_FINISH, client.getLastError());
        assertFalse(none.exists());

        put(R.string.setting_color_key, "blackandwhite");
        put(R.string.setting_resolution_key, "150");
        // Black and white at 150 dpi makes the scanner send raw 1-bit rows instead of JPEG; 2000
        // by 1000 gives 300 by 150 pixels.
        job = client.createScanJob(address, request(FeedType.PLATEN, 2000, 1000), new ScanRequest.Resolution());
        File raw = new File(dir, "raw.dat");
        size = new int[2];
        client.scanImage(address, raw.getPath(), job.get(1), job.get(0), size, null);
        assertEquals(ErrorCode.NO_ERROR, client.getLastError());
        page = BitmapFactory.decodeFile(raw.getPath());
        assertEquals(300, page.getWidth());
        assertEquals(150, page.getHeight());
        assertArrayEquals(new int[] { 150, 150 }, size);
        // the border is black, the middle white
        assertTrue(Color.red(page.getPixel(0, 75)) < 64);
        assertTrue(Color.red(page.getPixel(150, 120)) > 192);
    }
}
