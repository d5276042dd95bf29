/*
 * Process-wide singleton between the screens and ScanController, holding the discovered device
 * list, a selected device copied from it, and the current ScanSettings. searchDevices fills the
 * list, and selectDevice copies one entry so that getSelectedAddress supplies the address for
 * refreshDevices and startScan. refreshDevices fetches settings, can replace scanSettings and
 * auto-selects a device by IP. startScan fills in the request's feed type and file format before
 * starting the scan. Results go to whichever callback is registered when a listener fires;
 * removeCallbacks detaches an owner's callbacks.
 */
package com.zennolor.scn.ImageCaptureMobile;

import com.zennolor.scn.scan.ErrorCode;
import com.zennolor.scn.scan.ScanController;
import com.zennolor.scn.scan.ScanRequest;
import com.zennolor.scn.scan.ScanSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages scanner discovery and selection,
 * and executes scans with the current settings.
 *
 */
public class ScannerManager {
    /** Singleton instance */
    private static ScannerManager instance;

    /**
     * One listener per callback kind; a setter replaces the previous one.
     */
    private ScanCallback scanCallback;
    private DeviceCallback deviceCallback;
    private ResultCallback resultCallback;
    /**
     * A copy of one deviceList entry, so refilling the list leaves the selection as it is; empty
     * means none selected.
     */
    private HashMap<String, String> selectedDevice = new HashMap<String, String>();

    /**
     * Replaced whole by refreshDevices when replaceSettings is true; applyFormat and startScan
     * read it.
     */
    public ScanSettings scanSettings = new ScanSettings();
    /**
     * Set by refreshDevices when the target address differs from the selection; only searchDevices
     * clears it.
     */
    public boolean deviceChanged = false;

    /**
     * Each entry is a map whose "IPAddress" key is used for matching and lookup.
     */
    private ArrayList<Map> deviceList = new ArrayList<>();

    /**
     * Interface for controller callback
     */
    public interface ScanCallback {
        public void onScanComplete(List<Map> result, int titleId, ErrorCode error);
        public void onPath(String pageNumber);
    }
    public interface DeviceCallback {
        public void onDeviceList(ArrayList<Map> deviceList);
        public void onDeviceFound(Map<String, String> device);
    }
    public interface ResultCallback {
        public void onScanResult(ScanSettings settings, ScanRequest request);
        public void onScanError(ErrorCode code);
    }

    /**
     * ScannerManagerインスタンスの取得
     */
    public static ScannerManager getInstance() {
        // Created on first use and shared afterward, so settings, selection and callbacks persist
        // across screens.
        if (instance == null) {
            instance = new ScannerManager();
        }

        return instance;
    }

    /**
     * Platen takes priority over duplex ADF; anything else becomes plain ADF.
     */
    private void applyDeviceCapabilities(ScanSettingsHelper helper, ScanRequest request){
        // Determine FeedType
        if(helper.isPlaten()){
            request.feedType = ScanRequest.FeedType.PLATEN;
        }else {
            if (helper.isAdfDuplex()) {
                request.feedType = ScanRequest.FeedType.ADF_DUAL;
            } else {
                // default as ADF
                request.feedType = ScanRequest.FeedType.ADF;
            }
        }
    }

