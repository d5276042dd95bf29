/*
 * Talks to network scanners over WS-Discovery and SOAP: a UDP multicast probe finds devices, an
 * HTTP metadata request tells which of them are scanners and fills in their details, and further
 * requests read capabilities, the default ticket and status, create and cancel jobs, and fetch
 * scanned images. Each network operation first resets lastError to NO_ERROR and reports its
 * outcome there rather than by throwing. The separate faulted flag is raised only when a SOAP
 * fault subcode arrives and stays raised until resetFault. createScanJob returns the job id and
 * token that scanImage takes. A fetched image arrives as a multipart body whose image part opens
 * with a small header that selects either raw 1-bit rows, drawn into a bitmap and saved as JPEG,
 * or JPEG bytes copied as they are, with the resolution filled in along the way.
 */
package com.zennolor.scn.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import com.zennolor.scn.scan.ErrorCode;
import com.zennolor.scn.scan.ScanRequest;
import com.zennolor.scn.scan.ScanSettings;
import com.zennolor.scn.wsd.soap.ScanOperations;
import com.zennolor.scn.wsd.soap.ScanResponseParser;
import com.zennolor.scn.wsd.soap.SoapHttpClient;
import com.zennolor.scn.wsd.soap.WsdMessageBuilder;

public class ScannerClient {

