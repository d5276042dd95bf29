/*
 * Builds SOAP 1.2 envelope strings for a WS-Discovery Probe, a WS-Transfer Get and the WSD scan
 * operations GetScannerElements, CreateScanJob, RetrieveImage and CancelJob. Each method appends
 * fixed markup and its arguments to a fresh StringBuffer. Arguments go in as they are, without XML
 * escaping, so they must already be valid XML text. Message IDs are the current millisecond count,
 * so two messages built in the same millisecond share an ID. Apart from the probe, every message
 * uses the same header pattern of To, Action, MessageID, an anonymous ReplyTo and a fixed From
 * address, and the class keeps no state between calls.
 */
package com.zennolor.scn.wsd.soap;

import com.zennolor.scn.ImageCaptureMobile.ScanSettingsHelper;
import com.zennolor.scn.scan.ScanRequest;

public class WsdMessageBuilder {

    public String probeMessage() {
        StringBuffer sb = new StringBuffer();
        // The probe uses the prefix uuid: while the other messages use urn:uuid:; either way the
        // value is a decimal millisecond count, not a generated UUID.
        String messageId = "uuid:" + System.currentTimeMillis();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope "
                + "xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
                + "xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" "
                + "xmlns:wscn=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\" "
                + "xmlns:wsdp=\"http://schemas.xmlsoap.org/ws/2006/02/devprof\" "
                + "xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" "
                + "soap:encodingStyle=\"http://www.w3.org/2002/12/soap-encoding\">");
        sb.append("<soap:Header>");
        sb.append("<wsa:MessageID>");
        sb.append(messageId);
        sb.append("</wsa:MessageID>");
        // Addressed to the fixed WS-Discovery URN rather than to a device, so any listener can
        // answer; this method only builds the text and sends nothing.
        sb.append("<wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>");
        sb.append("<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>");
        sb.append("</soap:Header>");
        sb.append("<soap:Body>");
        sb.append("<wsd:Probe>");
        // Asks for devices of type wsdp:Device, using the wsdp prefix declared on the envelope;
        // the Types and Address values of the replies correspond to suffixes in parseProbeMatches.
        sb.append("<wsd:Types>wsdp:Device</wsd:Types>");
        sb.append("</wsd:Probe>");
        sb.append("</soap:Body>");
        sb.append("</soap:Envelope>");