    /** Select the device assigned as said IP address.
     * If not avaiable, return false.
     * @param preferredIP
     * @return
     */
    private boolean selectDeviceByAddress(String preferredIP){
        if(preferredIP == null){
            return false;
        }

        // The first entry with an equal address is selected; later duplicates are never chosen.
        for(int i = 0; deviceList.size() > i; i++){
            Map<String,String> scanObject = deviceList.get(i);
            String ip = scanObject.get("IPAddress");
            if(ip.equals(preferredIP)){
                selectDevice(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Picks a format listed in scanSettings for the colour mode, in preference order; when none is
     * listed the request's format is left as it is.
     */
    private void applyFormat(ScanSettingsHelper helper, ScanRequest request){
        // Determine FileFormat
        ScanRequest.ColorMode colorMode = ScanRequest.ColorMode.fromLabel(helper.getColorValue());

        // Filtering by color mode
        if(colorMode == ScanRequest.ColorMode.RGB24 ||
                colorMode == ScanRequest.ColorMode.GRAY8 ||
                colorMode == ScanRequest.ColorMode.GRAY4
                ){
            // Colour and grey modes prefer EXIF, then JFIF, then JPEG2K.
            if(scanSettings.fileFormats.contains(ScanRequest.FileFormat.EXIF)){
                request.fileFormat = ScanRequest.FileFormat.EXIF;
            }else if(scanSettings.fileFormats.contains(ScanRequest.FileFormat.JFIF)){
                request.fileFormat = ScanRequest.FileFormat.JFIF;
            }else if(scanSettings.fileFormats.contains(ScanRequest.FileFormat.JPEG2K)){
                request.fileFormat = ScanRequest.FileFormat.JPEG2K;
            }
        }else {
            if (colorMode == ScanRequest.ColorMode.BLACKANDWHITE) {
                // Black and white prefers TIFF G4, then G3, then uncompressed.
                if (scanSettings.fileFormats.contains(ScanRequest.FileFormat.TIFF_S_G4)) {
                    request.fileFormat = ScanRequest.FileFormat.TIFF_S_G4;
                } else if (scanSettings.fileFormats.contains(ScanRequest.FileFormat.TIFF_S_G3)) {
                    request.fileFormat = ScanRequest.FileFormat.TIFF_S_G3;
                } else if (scanSettings.fileFormats.contains(ScanRequest.FileFormat.TIFF_S_UNCOMP)) {
                    request.fileFormat = ScanRequest.FileFormat.TIFF_S_UNCOMP;
                }
            } else {
                // reuse the format of the last request
                ScanRequest recentRequest = ScanController.getInstance(ScanApplication.getAppContext()).getLastResult();
                // With no last request the format is left unchanged.
                if(recentRequest != null){
                    request.fileFormat = recentRequest.fileFormat;
                }
            }
        }
    }

    private void prepareSettings(ScanRequest requestObject){
        // check settings
        ScanSettingsHelper scanSettingsHelper = new ScanSettingsHelper();

        applyDeviceCapabilities(scanSettingsHelper, requestObject);
        applyFormat(scanSettingsHelper, requestObject);
    }

    /** Return i'th device address.
     *
     * @param i
     * @return
     */
    public String getAddressAt(int i){
        String address = null;
        // An index at or past the end gives null.
        if(deviceList.size() > i){
            Map<String,String> replacingDevice = deviceList.get(i);
            address = replacingDevice.get("IPAddress");
        }
        return address;
    }

    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }
    public void setDeviceCallback(DeviceCallback deviceCallback) {
        this.deviceCallback = deviceCallback;
    }
    public void setResultCallback(ResultCallback resultCallback) { this.resultCallback = resultCallback; }

    /**
     * Drops every callback that owner registered, so a scan, search or settings fetch that ends
     * later is not delivered to it. Callbacks that another object registered since stay.
     */
    public void removeCallbacks(Object owner) {
        // Compares by identity, so only callbacks registered by that same object are dropped.
        if (scanCallback == owner) { scanCallback = null; }
        if (deviceCallback == owner) { deviceCallback = null; }
        if (resultCallback == owner) { resultCallback = null; }
    }

    public void refreshDevices(ScanController.SettingsSource source, final boolean replaceSettings, final String ip){
        final String target = ip;
        ScanController.ScanResultListener resultListener = new ScanController.ScanResultListener() {
            @Override
            public void onScanFinished(ScanSettings settings, ScanRequest request, ErrorCode code) {
                // Needs no error and both objects; otherwise onScanError gets the code, which is
                // NO_ERROR when only an object was missing.
                if (code == ErrorCode.NO_ERROR
                        && settings != null
                        && request != null) {
                    if(replaceSettings){
                        scanSettings = settings;
                    }
                    // 指定されたデバイスを自動的に選択
                    if (target != null){
                        // Compared before the selection changes; the flag is set even when the
                        // target is absent from the list, where selectDeviceByAddress keeps the
                        // old selection.
                        String before = getSelectedAddress();
                        if(before == null || !before.equals(target)) {
                            deviceChanged = true;
                        }
                        selectDeviceByAddress(target);
                    }
                    if(resultCallback != null){resultCallback.onScanResult(settings,request);}
                } else {
                    if(resultCallback != null){resultCallback.onScanError(code);}
                }
            }
        };

        // Without an IP the fetch targets the selected device, which is null when none is
        // selected.
        String address = ip;
        if(address == null){
            address = getSelectedAddress();
        }
        ScanController.getInstance(ScanApplication.getAppContext()).fetchSettings(address, source, resultListener);
    }

    /**
     * execute scan
     *
     * @param requestObject
     */
    public void startScan(ScanRequest requestObject){
        // Set progress type listener
        final ArrayList<Map> scanResultObject = new ArrayList<>();
        // The listeners share scanResultObject, so each onProgress call passes every page written
        // so far in this scan.
        ScanController.ScanProgressListener progressListener = new ScanController.ScanProgressListener() {
            @Override
            public void onImageSaved(String pageNumber){
                if(scanCallback != null){
                    scanCallback.onPath(pageNumber);
                }
            }
            @Override
            public void onProgress(int titleId, ErrorCode errorCode) {
                if(scanCallback != null) {
                    scanCallback.onScanComplete(scanResultObject, titleId, errorCode);
                }
            }

            @Override
            public void onFileWritten(String path, int[] resolution, ErrorCode errorCode){
                Map<String, Object> scanResult = new HashMap<>();
                // A write without a path is dropped; width and height come from the first two
                // resolution entries.
                if(path != null){
                    scanResult.put("ScanDataPath", path);
                    scanResult.put("ScanDataResolutionWidth", new Integer(resolution[0]));
                    scanResult.put("ScanDataResolutionHeight", new Integer(resolution[1]));
                    scanResultObject.add(scanResult);
                }
            }
        };

        // Read before prepareSettings, which sets feed type and format; scanSettings is passed as
        // it stands.
        String address = getSelectedAddress();
        // determined settings
        prepareSettings(requestObject);

        // scan
        ScanController.getInstance(ScanApplication.getAppContext()).startScan(address, requestObject, scanSettings, progressListener);
    }

    /* ---- Scan Settings ---- */
    /**
     * Searches devices. Got result by using callback object.
     *
     */
    public void searchDevices() {
        // listen devices
        deviceList.clear();
        // A new search starts empty, so earlier devices come back only if found again.
        deviceChanged = false;
        ScanController.DeviceListListener deviceListListener = new ScanController.DeviceListListener(){
            @Override
            public void onNoDevices(){
                if(deviceCallback != null) {
                    deviceCallback.onDeviceList(deviceList);
                }
            }

            @Override
            public void onDeviceFound(Map<String, String> deviceInfo) {
                // Null entries are skipped; a device is appended before the callback hears of it,
                // so getDeviceList already holds it.
                if(deviceInfo != null) {
                    deviceList.add(deviceInfo);
                    if(deviceCallback != null) {
                        deviceCallback.onDeviceFound(deviceInfo);
                    }
                }
            }
        };
        ScanController.getInstance(ScanApplication.getAppContext()).findScanners(deviceListListener, 0);
    }

    /**
     * Selects the device at the given index of the device list.
     *
     * @param number index in the device list
     * @return true if a device was selected
     */
    public boolean selectDevice(int number) {
        // Clearing first means a rejected index leaves nothing selected: with two devices,
        // selectDevice(2) returns false and getSelectedAddress then gives null.
        selectedDevice.clear();

        if (number == -1 || deviceList.size() == 0 || deviceList.size() <= number) {
            return false;
        }

        selectedDevice.putAll(deviceList.get(number));
        return true;
    }

    /**
     * Returns the device list.
     * @return
     */
    public ArrayList<Map> getDeviceList(){
        // The live list, so caller changes affect later lookups.
        return deviceList;
    }

    /**
     * Returns the selected device.
     *
     * @return
     */
    public HashMap<String, String> getSelectedSettings() {
        return selectedDevice;
    }

    /**
     * Returns the IP address of the selected device, or null if none is selected.
     *
     * @return
     */
    public String getSelectedAddress(){
        String address = null;
        // An entry without "IPAddress" also yields null.
        if(selectedDevice.size() > 0) {
            address = selectedDevice.get("IPAddress");
        }

        return address;
    }

    /**
     * cancel all runnning process
     */
    public void disconnect(){
        ScanController.getInstance(ScanApplication.getAppContext()).cancelScan();
    }
}
