/*
 * A serializable capability record for one scanner, built from plain public fields whose lists
 * start empty and whose sizes start at 0. A settings fetch returns it, and ScanSession.startScan
 * later takes its maximum sizes as the job's size bound.
 */
package com.zennolor.scn.scan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Capabilities and settings reported by a scanner.
 */
public class ScanSettings implements Serializable {
	public int supportedRotation;
	public List<ScanRequest.FileFormat> fileFormats = new ArrayList<ScanRequest.FileFormat>();
	public List<ScanRequest.FeedType> feedTypes = new ArrayList<ScanRequest.FeedType>();
	public List<ScanRequest.ContentType> contentTypes = new ArrayList<ScanRequest.ContentType>();
	public List<ScanRequest.ColorMode> colorModes = new ArrayList<ScanRequest.ColorMode>();
	public Dimensions dimensions = new Dimensions();
	public SideSettings scaling = new SideSettings();
	/**
	 * startScan reads only maximumSize for platen feeds; an object that was never filled gives a 0
	 * by 0 bound.
	 */
	public SideSettings platen = new SideSettings();
	public List<Integer> resolutionWidths = new ArrayList<Integer>();
	public List<Integer> resolutionHeights = new ArrayList<Integer>();

	/**
	 * ScanSession.startScan reads adf.sizes for ADF feeds and platen for all other feeds.
	 */
	public PageSettings adf = new PageSettings();

	public boolean autoExposureSupported;
	public boolean contrastSupported;
	public boolean documentSizeAutoDetectSupported;
	public boolean sharpnessSupported;
	public boolean brightnessSupported;

	/**
	 * Page Settings for per-page customization
	 */
	public static class PageSettings implements Serializable {
		public SideSettings frontSide = new SideSettings();
		/**
		 * For feeder feeds startScan reads sizes.maximumSize, not frontSide.
		 */
		public SideSettings sizes = new SideSettings();
		public List<ScanRequest.ColorMode> colorModes = new ArrayList<ScanRequest.ColorMode>();
		public List<Integer> resolutionWidths = new ArrayList<Integer>();
		public List<Integer> resolutionHeights = new ArrayList<Integer>();
	};

	/**
	 * Scan settings for each side of the paper
	 */
	public static class SideSettings implements Serializable {
		public Dimensions maximumSize = new Dimensions();
		public Dimensions minimumSize = new Dimensions();
	};

	/**
	 * Scan area structurs
	 */
	public static class Dimensions implements Serializable {
		/**
		 * Defaults to 0, so width and height stay 0 until the capabilities are filled in.
		 */
		public int width;
		public int height;
	};

}
