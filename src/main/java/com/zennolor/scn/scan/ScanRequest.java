/*
 * A serializable set of scan job parameters, with enums that map each option to the text label a
 * scanner uses and back. fromLabel finds an enum by exact label, and the name getters go the other
 * way for the file format and the feed type. ScanSession reads feedType to choose feeder or platen
 * handling and sets imagesToTransfer before it creates a job.
 */
package com.zennolor.scn.scan;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Parameters of a scan job.
 */
public class ScanRequest implements Serializable {

	public enum FileFormat {
		UNKNOWN(""), DIB("dib"), EXIF("exif"), JBIG("jbig"), JFIF("jfif"), JPEG2K(
				"jpeg2k"), PDFA("pdf-a"), TIFF_S_UNCOMP(
				"tiff-single-uncompressed"), TIFF_S_G4("tiff-single-g4"), TIFF_S_G3(
				"tiff-single-g3mh"), TIFF_M_UNCOMP("tiff-multi-uncompressed"), TIFF_M_G4(
				"tiff-multi-g4"), TIFF_M_G3("tiff-multi-g3mh"), TIFF_M_JPEG_t2(
				"tiff-multi-jpeg2k"), XPS("xps");

		private String label;

		private FileFormat(String label) {
			this.label = label;
		}

		/**
		 * Exact, case-sensitive match: "" gives UNKNOWN, "pdf-a" gives PDFA, and any unmatched
		 * text, including null, gives null.
		 */
		public static FileFormat fromLabel(String text) {
			for (FileFormat f : FileFormat.values()) {
				if (TextUtils.equals(text, f.label)) {
					return f;
				}
			}
			return null;
		}

	};

	public enum FeedType {
		UNKNOWN(""), PLATEN("Platen"), ADF("ADF"), ADF_DUAL("ADFDuplex"),;

		private String label;

		private FeedType(String label) {
			this.label = label;
		}

		/**
		 * Same lookup as FileFormat: "ADFDuplex" gives ADF_DUAL, while "adf" gives null because
		 * the case must match.
		 */
		public static FeedType fromLabel(String text) {
			for (FeedType f : FeedType.values()) {
				if (TextUtils.equals(text, f.label)) {
					return f;
				}
			}
			return null;
		}
	};

	public enum ContentType {
		UNKNOWN(""), AUTO("Auto"), TEXT("Text"), PHOTO("Photo"), HALFTONE(
				"Halftone"), MIXED("Mixed");

		private String label;

		private ContentType(String label) {
			this.label = label;
		}

		public static ContentType fromLabel(String text) {
			for (ContentType f : ContentType.values()) {
				if (TextUtils.equals(text, f.label)) {
					return f;
				}
			}
			return null;
		}
	};

	public enum ColorMode {
		UNKNOWN(""), BLACKANDWHITE("BlackAndWhite1"), GRAY4("Grayscale4"), GRAY8(
				"Grayscale8"), GRAY16("Grayscale16"), RGB24("RGB24"), RGB48(
				"RGB48"), RGBa32("RGBa32"), RGBa64("RGBa64");

		private String label;

		private ColorMode(String label) {
			this.label = label;
		}

		public static ColorMode fromLabel(String text) {
			for (ColorMode f : ColorMode.values()) {
				if (TextUtils.equals(text, f.label)) {
					return f;
				}
			}
			return null;
		}
	};

	public int contrast;
	public int brightness;
	public int sharpness;
	public int rotation;
	public Resolution scaling = new Resolution();
	public Resolution resolution = new Resolution();
	public CropArea scanRegion = new CropArea();
	public Resolution inputMediaSize = new Resolution();

	/**
	 * An unset option stays null; getFileFormatName and getFeedTypeName then return an empty
	 * string.
	 */
	public ContentType contentType;
	public ColorMode colorMode;
	public FileFormat fileFormat;
	public FeedType feedType;
	public int compressionQuality;

	/**
	 * Stays -1 until ScanSession sets 0 for feeder feeds or 1 otherwise.
	 */
	public int imagesToTransfer = -1;

	/**
	 * Structure to store resolution settings
	 */
	public static class Resolution implements Serializable {
		/** horizontal resolution */
		public int horizontal;
		/** vertical resolution */
		public int vertical;
	}

	/**
	 * Structure defines crop size
	 */
	public static class CropArea implements Serializable {
		/**
		 * Origin and extent start as zero-valued objects, so a new request never holds null here.
		 */
		public Point origin = new Point();
		public Resolution extent = new Resolution();
	};

	/**
	 * Structure stores co-ordinate points
	 */
	public static class Point implements Serializable {
		public int x;
		public int y;
	}

	/**
	 * Return FileFormat string ID.
	 */
	public String getFileFormatName() {
		// An empty result means either no format is set or the format is UNKNOWN; for JPEG2K it
		// returns "jpeg2k".
		String res = "";

		for (FileFormat ff : FileFormat.values()) {
			if (ff == fileFormat) {
				res = ff.label;
				break;
			}
		}
		return res;
	}

	/**
	 * Return FeedType string ID.
	 */
	public String getFeedTypeName() {
		String res = "";
		for (FeedType ft : FeedType.values()) {
			if (ft == feedType) {
				res = ft.label;
				break;
			}
		}
		return res;
	}
};
