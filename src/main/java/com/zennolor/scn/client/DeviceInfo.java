/*
 * Holds the text fields of one discovered device, each starting empty, with two checks that tell
 * whether the ID pair or the address pair is filled.
 */
package com.zennolor.scn.client;

/**
 * Information about a discovered device.
 */
public class DeviceInfo {

	/**
	 * Returns the trimmed text up to the first space.
	 */
	private String firstToken(String text) {
		// Trims first so that leading spaces do not put the cut at index 0: "  abc def " becomes
		// "abc def" and then "abc". A null argument throws NullPointerException.
		text = text.trim();
		int sp = text.indexOf(" ");
		if (sp != -1) {
			return text.substring(0, sp);
		} else {
			return text;
		}
	}

	private String deviceId = "";

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = firstToken(deviceId);
	}

	private String endpointAddress = "";

	public String getEndpointAddress() {
		return endpointAddress;
	}

	public void setEndpointAddress(String endpointAddress) {
		this.endpointAddress = endpointAddress;
	}

	private String serialNumber = "";

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	private String ipAddress = "";

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = firstToken(ipAddress);
	}

	private String deviceName = "";

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	private String modelNumber = "";

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	/**
	 * Both the ID and the endpoint address must be non-empty.
	 */
	public boolean hasDeviceId() {
		return deviceId.length() != 0 && endpointAddress.length() != 0;
	}

	/**
	 * DeviceFinder uses this check to decide which devices to report; both the IP address and the
	 * device name must be non-empty.
	 */
	public boolean hasAddress() {
		return ipAddress.length() != 0 && deviceName.length() != 0;
	}
}
