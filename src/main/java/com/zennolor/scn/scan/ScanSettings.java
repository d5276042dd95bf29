package com.zennolor.scn.scan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Capabilities and settings reported by a scanner.
 */
public class ScanSettings implements Serializable {
	/**
	 * Every list and nested object starts non-null and empty, so readers can iterate without null
	 * checks.
	 */
	public int pageLimit;
	public List<ScanRequest.FileFormat> fileFormats = new ArrayList<ScanRequest.FileFormat>();
	public List<ScanRequest.FeedType> feedTypes = new ArrayList<ScanRequest.FeedType>();
	public List<ScanRequest.ContentType> contentTypes = new ArrayList<ScanRequest.ContentType>();
	public List<ScanRequest.ColorMode> colorModes = new ArrayList<ScanRequest.ColorMode>();
	public Dimensions dimensions = new Dimensions();
	public SideSettings front = new SideSettings();
	public SideSettings back = new SideSettings();
	public List<Integer> pageNumbers = new ArrayList<Integer>();
	public List<Integer> pageIds = new ArrayList<Integer>();

	/**
	 * ScanSession.startScan reads pageSettings.backSide for ADF feeds and back for all other
	 * feeds.
	 */
	public PageSettings pageSettings = new PageSettings();

	public boolean autoDeskew;
	public boolean autoRotate;
	public boolean duplex;
	public boolean cropEnabled;
	public boolean blankPageSkip;

	/**
	 * Page Settings for per-page customization
	 */
	public static class PageSettings implements Serializable {
		public SideSettings frontSide = new SideSettings();
		public SideSettings backSide = new SideSettings();
		public List<ScanRequest.ColorMode> colorModes = new ArrayList<ScanRequest.ColorMode>();
		public List<Integer> pageNumbers = new ArrayList<Integer>();
		public List<Integer> pageIds = new ArrayList<Integer>();
	};

	/**
	 * Scan settings for each side of the paper
	 */
	public static class SideSettings implements Serializable {
		public Dimensions dimensions = new Dimensions();
		public Dimensions cropArea = new Dimensions();
	};

	/**
	 * Scan area structurs
	 */
	public static class Dimensions implements Serializable {
		public int width;
		public int height;
	};

}