	/**
	 * scanImage reads this flag only once, after the HTTP reply arrives and before its body is
	 * read; volatile so a value set from another thread is seen there. scanImage clears it on
	 * entry, so a cancel set before the call starts has no effect.
	 */
	public volatile boolean cancelled = false;
	/**
	 * Shared by getCapabilities, cancelJob, getScanTicket and getScannerStatus; the other
	 * operations build their own builder.
	 */
	private WsdMessageBuilder requestBuilder;
	/**
	 * Used by the same four operations; scanImage declares a local parser of the same name that
	 * hides this one.
	 */
	private ScanResponseParser responseParser;
	/**
	 * Outcome of the last network operation: each one sets NO_ERROR first and overwrites it on
	 * failure, and applyFault may replace it with the HTTP client's status or a code mapped from a
	 * fault subcode.
	 */
	private ErrorCode lastError;
	/**
	 * Set only by applyFault when a reply carries a fault subcode and cleared only by resetFault;
	 * operations never reset it, so it tells whether any fault arrived since the last reset.
	 */
	private boolean faulted;
	/**
	 * Lenient converters for element text: a failure falls back to a default value instead of
	 * throwing.
	 */
	private static class ValueParser {
		public static Integer toInteger(String value) {
			// A null or non-numeric value makes parseInt throw; the stack trace is printed and 0
			// comes back, so "abc" and "0" give the same result.
			Integer ret = 0;
			try {
				ret = Integer.parseInt(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
		public static Boolean toBoolean(String value) {
			// parseBoolean gives true only for "true" in any letter case; "1", "yes", null or
			// anything else gives false.
			Boolean ret = false;
			try {
				ret = Boolean.parseBoolean(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
	}

	public ScannerClient(){
		// A new client starts with no error and no fault recorded.
		requestBuilder = new WsdMessageBuilder();
		responseParser = new ScanResponseParser();
		lastError = ErrorCode.NO_ERROR;
		faulted = false;
	}

	// Reads up to four bytes in little-endian order as an int
	private int readInt(byte[] bytes, int offset, int length) {
		int ret = 0;
		// The bytes are copied backward into a big-endian buffer: with bytes {0x2C, 0x01} at
		// offset and length 2, buf becomes {0, 0, 0x01, 0x2C} and getInt gives 300. Slots not
		// reached, whether from a short length or the end of the array, stay zero.
		byte[] buf = new byte[] { 0x00, 0x00, 0x00, 0x00 };
		int i2 = buf.length - 1;
		for (int i = offset; i < offset + length && i2 >= 0 && i < bytes.length; i++, i2--)
			buf[i2] = bytes[i];
		ret = ByteBuffer.wrap(buf).getInt();
		return ret;
	}

	/**
	 * XAddrs is stored with setDeviceId and Address with setEndpointAddress. isScanner later sends
	 * the HTTP request to getDeviceId and names getEndpointAddress as the target of the transfer
	 * request.
	 */
	private DeviceInfo parseDevice(Map<String, List<String>> elements) {
		// A key that is missing or has an empty list leaves the matching field unset.
		DeviceInfo ret = new DeviceInfo();
		List<String> xaddrs = elements.get("XAddrs");
		if (xaddrs != null) {
			if (xaddrs.size() != 0) {
				ret.setDeviceId(xaddrs.get(0));
			}
		}
		List<String> address = elements.get("Address");
		if (address != null) {
			if (address.size() != 0) {
				ret.setEndpointAddress(address.get(0));
			}
		}
		return ret;
	}
	/**
	 * Drains the whole multipart HTTP body into memory, finds where the image part's data begins
	 * and returns a stream over everything from there to the end of the body. Returns null when
	 * findImageOffset gives 0, or when the remainder is exactly six bytes longer than the
	 * boundary: a 20-character boundary with 26 bytes left counts as no image.
	 */
	private ByteArrayInputStream extractImagePart(BufferedInputStream stream,
		String boundary) throws IOException {
		ByteArrayInputStream ret = null;
		byte[] bytes = null;
		ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
		int counter;
		byte[] chunk = new byte[4000];
		// The loop ends at end of stream, when read returns -1; memory use grows with the full
		// size of the reply.
		while ((counter = stream.read(chunk, 0, chunk.length)) > 0) {
			bodyBuffer.write(chunk, 0, counter);
		}
		bytes = bodyBuffer.toByteArray();
		// The text form is built with the platform default charset, and findImageOffset's
		// character offset into it is then applied to the byte array.
		String bodyText = bodyBuffer.toString();
		int imageOffset = findImageOffset(bodyText, boundary);
		if (imageOffset == 0)
			return ret;
		byte[] imagePart = Arrays.copyOfRange(bytes, imageOffset, bytes.length);
		if (imagePart.length != 6 + boundary.length())
			ret = new ByteArrayInputStream(imagePart);
		return ret;
	}

	// Converts 1-bit lines into a bitmap and stores it as JPEG
	private void writeBitmapFile(ByteArrayInputStream bais, String fullName,
			int width, int height, int lineSize) throws IOException {
		FileOutputStream fos = null;
		try {
			byte[] bytes = new byte[lineSize];
			int pix;
			int x = 0;
			int y = 0;
			Bitmap bitmap = null;
			// Rejects input that cannot fill the bitmap before any memory is allocated: the width
			// must fit in the lineSize * 8 bits of a row, the stream must still hold height *
			// lineSize bytes so each row read below returns a full line, and width * height * 4
			// must fit in an int. The long casts keep these products from overflowing; a header
			// that left the width at zero fails here.
			if (width <= 0 || height <= 0 || lineSize < 0
					|| (long) width > (long) lineSize * 8
					|| (long) height * lineSize > bais.available()
					|| (long) width * height * 4 > Integer.MAX_VALUE)
				throw new IOException("Invalid image dimensions");
			// Four bytes per pixel: three equal gray values then an alpha of 0xFF, copied into the
			// bitmap in one call once every row is decoded.
			byte[] buffer = new byte[width * height * 4];
			int bufferIndex = 0;

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (y = 0; y < height; y++) {
				x = 0;
				// Each row is exactly lineSize bytes of the stream.
				bais.read(bytes, 0, bytes.length);

				for (byte aByte : bytes) {
					for (int bit = 0; bit < 8; bit++) {
						// Bits past width are row padding: x still counts them but they add no
						// pixel, so with width 10 and lineSize 2 the last six bits of every row
						// are dropped.
						if (width > x) {
							// Bits are taken most significant first by testing 0x80 and shifting
							// left; a set bit is black (0x00) and a clear bit white (0xFF), so
							// byte 0xA0 gives black, white, black, then five whites.
							pix = ((aByte & 0x80) / 128) == 0 ? 0xFF : 0x00;
							buffer[bufferIndex * 4] = (byte) pix;
							buffer[bufferIndex * 4 + 1] = (byte) pix;
							buffer[bufferIndex * 4 + 2] = (byte) pix;
							buffer[bufferIndex * 4 + 3] = (byte) 0xFF;
							bufferIndex++;
							aByte <<= 1;
						}
						x++;
					}
				}
			}
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
			File file = new File(fullName);
			fos = new FileOutputStream(file);
			// Written as JPEG at quality 100, then the bitmap's pixel memory is released with
			// recycle.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			bitmap.recycle();
		} finally {
			// The input stream is closed on every path, the validation failure included; the file
			// stream only if it was opened.
			bais.close();
			if (fos != null)
				fos.close();
		}
	}

	/**
	 * Reads the image header at the start of the image part, then writes the rest of the stream to
	 * fullName either as decoded 1-bit rows or as JPEG bytes copied through. The header begins
	 * with its own total length as a little-endian 16-bit value, and byte 5 equal to 1 selects the
	 * 1-bit path while any other value selects the JPEG path. resolution must have at least two
	 * elements.
	 */
	private void saveImage(ByteArrayInputStream stream,String fullName,int[] resolution)throws IOException{
		byte[] bytes = null;
		int bitMap = 2;
		int headerLength = 2;

		bytes = new byte[2];
		stream.read(bytes, 0, bytes.length);
		headerLength = readInt(bytes, 0, 2);
		// At least six bytes are needed for byte 5 to exist; a stated length of 4 would otherwise
		// index past the header array.
		if (headerLength < 6)
			throw new IOException("Invalid image header length");

		byte[] header = bytes;
		// The two length bytes already consumed are copied to the front, so header offsets count
		// from the start of the header rather than from after the length field.
		bytes = new byte[headerLength];
		System.arraycopy(header, 0, bytes, 0, 2);

		stream.read(bytes, 2, bytes.length - 2);
		int isBitMap = bytes[5] & 0xFF;
		bitMap = isBitMap == 1?0:1;

		// Width, height, bytes per row and the value later stored as resolution sit at offsets 16,
		// 20, 24 and 28 as little-endian ints. A header shorter than 32 bytes leaves the missing
		// fields zero because readInt stops at the array end; a header of 20 bytes, for instance,
		// reads a width but a zero height.
		int sheetWidth = readInt(bytes, 16, 4);
		int sheetHeight = readInt(bytes, 20, 4);
		int lineSize = readInt(bytes, 24, 4);
		int extraLineSize = readInt(bytes, 28, 4);

		// On both paths the stream is positioned just past the header, so the output file receives
		// only the image data that follows it.
		if (bitMap == 0) {
			writeBitmapFile(stream, fullName, sheetWidth, sheetHeight, lineSize);
			// On the 1-bit path both resolution entries are set to the same header field. On the
			// JPEG path they are added to from the APP0 segment.
			resolution[0] = extraLineSize;
			resolution[1] = extraLineSize;
		}else
			writeJpegFile(stream, fullName, resolution);
	}
	/**
	 * Fills device with address, name, model number and serial number, but only when three checks
	 * all pass: a Types entry ending in ScannerServiceType, a first Manufacturer equal to a fixed
	 * string, and a first ModelName containing one of two fixed model prefixes. Otherwise the
	 * device is left untouched. Types must be present; isScanner checks it for null before
	 * calling.
	 */
	private void applyDeviceInfo(Map<String, List<String>> elements, DeviceInfo deviceInfo) {
		boolean isScannerDevice = false;

		List<String> types = elements.get("Types");
		// After this loop i holds the index of the first matching Types entry, or types.size()
		// when none matched; the Address lookup below reuses it.
		int iterations = types.size();
		int i = 0;
		while (i < iterations) {
			String t = types.get(i);
			if (t.endsWith("ScannerServiceType")) {
				isScannerDevice = true;
				break;
			}
			i++;
		}
		// A missing or empty list, or a value that differs, clears the flag, so these checks can
		// only narrow the result of the Types search.
		List<String> manufacturers = elements.get("Manufacturer");
		if (manufacturers != null) {
			if (manufacturers.size() == 0)
				isScannerDevice = false;
			else {
				if (!manufacturers.get(0).equals("Panasonic")) // matches MFR
					isScannerDevice = false;
			}
		} else
			isScannerDevice = false;

		// Builds an alternation that accepts a name containing either prefix anywhere; matches
		// needs the whole string to match, hence the surrounding .*.
		String models = String.format(".*%s.*|.*%s.*", "KV-S", "KV-N");
		List<String> modelNames = elements.get("ModelName");
		if (modelNames != null) {
			if (modelNames.size() == 0)
				isScannerDevice = false;
			else {
				if (!modelNames.get(0).matches(models)) // matches model
					isScannerDevice = false;
			}
		} else
			isScannerDevice = false;

		if (isScannerDevice == true) {
			List<String> addresses = elements.get("Address");
			if (addresses != null) {
				if (addresses.size() != 0) {
					// The scanner's Address sits at its Types index; a shorter list gives its last one.
					deviceInfo.setIpAddress(addresses.get(Math.min(i, addresses.size() - 1)));
				}
			}

			// The stored device name is the same first ModelName that passed the pattern check
			// above.
			List<String> names = elements.get("ModelName");
			if (names != null) {
				if (names.size() != 0) {
					deviceInfo.setDeviceName(names.get(0));
				}
			}

			List<String> modelNumbers = elements.get("ModelNumber");
			if (modelNumbers != null) {
				if (modelNumbers.size() != 0) {
					deviceInfo.setModelNumber(modelNumbers.get(0));
				}
			}

			List<String> serialNumbers = elements.get("SerialNumber");
			if (serialNumbers != null) {
				if (serialNumbers.size() != 0) {
					deviceInfo.setSerialNumber(serialNumbers.get(0));
				}
			}
		}

	}

	/**
	 * Records errorCode, the HTTP client's status, as lastError, then replaces it when the reply
	 * has a fault subcode. With no subcode the status stands as given and faulted is left as it
	 * was, so a NO_ERROR status records no error.
	 */
	private void applyFault(Map<String, List<String>> elements, ErrorCode errorCode) {
		lastError = errorCode;
		List<String> faultDetail = elements.get(
			"Fault/Code/Subcode/Value");
		if (faultDetail != null && !faultDetail.isEmpty()) {
			setFaulted(true);
			// Only the first subcode is examined, by substring, and the first matching branch
			// wins: "wscn:ClientErrorNoImagesAvailable" gives IMAGE_SEND_FINISH. Each name is
			// checked under the wscn: prefix and most under scan: as well; a value matching none
			// of them gives ERROR.
			String value = faultDetail.get(0);
			if (value.indexOf("wscn:ClientErrorNoImagesAvailable") >= 0)
				lastError = ErrorCode.IMAGE_SEND_FINISH;
			else if (value
					.indexOf("scan:ClientErrorNoImagesAvailable") >= 0)
				lastError = ErrorCode.IMAGE_SEND_FINISH;
			else  if (value
					.indexOf("wscn:InvalidArgs") >= 0)
				lastError = ErrorCode.INVALID_ARGUMENT;
			else if (value
					.indexOf("scan:InvalidArgs") >= 0)
				lastError = ErrorCode.INVALID_ARGUMENT;
			else if (value.indexOf("wscn:OperationFailed") >= 0)
				lastError = ErrorCode.OPERATION_FAILED;
			else if (value.indexOf("scan:OperationFailed") >= 0)
				lastError = ErrorCode.OPERATION_FAILED;
			else if (value.indexOf("wscn:ServerErrorTemporaryError") >= 0)
				lastError = ErrorCode.SERVERERROR_TEMPORARY;
			else if (value.indexOf("wscn:ServerErrorInternalError") >= 0)
				lastError = ErrorCode.SERVERERROR_INTERNAL;
			else if (value.indexOf("scan:ServerErrorTemporaryError") >= 0)
				lastError = ErrorCode.SERVERERROR_TEMPORARY;
			else if (value.indexOf("scan:ServerErrorInternalError") >= 0)
				lastError = ErrorCode.SERVERERROR_INTERNAL;
			else if (value.indexOf("wscn:ClientErrorJobIdNotFound") >= 0)
				lastError = ErrorCode.NOT_JOBID;
			else if (value.indexOf("scan:ClientErrorJobIdNotFound") >= 0)
				lastError = ErrorCode.NOT_JOBID;
			else if (value.indexOf("wscn:ServerErrorNotAcceptingJobs") >= 0)
				lastError = ErrorCode.NOT_ACCEPT_JOB;
			else if (value.indexOf("wscn:ClientErrorFormatNotSupported") >= 0)
				lastError = ErrorCode.FORMAT_ERROR;
			else if (value.indexOf("scan:ServerErrorNotAcceptingJobs") >= 0)
				lastError = ErrorCode.NOT_ACCEPT_JOB;
			else if (value.indexOf("scan:ClientErrorFormatNotSupported") >= 0)
				lastError = ErrorCode.FORMAT_ERROR;
			else if (value.indexOf("wscn:ActionNotSupported") >= 0)
				lastError = ErrorCode.ACTION_NOT_SUPPORT;
			else
				lastError = ErrorCode.ERROR;
		}
	}

	private void setFaulted(boolean error) {faulted = error;}

	// Looks for the APP0 marker (FF E0) and adds the two 16-bit values that follow it to resolution
	private boolean readJpegDensity(byte[] inputBuffer, int[] resolution) {
		// The search walks consecutive byte pairs, and index ends on the E0 byte of the first FF
		// E0 found.
		int currentByte = inputBuffer[0] & 0xff;
		int previousByte = 0;
		boolean found = false;
		int index = 0;
		for (index = 1; index < inputBuffer.length - 1; index++) {
			previousByte = currentByte;
			currentByte = inputBuffer[index] & 0xff;
			if (previousByte == 0xff && currentByte == 0xe0) {
				found = true;
				break;
			}
		}
		// From the E0 byte, the JFIF APP0 layout puts a 2-byte length, a 5-byte identifier, a
		// 2-byte version and a units byte before the densities, so the X density starts 11 bytes
		// on and the Y density 13 bytes on. The bound keeps both pairs inside the buffer. true is
		// returned whenever the marker is found, whether or not the densities could be read.
		if (found && index + 14 < inputBuffer.length) {
			index += 11;
			int horizontalDensity = 0; // 16bit
			// Each density is big-endian: bytes 0x01 0x2C give 256 + 44 = 300.
			for (int i = 1, n = 0; n < 2; i--, n++) {
				horizontalDensity += (inputBuffer[index + n] & 0xff) << (i * 8);
			}
			index += 2;
			int verticalDensity = 0; // 16bit
			for (int i = 1, n = 0; n < 2; i--, n++) {
				verticalDensity += (inputBuffer[index + n] & 0xff) << (i * 8);
			}
			// The values are added, not assigned, so the caller has to pass resolution starting at
			// zero for the result to be the values read.
			resolution[0] += horizontalDensity;
			resolution[1] += verticalDensity;
		}
		return found;
	}
	/**
	 * Computes the character index where the image part's data starts. The text is cut at every
	 * "--" + boundary, which String.split treats as a regular expression, and each piece's length
	 * plus one delimiter length is summed until the piece holding the image Content-ID header,
	 * whose headers up to the first blank line and the 4-character CRLF CRLF are then added. For
	 * "ab--B" followed by 10 header characters, CRLF CRLF and data, the result is 2 + 3 + 10 + 4 =
	 * 19, the first data character.
	 */
	private int findImageOffset(String byteBuffer, String boundary) {
		String offsetBoundary = "--" + boundary;
		String[] split = byteBuffer.split(offsetBoundary, 0);
		int offset = 0;
		int index;
		String item;
		int length;
		for (index = 0; index < split.length; index++) {
			item = split[index];
			// The first piece whose text contains the image Content-ID header is taken as the
			// image part.
			if (item.indexOf("Content-ID: <Image@Panasonic>") != -1) {
				String[] image = item.split("\r\n\r\n", 0);
				if (image.length > 0) {
					item = image[0];
					offset += "\r\n\r\n".length();
					offset += item.length();
					return offset;
				}
			}
			length = offsetBoundary.length();
			offset += length;
			offset += item.length();
		}
		// When no piece has that header the loop runs out, and the running total is returned
		// rather than a marker value.
		return offset;
	}

	/**
	 * Turns a ScannerConfiguration element map into ScanSettings. Each key is optional: a missing
	 * or empty list leaves that setting as ScanSettings starts it. Labels that fromLabel does not
	 * recognize are dropped, and numbers that do not parse become 0 through ValueParser, except
	 * the quality bounds. Feed types are derived rather than read: platen colors add PLATEN, front
	 * ADF colors add ADF, and a duplex value other than "0" adds ADF_DUAL.
	 */
	private ScanSettings parseCapabilities(Map<String, List<String>> elements) {
		ScanSettings ret =  new ScanSettings();

		List<String> formats = elements.get("FormatsSupported/FormatValue");
		if (formats != null) {
			// Every listed format is kept, not just the first, in the order reported.
			for (String format : formats) {
				ScanRequest.FileFormat ff = ScanRequest.FileFormat
						.fromLabel(format);
				if (ff != null)
					ret.fileFormats.add(ff);
			}
		}

		List<String> qualityMaxValues = elements
				.get("CompressionQualityFactorSupported/MaxValue");
		List<String> qualityMinValues = elements
				.get("CompressionQualityFactorSupported/MinValue");
		if (qualityMaxValues != null && qualityMinValues != null && qualityMaxValues.size() > 0 && qualityMinValues.size() > 0) {
			// Integer.parseInt throws on a non-numeric value, unlike ValueParser. The callers'
			// catch blocks turn that into ERROR and return null. No setting keeps the values.
			Integer.parseInt(qualityMaxValues.get(0));
			Integer.parseInt(qualityMinValues.get(0));
		}

		List<String> contentTypes = elements
				.get("ContentTypesSupported/ContentTypeValue");
		if (contentTypes != null && contentTypes.size() > 0) {
			for (String contentType : contentTypes) {
				ScanRequest.ContentType ct = ScanRequest.ContentType
						.fromLabel(contentType);
				if (ct != null)
					ret.contentTypes.add(ct);
			}
		}

		List<String> sizeAutoDetectSupports = elements
				.get("DocumentSizeAutoDetectSupported");
		if (sizeAutoDetectSupports != null && sizeAutoDetectSupports.size() > 0) {
			ret.documentSizeAutoDetectSupported = ValueParser.toBoolean(sizeAutoDetectSupports.get(0));
		}

		List<String> autoExposureSupports = elements
				.get("AutoExposureSupported");
		if (autoExposureSupports != null && autoExposureSupports.size() > 0) {
			ret.autoExposureSupported = ValueParser.toBoolean(autoExposureSupports.get(0));
		}

		List<String> brightnessSupports = elements
				.get("BrightnessSupported");
		if (brightnessSupports != null && brightnessSupports.size() > 0) {
			ret.brightnessSupported = ValueParser.toBoolean(
					brightnessSupports.get(0));
		}

		List<String> contrastSupports = elements.get("ContrastSupported");
		if (contrastSupports != null && contrastSupports.size() > 0) {
			ret.contrastSupported = ValueParser.toBoolean(contrastSupports.get(0));
		}

		List<String> sharpnessSupports = elements
				.get("SharpnessSupported");
		if (sharpnessSupports != null && sharpnessSupports.size() > 0) {
			ret.sharpnessSupported = ValueParser.toBoolean(
					sharpnessSupports.get(0));
		}

		List<String> scalingMaxHeights = elements
				.get("ScalingHeight/MaxValue");
		List<String> scalingMinHeights = elements
				.get("ScalingHeight/MinValue");
		List<String> scalingMaxWidths = elements
				.get("ScalingWidth/MaxValue");
		List<String> scalingMinWidths = elements
				.get("ScalingWidth/MinValue");
		// The scaling limits are stored only when all four bounds are present; one missing value
		// leaves all four untouched by this method.
		if (scalingMaxHeights != null && scalingMaxHeights.size() > 0 && scalingMinHeights != null && scalingMinHeights.size() > 0
				&& scalingMaxWidths != null && scalingMaxWidths.size() > 0 && scalingMinWidths != null
				&& scalingMinWidths.size() > 0) {
			// height
			ret.scaling.maximumSize.height = ValueParser.toInteger(scalingMaxHeights.get(0));
			ret.scaling.minimumSize.height = ValueParser.toInteger(scalingMinHeights.get(0));
			// width
			ret.scaling.maximumSize.width = ValueParser.toInteger(scalingMaxWidths.get(0));
			ret.scaling.minimumSize.width = ValueParser.toInteger(scalingMinWidths.get(0));
		}

		List<String> rotations = elements.get("RotationsSupported/RotationValue");
		if (rotations != null && rotations.size() > 0) {
			// Only the first listed rotation is kept.
			ret.supportedRotation = ValueParser.toInteger(rotations.get(0));
		}

		List<String> platenColors = elements
				.get("PlatenColor/ColorEntry");
		if (platenColors != null && platenColors.size() > 0) {
			// Platen colors go to the top-level colorModes, while ADF colors go to adf.colorModes
			// below.
			ret.feedTypes.add(ScanRequest.FeedType.PLATEN);
			for (String platenColor : platenColors) {
				ScanRequest.ColorMode colorType = ScanRequest.ColorMode
						.fromLabel(platenColor);
				if (colorType != null)
					ret.colorModes.add(colorType);
			}
		}

		List<String> platenMaxHeights = elements.get("PlatenMaximumSize/Height");
		List<String> platenMinHeights = elements.get("PlatenMinimumSize/Height");
		List<String> platenMaxWidths = elements.get("PlatenMaximumSize/Width");
		List<String> platenMinWidths = elements.get("PlatenMinimumSize/Width");
		if (platenMaxHeights != null && platenMaxHeights.size() > 0 && platenMinHeights != null && platenMinHeights.size() > 0
				&& platenMaxWidths != null && platenMaxWidths.size() > 0 && platenMinWidths != null
				&& platenMinWidths.size() > 0) {
			// height
			int maxHeight = ValueParser.toInteger(platenMaxHeights.get(0));
			int maxWidth = ValueParser.toInteger(platenMaxWidths.get(0));

			// The larger of the two maximums is always stored as height, so a reported 2100 x 2970
			// and 2970 x 2100 both give a maximum height of 2970 and width of 2100. The minimums are
			// stored as reported, without swapping.
			if (maxWidth > maxHeight) {
				ret.platen.maximumSize.height = maxWidth;
				ret.platen.maximumSize.width = maxHeight;
			} else {
				ret.platen.maximumSize.height = maxHeight;
				ret.platen.maximumSize.width = maxWidth;
			}
			ret.platen.minimumSize.height = ValueParser.toInteger(platenMinHeights.get(0));
			// width
			ret.platen.minimumSize.width = ValueParser.toInteger(platenMinWidths.get(0));
		}

		List<String> platenResolutionHeights = elements
				.get("PlatenResolutions/Heights/Height");
		if (platenResolutionHeights != null
				&& platenResolutionHeights.size() > 0) {
			// Heights and widths are kept as separate lists in reported order; an entry that does
			// not parse is stored as 0, not skipped.
			for (String item : platenResolutionHeights) {
				Integer height = ValueParser.toInteger(item);
				ret.resolutionHeights.add(height);
			}
		}

		List<String> platenResolutionWidths = elements
				.get("PlatenResolutions/Widths/Width");
		if (platenResolutionWidths != null
				&& platenResolutionWidths.size() > 0) {
			for (String item : platenResolutionWidths) {
				Integer width = ValueParser.toInteger(item);
				ret.resolutionWidths.add(width);
			}
		}

		List<String> adfColors = elements.get("ADFFront/ADFColor/ColorEntry");
		if (adfColors != null && adfColors.size() > 0) {
			ret.feedTypes.add(ScanRequest.FeedType.ADF);
			for (String adfColor : adfColors) {
				ScanRequest.ColorMode colorType = ScanRequest.ColorMode
						.fromLabel(adfColor);
				if (colorType != null)
					ret.adf.colorModes.add(colorType);
			}
		}

		List<String> adfMaxHeights = elements
				.get("ADFFront/ADFMaximumSize/Height");
		List<String> adfMinHeights = elements
				.get("ADFFront/ADFMinimumSize/Height");
		List<String> adfMaxWidths = elements
				.get("ADFFront/ADFMaximumSize/Width");
		List<String> adfMinWidths = elements
				.get("ADFFront/ADFMinimumSize/Width");
		if (adfMaxHeights != null && adfMaxHeights.size() > 0 && adfMinHeights != null
				&& adfMinHeights.size() > 0 && adfMaxWidths != null && adfMaxWidths.size() > 0
				&& adfMinWidths != null && adfMinWidths.size() > 0) {
			// heights
			int maxHeight = ValueParser.toInteger(adfMaxHeights.get(0));
			int maxWidth = ValueParser.toInteger(adfMaxWidths.get(0));

			// The same orientation rule as for the platen: the larger maximum becomes the height,
			// and the minimums stay as reported.
			if (maxWidth > maxHeight) {
				ret.adf.sizes.maximumSize.height = maxWidth;
				ret.adf.sizes.maximumSize.width = maxHeight;
			} else {
				ret.adf.sizes.maximumSize.height = maxHeight;
				ret.adf.sizes.maximumSize.width = maxWidth;
			}
			ret.adf.sizes.minimumSize.height = ValueParser
					.toInteger(adfMinHeights.get(0));
			// widths
			ret.adf.sizes.minimumSize.width = ValueParser
					.toInteger(adfMinWidths.get(0));
		}

		List<String> adfResolutionHeights = elements.get("ADFFront/ADFResolutions/Heights/Height");
		if (adfResolutionHeights != null && adfResolutionHeights.size() > 0) {
			for (String item : adfResolutionHeights) {
				Integer height = ValueParser.toInteger(item);
				ret.adf.resolutionHeights.add(height);
			}
		}

		List<String> adfResolutionWidths = elements.get("ADFFront/ADFResolutions/Widths/Width");
		if (adfResolutionWidths != null && adfResolutionWidths.size() > 0) {
			for (String item : adfResolutionWidths) {
				Integer width = ValueParser.toInteger(item);
				ret.adf.resolutionWidths.add(width);
			}
		}

		List<String> adfDuplex = elements.get("ADFSupportsDuplex");
		// Any value other than the exact string "0" adds ADF_DUAL.
		if (adfDuplex != null && adfDuplex.size() > 0 && !adfDuplex.get(0).toString().equals("0"))
			ret.feedTypes.add(ScanRequest.FeedType.ADF_DUAL);

		return ret;
	}

	/**
	 * Copies the rest of the stream to fullName unchanged, 4096 bytes at a time, and scans each
	 * chunk for the APP0 densities until one chunk reports the marker found.
	 */
	private void writeJpegFile(ByteArrayInputStream bais, String fullName, int[] resolution) throws IOException {
		OutputStream stream = null;
		try {
			int buffer_size = 4096;
			File file = new File(fullName);
			// A file is created only when no regular file exists; FileOutputStream then truncates
			// one that does.
			if (!file.isFile())
				file.createNewFile();
			stream = new FileOutputStream(file);
			boolean sizeRead = false;
			while (true) {
				byte[] buffer = new byte[buffer_size];
				// A return of zero or less ends the copy. Each pass allocates a new 4096-byte
				// buffer, and only the bytes read into it are written.
				int count = bais.read(buffer, 0, buffer_size);
				if (count <= 0)
					break;
				// Once readJpegDensity reports the marker, later chunks are not scanned, so
				// resolution is added to at most once.
				if (sizeRead == false)
					sizeRead = readJpegDensity(buffer, resolution);
				stream.write(buffer, 0, count);
			}
		} finally {
			if (stream != null) {
				stream.close();
			}
		}

	}

	/**
	 * Turns a DefaultScanTicket element map into a ScanRequest, using only the first value of each
	 * element. Paired values such as media size, scaling, region origin, region extent and
	 * resolution are set only when both halves are present. Whatever fromLabel returns for a label
	 * is stored as is, with no null check, and numbers that do not parse become 0.
	 */
	private ScanRequest parseScanSettings(Map<String, List<String>> elements) {
		ScanRequest ret =  new ScanRequest();

		List<String> formats = elements.get("Format");
		if (formats != null && formats.size() > 0) {
			ret.fileFormat = ScanRequest.FileFormat
					.fromLabel(formats.get(0));
		}

		List<String> qualities = elements.get("CompressionQualityFactor");
		if (qualities != null && qualities.size() > 0) {
			ret.compressionQuality = ValueParser.toInteger(qualities.get(0));
		}

		List<String> feedTypes = elements.get("InputSource");
		if (feedTypes != null && feedTypes.size() > 0) {
			ret.feedType = ScanRequest.FeedType
					.fromLabel(feedTypes.get(0));
		}

		List<String> contentTypes = elements.get("ContentType");
		if (contentTypes != null && contentTypes.size() > 0) {
			ret.contentType = ScanRequest.ContentType
					.fromLabel(contentTypes.get(0));
		}

		List<String> mediaWidths = elements.get("InputMediaSize/Width");
		List<String> mediaHeights = elements.get("InputMediaSize/Height");
		if (mediaWidths != null && mediaWidths.size() > 0
				&& mediaHeights != null && mediaHeights.size() > 0) {
			ret.inputMediaSize.horizontal = ValueParser.toInteger(mediaWidths
					.get(0));
			ret.inputMediaSize.vertical = ValueParser.toInteger(mediaHeights.get(0));
		}

		List<String> contrasts = elements.get("Contrast");
		if (contrasts != null && contrasts.size() > 0) {
			ret.contrast = ValueParser.toInteger(
					contrasts.get(0));
		}

		List<String> brightnesses = elements.get("Brightness");
		if (brightnesses != null && brightnesses.size() > 0) {
			ret.brightness = ValueParser.toInteger(
					brightnesses.get(0));
		}

		List<String> sharpnesses = elements.get("Sharpness");
		if (sharpnesses != null && sharpnesses.size() > 0) {
			ret.sharpness = ValueParser.toInteger(sharpnesses.get(0));
		}

		List<String> scalingWidths = elements.get("ScalingWidth");
		List<String> scalingHeights = elements.get("ScalingHeight");
		if (scalingWidths != null && scalingWidths.size() > 0
				&& scalingHeights != null && scalingHeights.size() > 0) {
			ret.scaling.horizontal = ValueParser.toInteger(scalingWidths.get(0));
			ret.scaling.vertical = ValueParser.toInteger(
					scalingHeights.get(0));
		}

		List<String> rotations = elements.get("Rotation");
		if (rotations != null && rotations.size() > 0) {
			ret.rotation = ValueParser.toInteger(rotations.get(0));
		}

		List<String> xOffsets = elements.get("ScanRegionXOffset");
		List<String> yOffsets = elements.get("ScanRegionYOffset");
		if (xOffsets != null && xOffsets.size() > 0 && yOffsets != null
				&& yOffsets.size() > 0) {
			ret.scanRegion.origin.x = ValueParser.toInteger(xOffsets.get(0));
			ret.scanRegion.origin.y = ValueParser.toInteger(yOffsets.get(0));
		}

		List<String> regionWidths = elements.get("ScanRegionWidth");
		List<String> regionHeights = elements.get("ScanRegionHeight");
		if (regionWidths != null && regionWidths.size() > 0
				&& regionHeights != null && regionHeights.size() > 0) {
			ret.scanRegion.extent.horizontal = ValueParser.toInteger(
					regionWidths.get(0));
			ret.scanRegion.extent.vertical = ValueParser.toInteger(
					regionHeights.get(0));
		}

		List<String> colorProcessings = elements.get("ColorProcessing");
		if (colorProcessings != null && colorProcessings.size() > 0) {
			ret.colorMode = ScanRequest.ColorMode
					.fromLabel(colorProcessings.get(0));
		}

		List<String> resolutionWidths = elements.get("Resolution/Width");
		List<String> resolutionHeights = elements.get("Resolution/Height");
		if (resolutionWidths != null && resolutionWidths.size() > 0
				&& resolutionHeights != null && resolutionHeights.size() > 0) {
			ret.resolution.horizontal = ValueParser.toInteger(resolutionWidths
					.get(0));
			ret.resolution.vertical = ValueParser.toInteger(resolutionHeights
					.get(0));
		}
		return ret;
	}

	/**
	 * Fetches one scanned image for a job and saves it to savedImagePath, returning the parsed job
	 * id. A multipart reply with a boundary and NO_ERROR status is split, its image saved and the
	 * file checked by decoding only its bounds. Any outcome but a saved, decodable file deletes
	 * the file, and lastError tells which: CANCELED, TIMEOUT, a mapped fault, a communication or
	 * memory error, or SERVERERROR_TEMPORARY. resolution receives the image's resolution as
	 * saveImage fills it, and callback, if given, hears onImageReady before the body is read.
	 */
	public int scanImage(String scannerIpAddress, String savedImagePath, String jobToken, String jobIdText,
						 int[] resolution, ScanSession.ImageCallback callback) {
		cancelled = false;
		lastError = ErrorCode.NO_ERROR;
		boolean saved = false;
		// This parse is outside the try, so a non-numeric jobIdText throws NumberFormatException to
		// the caller instead of setting lastError.
		int jobId = Integer.parseInt(jobIdText);
		SoapHttpClient soapHttpClient = new SoapHttpClient(
				scannerIpAddress);
		WsdMessageBuilder builder = new WsdMessageBuilder();
		ScanResponseParser responseParser = new ScanResponseParser();

		String boundary;
		InputStream inputStream = null;
		ByteArrayInputStream bais = null;
		BufferedInputStream bis = null;
		try {
			soapHttpClient.clearBoundary();

			String message = builder.retrieveImageMessage(scannerIpAddress,
					jobId, jobToken);
			inputStream = soapHttpClient.sendRequest(message);
			bis = new BufferedInputStream(inputStream);
			// A null boundary means none of the branches below runs, and the missing file ends as
			// SERVERERROR_TEMPORARY.
			boundary = soapHttpClient.getBoundary();
			if (soapHttpClient.status == ErrorCode.NO_ERROR && boundary != null){
				// Checked once, after the scanner has answered and before the body is read; a
				// cancel raised later in the transfer does not affect this call.
				if(cancelled){
					lastError = ErrorCode.CANCELED;
				}else{
					// The callback runs on the calling thread before the body is drained.
					if (callback != null) {
						callback.onImageReady();
					}
					bais = extractImagePart(bis, boundary);
					// bis is closed and set to null here so the finally block does not close it a
					// second time.
					bis.close();
					bis = null;

					if (bais != null) {
						saveImage(bais, savedImagePath, resolution);
				        // Decoding with inJustDecodeBounds reads only the image header; when
				        // decoding fails BitmapFactory reports -1 for outWidth and outHeight,
				        // which counts here as a bad transfer.
				        BitmapFactory.Options options = new BitmapFactory.Options();
				        options.inJustDecodeBounds = true;
				        BitmapFactory.decodeFile(savedImagePath, options);

				        if (0 > options.outWidth || 0 > options.outHeight) {
				            lastError = ErrorCode.SERVERERROR_TEMPORARY;
				        } else {
				            saved = true;
				        }
					}
				}
			} else if (soapHttpClient.status == ErrorCode.TIMEOUT) {
				lastError  = ErrorCode.TIMEOUT;
			} else if (soapHttpClient.status == ErrorCode.ERROR) {
				// The body is parsed as a SOAP fault from the same buffered stream, and applyFault
				// stores ERROR or the code mapped from its subcode.
				applyFault(responseParser.parseFault(bis), soapHttpClient.status);
			}
		} catch (ConnectException ce) {
			ce.printStackTrace();
			lastError = ErrorCode.COMUNICATION_ERROR;
		} catch (SocketTimeoutException et) {
			lastError  = ErrorCode.TIMEOUT;
			et.printStackTrace();
		} catch (OutOfMemoryError e) {
			lastError = ErrorCode.MEMWARNING;
			e.printStackTrace();
		} catch (Exception e) {
			lastError = ErrorCode.ERROR;
			e.printStackTrace();
		} finally{
			if(bis != null){
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			if(bais != null){
					try {
						// On the 1-bit path writeBitmapFile has already closed bais; closing a
						// ByteArrayInputStream again has no effect.
						bais.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		//unless the image was saved successfully, the file is deleted
			if(saved == false){
				try {
					File file = new  File(savedImagePath);
					if(file.exists()){
						file.delete();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The job id is returned whether or not the image was saved. Success is reported only
		// through getLastError and the presence of the file; a reply that carried no image is a
		// failed transfer, as an undecodable one is.
		if (!saved && lastError == ErrorCode.NO_ERROR)
			lastError = ErrorCode.SERVERERROR_TEMPORARY;
		return jobId;
	}

	/**
	 * Asks the scanner for its configuration and converts it with parseCapabilities. Returns null
	 * on a TIMEOUT status or any caught exception. When the reply carries a fault, applyFault
	 * records it but parsing still goes ahead, so a non-null result does not by itself mean
	 * success.
	 */
	public ScanSettings getCapabilities(String scannerIpAddress){

		ScanSettings ret = null;
		lastError = ErrorCode.NO_ERROR;
		try {
			SoapHttpClient client = new SoapHttpClient(scannerIpAddress);
			String requestMessage = requestBuilder.scannerElementsMessage(scannerIpAddress, ScanOperations.RequestKind.ScannerConfiguration);
			InputStream response = client.sendRequest(requestMessage);
			if (client.status == ErrorCode.TIMEOUT) {
				lastError = ErrorCode.TIMEOUT;
			} else {
				Map<String, List<String>> elements = responseParser.parseByRequestKind(response, ScanOperations.RequestKind.ScannerConfiguration);
				response.close();
				// applyFault runs before parseCapabilities, so an exception thrown while parsing
				// replaces the fault code with ERROR.
				applyFault(elements, client.status);
				ret = parseCapabilities(elements);
			}
		}catch (ConnectException ce) {
			ce.printStackTrace();
			lastError = ErrorCode.COMUNICATION_ERROR;
		} catch (SocketTimeoutException ex) {
			lastError = ErrorCode.TIMEOUT;
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (IOException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (XmlPullParserException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (Exception ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sends one WS-Discovery probe and collects a DeviceInfo per reply that gives an XAddrs entry;
	 * no device type is checked here, that is left to isScanner. Returns null when the probe
	 * cannot be sent, otherwise the devices gathered when the loop ends.
	 */
	public ArrayList<DeviceInfo> discoverScanners(){

		lastError = ErrorCode.NO_ERROR;
		// WS-Discovery multicast address and port, unless the system properties scn.discovery.host
		// and scn.discovery.port name another. The probe goes to the group, and matches come
		// back as unicast datagrams to this socket.
		String resourceAddress = System.getProperty("scn.discovery.host", "239.255.255.250");
		int resourcePort = Integer.getInteger("scn.discovery.port", 3702);

		byte[] sendData;

		InetSocketAddress saddr = new InetSocketAddress(resourceAddress, resourcePort);
		WsdMessageBuilder messageBuilder = new WsdMessageBuilder();
		String resolveMessage = messageBuilder.probeMessage();
		sendData = resolveMessage.getBytes(Charset.forName( "UTF-8" ));
		DatagramSocket clientSocket = null;
		DatagramPacket sendPacket;
		ArrayList<DeviceInfo> scannerDevices = null;
		try {
			sendPacket = new DatagramPacket(sendData, sendData.length, saddr);
			clientSocket = new DatagramSocket();
			clientSocket.setBroadcast(true);
			clientSocket.send(sendPacket);
			int replyCount = 0;
			scannerDevices = new ArrayList<DeviceInfo>();
			clientSocket.setReceiveBufferSize(1024 * 16);
			// Each receive waits at most five seconds. Unless ten replies arrive, the loop ends
			// with a SocketTimeoutException, which is an IOException: the list gathered so far is
			// still returned, but lastError is ERROR.
			clientSocket.setSoTimeout(5000);
			// One 16 KiB buffer is reused for every reply; a datagram longer than that is cut to
			// the buffer length, and the parser sees only getLength bytes of it.
			byte[] receiveData = new byte[1024 * 16];
			// At most ten replies are read, whether or not they parse or name a device.
			int maxReplyCount = 10;
			ScanResponseParser parser = new ScanResponseParser();
			while(replyCount < maxReplyCount){
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				clientSocket.receive(receivePacket);
				Map<String, List<String>> elements = null;
				ByteArrayInputStream receivedResponse = new ByteArrayInputStream(
						receivePacket.getData(), 0,
						receivePacket.getLength());
				try {
					// A reply that is not valid XML still counts toward the ten.
					elements = parser.parseResolveMatches(receivedResponse);
				} catch (XmlPullParserException ex) {
					ex.printStackTrace();
					replyCount++;
					continue;
				}

				DeviceInfo device = parseDevice(elements);
				// Only devices whose hasDeviceId is true are kept; parseDevice sets the id only
				// from a non-empty XAddrs list.
				if(device.hasDeviceId()){
					scannerDevices.add(device);
				}
				replyCount++;
			}
		} catch (IOException e) {
			e.printStackTrace();
			lastError = ErrorCode.ERROR;
		}finally{
			if(clientSocket != null){
				clientSocket.close();
			}
		}
		return scannerDevices;
	}

	/**
	 * Creates a scan job from request and maxSize and returns the job id followed by the job
	 * token, the two values scanImage takes. On a timeout, a fault or an exception the list comes
	 * back empty or short, with lastError saying why.
	 */
	public ArrayList<String> createScanJob(String scannerIpAddress, ScanRequest request, ScanRequest.Resolution maxSize){
		ArrayList<String> ret = new ArrayList<String>();
		String jobId = "0";
		String jobToken = "";
		lastError = ErrorCode.NO_ERROR;
		try {
			SoapHttpClient client = new SoapHttpClient(scannerIpAddress);
			WsdMessageBuilder builder = new WsdMessageBuilder();
			ScanResponseParser parser = new ScanResponseParser();
			String requestMessage = builder.createScanJobMessage(scannerIpAddress, request, maxSize);
			InputStream response = client.sendRequest(requestMessage);
			if (client.status == ErrorCode.TIMEOUT) {
				lastError = ErrorCode.TIMEOUT;
			} else {
				Map<String, List<String>> elements = parser.parseJobInfo(response);
				// A reply with JobId is taken as success; only when JobId is absent is the body
				// handed to applyFault.
				List<String> jobIds = elements.get("JobId");
				if (jobIds != null) {
					jobId = jobIds.get(0);
					ret.add(jobId);
					jobToken = elements.get("JobToken").get(0);
					ret.add(jobToken);
				} else {
					applyFault(elements, client.status);
				}
				response.close();
			}
		} catch (ConnectException ce) {
			ce.printStackTrace();
			lastError = ErrorCode.COMUNICATION_ERROR;
		} catch (SocketTimeoutException ex) {
			lastError = ErrorCode.TIMEOUT;
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (IOException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (XmlPullParserException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (Exception ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sends a cancel request for the job and reports only through lastError; a reply without a
	 * fault subcode leaves lastError at the HTTP client's status.
	 */
	public void cancelJob(String scannerIpAddress, String jobIdText){
		lastError = ErrorCode.NO_ERROR;
		try {
			// jobIdText is parsed as the numeric job id for the cancel request, so a non-numeric
			// value ends up as ERROR.
			int jobId = Integer.parseInt(jobIdText);
			SoapHttpClient client = new SoapHttpClient(scannerIpAddress);
			String message = requestBuilder.cancelJobMessage(scannerIpAddress, jobId);
			InputStream response = client.sendRequest(message);
			if (client.status == ErrorCode.TIMEOUT) {
				lastError = ErrorCode.TIMEOUT;
			} else {
				Map<String, List<String>> elements = responseParser.parseFaultResponse(response);
				applyFault(elements, client.status);
				response.close();
			}
		} catch (ConnectException ce) {
			ce.printStackTrace();
			lastError = ErrorCode.COMUNICATION_ERROR;
		} catch (SocketTimeoutException ex) {
			lastError = ErrorCode.TIMEOUT;
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (IOException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (XmlPullParserException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (Exception ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		}
	}

	/**
	 * Asks the device at its XAddrs URL for its metadata, addressed to its endpoint address, and
	 * returns true when any Types entry ends with ScannerServiceType. The same reply goes to
	 * applyDeviceInfo, which fills the device only if the manufacturer and model checks also pass,
	 * so a true result can leave the device fields unset. Unlike the other operations there is no
	 * catch for Exception, so other runtime exceptions reach the caller.
	 */
	public boolean isScanner(DeviceInfo device){
		lastError = ErrorCode.NO_ERROR;
		WsdMessageBuilder requestBuilder = new WsdMessageBuilder();
		String requestMessage = requestBuilder.transferGetMessage(device.getEndpointAddress());
		SoapHttpClient client = new SoapHttpClient(device.getDeviceId());
		InputStream response = null;
		boolean ret = false;
		try {
			response = client.sendRequest(requestMessage);
			if (client.status == ErrorCode.TIMEOUT) {
				lastError = ErrorCode.TIMEOUT;
			} else {
				ScanResponseParser parser = new ScanResponseParser();
				Map<String, List<String>> elements = parser.parseProbeMatches(response);
				// Logs the queried URL under a fixed tag.
				Log.d("hydrogen-log",device.getDeviceId());
				response.close();
				List<String> types = elements.get("Types");
				if (types != null) {
					int size = types.size();
					int i = 0;
					while (i < size) {
						String t = types.get(i);
						if (t.endsWith("ScannerServiceType")) {
							ret = true;
							break;
						}
						i++;
					}
					// Called whether or not a scanner type was found; applyDeviceInfo repeats the
					// Types check itself.
					applyDeviceInfo(elements, device);
				} else {
					ret = false;
				}
			}
		} catch (ConnectException ce) {
			ce.printStackTrace();
			lastError = ErrorCode.COMUNICATION_ERROR;
		} catch (SocketTimeoutException ex) {
			lastError = ErrorCode.TIMEOUT;
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (IOException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (XmlPullParserException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		}
		return ret;
	}

	public ErrorCode getLastError() {
		return lastError;
	}

	/**
	 * Asks for the scanner's default scan ticket and converts it with parseScanSettings. As with
	 * getCapabilities, a TIMEOUT status or an exception gives null, and a recorded fault still
	 * yields a parsed ticket.
	 */
	public ScanRequest getScanTicket(String scannerIpAddress) {
		ScanRequest ret = null;
		lastError = ErrorCode.NO_ERROR;
		try {
			SoapHttpClient client = new SoapHttpClient(scannerIpAddress);
			String requestMessage = requestBuilder
					.scannerElementsMessage(scannerIpAddress,
							ScanOperations.RequestKind.DefaultScanTicket);
			InputStream response = client.sendRequest(requestMessage);
			if (client.status == ErrorCode.TIMEOUT) {
				lastError = ErrorCode.TIMEOUT;
			} else {
				Map<String, List<String>> elements = responseParser
						.parseByRequestKind(response,
						ScanOperations.RequestKind.DefaultScanTicket);
				response.close();
				applyFault(elements, client.status);
				ret = parseScanSettings(elements);
			}
		} catch (ConnectException ce) {
			ce.printStackTrace();
			lastError = ErrorCode.COMUNICATION_ERROR;
		} catch (SocketTimeoutException ex) {
			lastError = ErrorCode.TIMEOUT;
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (IOException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (XmlPullParserException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (Exception ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Reports the scanner's state as an error code that is also stored as lastError. Only the
	 * reasons MediaJam, CoverOpen and MultipleFeedError, matched exactly, give
	 * SERVERERROR_TEMPORARY; any other reason, or none, leaves NO_ERROR. Faults are not inspected
	 * here, so faulted does not change.
	 */
	public ErrorCode getScannerStatus(String scannerIpAddress){
		lastError = ErrorCode.NO_ERROR;
		try{
			SoapHttpClient client = new SoapHttpClient(scannerIpAddress);
			String requestMessage = requestBuilder.scannerElementsMessage(scannerIpAddress, ScanOperations.RequestKind.ScannerStatus);
			InputStream response = client.sendRequest(requestMessage);

			if (client.status == ErrorCode.TIMEOUT) {
				lastError = ErrorCode.TIMEOUT;
			} else {
				Map<String,List<String>> elements = responseParser.parseByRequestKind(response, ScanOperations.RequestKind.ScannerStatus);
				response.close();
				List<String> errors = elements.get("ScannerStateReason");
				if (errors != null) {
					for (String item : errors) {
						if ( item.equals("MediaJam") ||
							 item.equals("CoverOpen") ||
							 item.equals("MultipleFeedError") ) {
							lastError = ErrorCode.SERVERERROR_TEMPORARY;
							break;
						}
					}
				}
			}
		} catch (ConnectException ce) {
			ce.printStackTrace();
			lastError = ErrorCode.COMUNICATION_ERROR;
		} catch (SocketTimeoutException ex) {
			lastError = ErrorCode.TIMEOUT;
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (IOException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		}  catch (XmlPullParserException ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		} catch (Exception ex) {
			lastError = ErrorCode.ERROR;
			ex.printStackTrace();
		}
		return lastError;
	}

	/**
	 * Clears only faulted; lastError keeps its value until the next operation.
	 */
	public void resetFault(){ setFaulted(false); }
	public boolean isFaulted(){ return faulted; }
}
