/*
 * Pulls text values out of SOAP responses by matching element paths against suffixes. Each public
 * method picks a list of path suffixes and passes the stream to parseElements. That method walks
 * the XML with a pull parser and keeps a stack of open element names. On every text node it builds
 * a path such as /Envelope/Body/Types and records the text under each suffix the path ends with.
 * The result maps each matched suffix to its texts in document order, and suffixes that never
 * match get no key. Each call builds its own parser and map, so no state is kept between calls,
 * and every event is also logged at debug level.
 */
package com.zennolor.scn.wsd.soap;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScanResponseParser {

    // Collects the text of every element whose slash-separated path ends with one of the requested names.
    private Map<String, List<String>> parseElements(InputStream responseStream, String[] requiredElementNameList) throws IOException, XmlPullParserException {
        Map<String, List<String>> elementMap = new HashMap<>();
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName return local names without prefixes, so soap:Fault and
        // wsd:Types go on the stack as Fault and Types and the prefix-free suffixes below can
        // match them.
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();
        // Document type declarations are not processed, so nothing a DTD declares is applied to
        // the content.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        // The stream is decoded as UTF-8 whatever encoding the XML declaration names.
        parser.setInput(responseStream, "UTF-8");
        int eventType = parser.getEventType();
        // Local names of the currently open elements, outermost first; it grows on START_TAG and
        // shrinks on END_TAG.
        List<String> elementNameStack = new ArrayList<>();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            logEvent(parser, eventType);
            // For TEXT events getName returns null; name is only read for start and end tags.
            String name = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                elementNameStack.add(name);
            } else if (eventType == XmlPullParser.TEXT) {
                // The path is rebuilt for each text node: the stack Envelope, Body, Fault, Code,
                // Subcode, Value becomes /Envelope/Body/Fault/Code/Subcode/Value, which ends with
                // the suffix Fault/Code/Subcode/Value.
                StringBuffer elementNameBuilder = new StringBuffer();
                for (String stackName : elementNameStack) {
                    elementNameBuilder.append("/" + stackName);
                }
                for (String requiredElementName : requiredElementNameList) {
                    // endsWith is a plain string test that does not stop at a slash, so the suffix
                    // Contrast also matches an element named AutoContrast. One text can be added
                    // under several keys when the path ends with more than one of them.
                    if (elementNameBuilder != null && elementNameBuilder.toString().endsWith(requiredElementName)) {
                        List<String> elementValueList = elementMap.get(requiredElementName);
                        if (elementValueList == null) {
                            // Lists are created on the first match, so a suffix that never matches
                            // is not a key and get returns null for it.
                            elementValueList = new ArrayList<String>();

                            elementMap.put(requiredElementName, elementValueList);
                        }
                        // Each TEXT event adds its own entry. nextToken reports entity references
                        // and CDATA sections as other event types that are not collected, so text
                        // split around them yields several partial entries.
                        elementValueList.add(parser.getText());
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                int elementStackSize = elementNameStack.size();
                // The top is popped only when its name equals the closing tag's local name, which
                // in well-formed XML it always does.
                if (TextUtils.equals(name, elementNameStack.get(elementStackSize - 1))) {
                    elementNameStack.remove(elementStackSize - 1);
                }
            }
            // nextToken also yields comments, processing instructions and other tokens; they reach
            // logEvent but change neither the stack nor the map.
            eventType = parser.nextToken();
        }
        return elementMap;
    }

    /**
     * Logs start tags, end tags and text under the tag hydrogen-log, indented two spaces per
     * parser depth. Text gets one extra level, so text at depth 3 is indented eight spaces.
     */
    private void logEvent(XmlPullParser parser, int eventType) {
        int depth = parser.getDepth();
        StringBuffer levelBuilder = new StringBuffer();
        for (int i = 0; i < depth; i++) {
            levelBuilder.append("  ");
        }
        if (eventType == XmlPullParser.START_TAG) {
            Log.d("hydrogen-log", String.format("%s<%s>", levelBuilder.toString(), parser.getName()));
        } else if (eventType == XmlPullParser.END_TAG) {
            Log.d("hydrogen-log", String.format("%s</%s>", levelBuilder.toString(), parser.getName()));
        } else if (eventType == XmlPullParser.TEXT) {
            Log.d("hydrogen-log", String.format("%s%s", levelBuilder.append("  ").toString(), parser.getText()));
        }
    }

    /**
     * These suffixes have no parent part, so each matches the named element at any depth. There is
     * no fault path in the list, so a fault reply just yields an empty or partial map.
     */
    public Map<String, List<String>> parseProbeMatches(InputStream responseStream) throws IOException, XmlPullParserException {
        String[] requiredElementNameList = new String[]{
                "Address", "Types", "SerialNumber", "ModelName", "ModelNumber", "Manufacturer"
        };
        return parseElements(responseStream, requiredElementNameList);
    }

    /**
     * Each handled kind has its own list, and each list includes the fault subcode path, so a SOAP
     * fault shows up in the same map. Any other kind collects the fault subcode alone.
     */
    public Map<String, List<String>> parseByRequestKind(InputStream responseStream, ScanOperations.RequestKind requestKind) throws IOException, XmlPullParserException {
        // A null requestKind also keeps this list, because every comparison below is by reference
        // and none of them throws.
        String[] requiredElementNameList = new String[]{"Fault/Code/Subcode/Value"};
        // Platen and ADFFront values share element names such as Height and Width, so these paths
        // include the parent elements to keep them under separate keys; PlatenMaximumSize/Height
        // does not match a path ending in /ADFMaximumSize/Height.
        if (requestKind == ScanOperations.RequestKind.ScannerConfiguration) {
            requiredElementNameList = new String[]{
                    "Fault/Code/Subcode/Value",
                    "FormatsSupported/FormatValue",
                    "CompressionQualityFactorSupported/MaxValue",
                    "CompressionQualityFactorSupported/MinValue",
                    "ContentTypesSupported/ContentTypeValue",
                    "DocumentSizeAutoDetectSupported",
                    "AutoExposureSupported",
                    "BrightnessSupported",
                    "ContrastSupported",
                    "SharpnessSupported",
                    "ScalingHeight/MaxValue",
                    "ScalingHeight/MinValue",
                    "ScalingWidth/MaxValue",
                    "ScalingWidth/MinValue",
                    "RotationsSupported/RotationValue",
                    "PlatenColor/ColorEntry",
                    "PlatenMaximumSize/Height",
                    "PlatenMaximumSize/Width",
                    "PlatenMinimumSize/Height",
                    "PlatenMinimumSize/Width",
                    "PlatenResolutions/Heights/Height",
                    "PlatenResolutions/Widths/Width",
                    "ADFFront/ADFColor/ColorEntry",
                    "ADFFront/ADFMaximumSize/Height",
                    "ADFFront/ADFMaximumSize/Width",
                    "ADFFront/ADFMinimumSize/Height",
                    "ADFFront/ADFMinimumSize/Width",
                    "ADFFront/ADFResolutions/Heights/Height",
                    "ADFFront/ADFResolutions/Widths/Width",
                    "ADFSupportsDuplex",
            };
        } else if (requestKind == ScanOperations.RequestKind.DefaultScanTicket) {
            // Resolution/Width and InputMediaSize/Width are told apart by their parent, while
            // single names such as Contrast or Format match at any depth.
            requiredElementNameList = new String[]{
                    "Fault/Code/Subcode/Value",
                    "Format", "CompressionQualityFactor",
                    "InputSource",
                    "ContentType",
                    "InputMediaSize/Width",
                    "InputMediaSize/Height",
                    "Contrast",
                    "Brightness",
                    "Sharpness",
                    "ScalingWidth",
                    "ScalingHeight",
                    "Rotation",
                    "ScanRegionXOffset",
                    "ScanRegionYOffset",
                    "ScanRegionWidth",
                    "ScanRegionHeight",
                    "ColorProcessing",
                    "Resolution/Width",
                    "Resolution/Height",
            };
        } else if (requestKind == ScanOperations.RequestKind.ScannerStatus) {
            // ScannerStateReason is listed on its own because the suffix ScannerState does not
            // match a path ending in ScannerStateReason.
            requiredElementNameList = new String[]{
                    "Fault/Code/Subcode/Value",
                    "ScannerState", "ScannerStateReason",
            };
        }
        return parseElements(responseStream, requiredElementNameList);
    }

    /**
     * Uses the same suffixes as the DefaultScanTicket list plus JobId, JobToken, NumberOfLines and
     * PixelsPerLine. Values stay strings, so a JobId must be parsed to an int before it fits
     * retrieveImageMessage or cancelJobMessage.
     */
    public Map<String, List<String>> parseJobInfo(InputStream responseStream) throws IOException, XmlPullParserException {
        String[] requiredElementNameList = new String[]{
                "Fault/Code/Subcode/Value",
                "JobId",
                "JobToken",
                "NumberOfLines",
                "PixelsPerLine",
                "Format",
                "CompressionQualityFactor",
                "InputSource",
                "ContentType",
                "InputMediaSize/Width",
                "InputMediaSize/Height",
                "Contrast",
                "Brightness",
                "Sharpness",
                "ScalingWidth",
                "ScalingHeight",
                "Rotation",
                "ScanRegionXOffset",
                "ScanRegionYOffset",
                "ScanRegionWidth",
                "ScanRegionHeight",
                "ColorProcessing",
                "Resolution/Width",
                "Resolution/Height",
        };
        return parseElements(responseStream, requiredElementNameList);
    }

    /**
     * Address matches at any depth here, so its list holds one entry per Address text in the
     * reply.
     */
    public Map<String, List<String>> parseResolveMatches(InputStream responseStream) throws IOException, XmlPullParserException {
        String[] requiredElementNameList = new String[]{
                "XAddrs","Address"
        };
        return parseElements(responseStream, requiredElementNameList);
    }

    /**
     * The map has the key Fault/Code/Subcode/Value only when the reply carries a fault subcode;
     * otherwise it is empty.
     */
    public Map<String, List<String>> parseFault(InputStream responseStream) throws IOException, XmlPullParserException {
        String[] requiredElementNameList = new String[]{
                "Fault/Code/Subcode/Value",
        };
        return parseElements(responseStream, requiredElementNameList);
    }

    /**
     * Uses the same single suffix as parseFault and returns the same shape of map.
     */
    public Map<String, List<String>> parseFaultResponse(InputStream responseStream) throws IOException, XmlPullParserException {
        String[] requiredElementNameList = new String[]{
                "Fault/Code/Subcode/Value",
        };
        return parseElements(responseStream, requiredElementNameList);
    }

}