        return sb.toString();
    }

    /**
     * Builds a WS-Transfer Get to nextDestinationUri, which is placed in wsa:To as given; only the
     * soap and wsa prefixes are declared because the body is empty.
     */
    public String transferGetMessage(String nextDestinationUri) {
        String messageId = "urn:uuid:" + System.currentTimeMillis();
        // The same fixed From address appears in every message except the probe.
        String originAddress = "urn:uuid:3ffed3a6-27ba-41ce-b210-cd4864f5f246";

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope "
                + "xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
                + "xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\">");
        sb.append(String.format("<soap:Header><wsa:To>%s</wsa:To>", nextDestinationUri));
        sb.append("<wsa:Action>http://schemas.xmlsoap.org/ws/2004/09/transfer/Get</wsa:Action>");
        sb.append("<wsa:MessageID>");
        sb.append(messageId);
        sb.append("</wsa:MessageID>");
        // The format call places the anonymous Address element inside ReplyTo, which asks the
        // device to answer on the same HTTP exchange rather than at a separate endpoint.
        sb.append(String.format("<wsa:ReplyTo>%s</wsa:ReplyTo>",
                "<wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>"));
        sb.append("<wsa:From><wsa:Address>");
        sb.append(originAddress);
        sb.append("</wsa:Address></wsa:From>");
        sb.append("</soap:Header>");
        // Get takes no parameters, so the body is an empty element.
        sb.append("<soap:Body/>");
        sb.append("</soap:Envelope>");

        return sb.toString();
    }

    /**
     * Asks the device to cancel the job numbered jobId; nextDestinationUri becomes wsa:To.
     */
    public String cancelJobMessage(String nextDestinationUri, int jobId) {
        String messageId = "urn:uuid:" + System.currentTimeMillis();
        String originAddress = "urn:uuid:3ffed3a6-27ba-41ce-b210-cd4864f5f246";

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope "
                + "xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
                + "xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" "
                + "xmlns:sca=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\">");
        sb.append(String.format("<soap:Header><wsa:To>%s</wsa:To>", nextDestinationUri));
        sb.append("<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/scan/CancelJob</wsa:Action>");
        sb.append("<wsa:MessageID>");
        sb.append(messageId);
        sb.append("</wsa:MessageID>");
        sb.append(String.format("<wsa:ReplyTo>%s</wsa:ReplyTo>",
                "<wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>"));
        sb.append("<wsa:From><wsa:Address>");
        sb.append(originAddress);
        sb.append("</wsa:Address></wsa:From>");
        sb.append("</soap:Header>");
        sb.append("<soap:Body>");
        sb.append("<sca:CancelJobRequest>");
        sb.append("<sca:JobId>");
        // The JobId is written in decimal, so 42 gives <sca:JobId>42</sca:JobId> and a negative
        // value keeps its minus sign.
        sb.append(String.format("%d</sca:JobId>", jobId));
        sb.append("</sca:CancelJobRequest>");
        sb.append("</soap:Body>");
        sb.append("</soap:Envelope>");

        return sb.toString();
    }

    /**
     * Requests the image data for a job; both jobId and jobToken go into the body, and jobToken is
     * inserted without escaping.
     */
    public String retrieveImageMessage(String nextDestinationUri, int jobId, String jobToken) {
        String messageId = "urn:uuid:" + System.currentTimeMillis();
        String originAddress = "urn:uuid:3ffed3a6-27ba-41ce-b210-cd4864f5f246";

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope "
                + "xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
                + "xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" "
                + "xmlns:sca=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\">");
        sb.append(String.format("<soap:Header><wsa:To>%s</wsa:To>", nextDestinationUri));
        sb.append("<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/scan/RetrieveImage</wsa:Action>");
        sb.append("<wsa:MessageID>");
        sb.append(messageId);
        sb.append("</wsa:MessageID>");
        sb.append(String.format("<wsa:ReplyTo>%s</wsa:ReplyTo>",
                "<wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>"));
        sb.append("<wsa:From><wsa:Address>");
        sb.append(originAddress);
        sb.append("</wsa:Address></wsa:From>");
        sb.append("</soap:Header>");
        sb.append("<soap:Body>");
        sb.append("<sca:RetrieveImageRequest>");
        sb.append("<sca:JobId>");
        sb.append(String.format("%d</sca:JobId>", jobId));
        sb.append("<sca:JobToken>");
        sb.append(jobToken);
        sb.append("</sca:JobToken>");
        // The document name is always WSD, whatever the job.
        sb.append("<sca:DocumentDescription>" + "<sca:DocumentName>WSD</sca:DocumentName>");
        sb.append("</sca:DocumentDescription>");
        sb.append("</sca:RetrieveImageRequest>");
        sb.append("</soap:Body>");
        sb.append("</soap:Envelope>");

        return sb.toString();
    }

    /**
     * The requested element name is the enum constant's name with the sca: prefix, so
     * ScannerStatus gives <sca:Name>sca:ScannerStatus</sca:Name> and renaming a constant changes
     * what is sent. Only one element is requested per message.
     */
    public String scannerElementsMessage(String nextDestinationUri, ScanOperations.RequestKind requestKind) {
        String messageId = "urn:uuid:" + System.currentTimeMillis();
        String originAddress = "urn:uuid:3ffed3a6-27ba-41ce-b210-cd4864f5f246";

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope "
                + "xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
                + "xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" "
                + "xmlns:sca=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\">");
        sb.append(String.format("<soap:Header><wsa:To>%s</wsa:To>", nextDestinationUri));
        sb.append("<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/scan/GetScannerElements</wsa:Action>");
        sb.append("<wsa:MessageID>");
        sb.append(messageId);
        sb.append("</wsa:MessageID>");
        sb.append(String.format("<wsa:ReplyTo>%s</wsa:ReplyTo>",
                "<wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>"));
        sb.append("<wsa:From><wsa:Address>");
        sb.append(originAddress);
        sb.append("</wsa:Address></wsa:From>");
        sb.append("</soap:Header>");
        sb.append("<soap:Body>");
        sb.append("<sca:GetScannerElementsRequest>");
        sb.append("<sca:RequestedElements>");
        sb.append(String.format("<sca:Name>sca:%s</sca:Name>", requestKind.name()));
        sb.append("</sca:RequestedElements>");
        sb.append("</sca:GetScannerElementsRequest>");
        sb.append("</soap:Body>");
        sb.append("</soap:Envelope>");

        return sb.toString();
    }

    /**
     * Builds the CreateScanJob ticket from three sources: request, maxSize (used only when
     * paper size is not auto) and a new ScanSettingsHelper, which decides the size mode, colour
     * options and resolution.
     */
    public String createScanJobMessage(String nextDestinationUri, ScanRequest request, ScanRequest.Resolution maxSize) {
        StringBuffer sb = new StringBuffer();
        String messageId = "urn:uuid:" + System.currentTimeMillis();
        String originAddress = "urn:uuid:3ffed3a6-27ba-41ce-b210-cd4864f5f246";
        // A new helper is created on each call, and the size mode, colour options and resolution
        // are read from it while the ticket is built.
        ScanSettingsHelper settingsHelper = new ScanSettingsHelper();

        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope "
                + "xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
                + "xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" "
                + "xmlns:sca=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\">");
        sb.append(String.format("<soap:Header><wsa:To>%s</wsa:To>", nextDestinationUri));
        sb.append("<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/scan/CreateScanJob</wsa:Action>");
        sb.append("<wsa:MessageID>");
        sb.append(messageId);
        sb.append("</wsa:MessageID>");
        sb.append(String.format("<wsa:ReplyTo>%s</wsa:ReplyTo>",
                "<wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>"));
        sb.append("<wsa:From><wsa:Address>");
        sb.append(originAddress);
        sb.append("</wsa:Address></wsa:From>");
        sb.append("</soap:Header>");
        sb.append("<soap:Body>");
        sb.append("<sca:CreateScanJobRequest>");
        sb.append("<sca:ScanTicket>");
        sb.append("<sca:JobDescription>");
        // Job name, user name and job information are fixed texts, not taken from request.
        sb.append(String.format("<sca:JobName>%s</sca:JobName>", "SampleScanClientVer01.00"));
        sb.append("<sca:JobOriginatingUserName>ScanUser</sca:JobOriginatingUserName>");
        sb.append("<sca:JobInformation>...................................</sca:JobInformation>");
        sb.append("</sca:JobDescription>");
        sb.append("<sca:DocumentParameters>");
        // Format, image count and input source come from request; %d needs imagesToTransfer to be
        // an integer type.
        sb.append(String.format("<sca:Format>%s</sca:Format>", request.getFileFormatName()));
        sb.append(String.format("<sca:ImagesToTransfer>%d</sca:ImagesToTransfer>", request.imagesToTransfer));
        sb.append(String.format("<sca:InputSource>%s</sca:InputSource>", request.getFeedTypeName()));
        // The auto-detect path sends no InputMediaSize, so maxSize is not used here. The
        // exposure block is the same in both branches.
        if (settingsHelper.isPaperSizeAuto()) {
            sb.append("<sca:InputSize>");
            sb.append(String.format("<sca:DocumentSizeAutoDetect>%s</sca:DocumentSizeAutoDetect>", "true"));
            sb.append("</sca:InputSize>");
            sb.append("<sca:Exposure>");
            sb.append("<sca:ExposureSettings>");
            sb.append(String.format("<sca:Contrast>%d</sca:Contrast>", request.contrast));
            sb.append(String.format("<sca:Brightness>%d</sca:Brightness>", request.brightness));
            sb.append("</sca:ExposureSettings>");
            sb.append("</sca:Exposure>");
        } else {
            // With auto-detect off, an explicit InputMediaSize is sent, filled from
            // maxSize.horizontal and vertical.
            sb.append("<sca:InputSize>");
            // maxSize is read only in this branch, so a null maxSize fails here with
            // NullPointerException but is accepted when paper size is auto.
            sb.append(String.format("<sca:DocumentSizeAutoDetect>%s</sca:DocumentSizeAutoDetect>", "false"));
            sb.append("<sca:InputMediaSize>");
            sb.append(String.format("<sca:Width>%d</sca:Width>", maxSize.horizontal));
            sb.append(String.format("<sca:Height>%d</sca:Height>", maxSize.vertical));
            sb.append("</sca:InputMediaSize>");
            sb.append("</sca:InputSize>");
            sb.append("<sca:Exposure>");
            sb.append("<sca:ExposureSettings>");
            sb.append(String.format("<sca:Contrast>%d</sca:Contrast>", request.contrast));
            sb.append(String.format("<sca:Brightness>%d</sca:Brightness>", request.brightness));
            sb.append("</sca:ExposureSettings>");
            sb.append("</sca:Exposure>");
        }
        sb.append("<sca:Scaling>");
        // Scaling and rotation follow both branches and come straight from request.
        sb.append(String.format("<sca:ScalingWidth>%d</sca:ScalingWidth>", request.scaling.horizontal));
        sb.append(String.format("<sca:ScalingHeight>%d</sca:ScalingHeight>", request.scaling.vertical));
        sb.append("</sca:Scaling>");
        sb.append(String.format("<sca:Rotation>%d</sca:Rotation>", request.rotation));
        sb.append("<sca:MediaSides>");
        sb.append("<sca:MediaFront>");
        // Only the front side is described, under MediaFront.
        sb.append("<sca:ScanRegion>");
        // The scan region comes from request.scanRegion: origin gives the X and Y offsets, extent
        // gives the region width and height.
        sb.append(String.format("<sca:ScanRegionXOffset>%d</sca:ScanRegionXOffset>", request.scanRegion.origin.x));
        sb.append(String.format("<sca:ScanRegionYOffset>%d</sca:ScanRegionYOffset>", request.scanRegion.origin.y));
        sb.append(String.format("<sca:ScanRegionWidth>%d</sca:ScanRegionWidth>", request.scanRegion.extent.horizontal));
        sb.append(String.format("<sca:ScanRegionHeight>%d</sca:ScanRegionHeight>", request.scanRegion.extent.vertical));
        sb.append("</sca:ScanRegion>");
        // MustHonor="true" marks the colour setting as one the device is required to apply.
        sb.append("<sca:ColorProcessing sca:MustHonor=\"true\">");
        // The three helper strings are joined with nothing between them and placed verbatim inside
        // ColorProcessing, so each must be text or markup that fits there.
        sb.append(String.format("%s%s%s", settingsHelper.getColorValue(), settingsHelper.getBlankPageOption(), settingsHelper.getMultifeedOption()));
        sb.append("</sca:ColorProcessing>");
        sb.append("<sca:Resolution>");
        // Width comes from getResolution and Height from getResolutionSetting; both are written as
        // decimal integers.
        sb.append(String.format("<sca:Width>%d</sca:Width>", settingsHelper.getResolution()));
        sb.append(String.format("<sca:Height>%d</sca:Height>", settingsHelper.getResolutionSetting()));
        sb.append("</sca:Resolution>");
        sb.append("</sca:MediaFront>");
        sb.append("</sca:MediaSides>");
        sb.append("</sca:DocumentParameters>");
        sb.append("</sca:ScanTicket>");
        sb.append("</sca:CreateScanJobRequest>");
        sb.append("</soap:Body>");
        sb.append("</soap:Envelope>");
        // The envelope is returned as built with no validation, so a bad value only shows up in
        // the device's reply.
        return sb.toString();
    }

}
