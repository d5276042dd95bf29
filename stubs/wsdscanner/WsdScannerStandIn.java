/*
 * Imitates a WSD scanner on loopback. A daemon thread answers WS-Discovery Probe datagrams with a
 * match that points at /device. One HTTP handler routes SOAP calls by the last segment of
 * wsa:Action. Public fields are read on each request, so tests can change feeders, faults and
 * state between calls. start must run before the port getters.
 */
package wsdscanner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for a WSD network scanner (a device, not rebuilt here), bound to 127.0.0.1 only: a UDP
 * responder for the WS-Discovery probe and an HTTP server for the SOAP calls (WS-Transfer Get,
 * GetScannerElements, CreateScanJob, RetrieveImage, CancelJob). Every answer is computed from its
 * own state and the request: page images are drawn at the ticket's resolution and region.
 *
 * Start by hand: java stubs/wsdscanner/WsdScannerStandIn.java [--http-port 8080] [--udp-port 3702]
 * [--feeders platen,adf,duplex] [--pages 3] [--fault ServerErrorNotAcceptingJobs]
 * [--state-reason MediaJam] [--page-delay 0] [--serial SN0001]
 */
public class WsdScannerStandIn {

    static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    static final String WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    static final String WSD = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
    static final String WSDP = "http://schemas.xmlsoap.org/ws/2006/02/devprof";
    static final String WSX = "http://schemas.xmlsoap.org/ws/2004/09/mex";
    static final String SCAN = "http://schemas.microsoft.com/windows/2006/08/wdp/scan";
    static final String BOUNDARY = "MIMEBoundary4c3f2a9e";
    /** The maker and model family the client accepts (ScannerClient.applyDeviceInfo). */
    static final String MANUFACTURER = "Panasonic";
    static final String MODEL = "KV-S0000";

    /** Sizes in 1/1000 inch: the document loaded, and each feeder's largest and smallest. */
    static final int[] DOCUMENT = { 8268, 11693 };
    static final int[] PLATEN_MAX = { 8500, 11693 }, PLATEN_MIN = { 1000, 1000 };
    static final int[] ADF_MAX = { 8500, 14000 }, ADF_MIN = { 2000, 2800 };

    public boolean platen = true, adf = true, duplex = true;
    public int sheets = 3;
    public String fault;
    public String stateReason;
    public int pageDelay;
    public String serial = "SN0001";
    /** False: the Host has no EndpointReference, so Transfer Get holds the scanner's Address alone. */
    public boolean hostAddress = true;

    private HttpServer http;
    private DatagramSocket udp;
    private final String uuid = "urn:uuid:7d2c61e0-5b1a-4c8e-9f3d-" + Long.toHexString(System.nanoTime() & 0xffffffffffffL);
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Job> jobs = new HashMap<String, Job>();
    private volatile Map<String, String> lastTicket = new HashMap<String, String>();
    private int nextJobId = 1;

    /** One scan job: the ticket's values and the images still to deliver. */
    static class Job {
        String token;
        int remaining;
        int delivered;
        boolean cancelled;
        Map<String, String> ticket;
    }

    public static void main(String[] args) throws Exception {
        WsdScannerStandIn s = new WsdScannerStandIn();
        int httpPort = 8080, udpPort = 3702;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--http-port": httpPort = Integer.parseInt(v); break;
                case "--udp-port": udpPort = Integer.parseInt(v); break;
                case "--feeders": s.setFeeders(v); break;
                case "--pages": s.sheets = Integer.parseInt(v); break;
                case "--fault": s.fault = v; break;
                case "--state-reason": s.stateReason = v; break;
                case "--page-delay": s.pageDelay = Integer.parseInt(v); break;
                case "--serial": s.serial = v; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        s.start(httpPort, udpPort);
        System.out.println("WSD scanner stand-in: http://127.0.0.1:" + s.httpPort() + "/device, probe udp 127.0.0.1:" + s.udpPort());
    }

    public void setFeeders(String list) {
        List<String> f = Arrays.asList(list.split(","));
        platen = f.contains("platen");
        adf = f.contains("adf") || f.contains("duplex");
        duplex = f.contains("duplex");
    }

    public void start(int httpPort, int udpPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        udp = new DatagramSocket(new InetSocketAddress(local, udpPort));
        Thread t = new Thread(this::answerProbes, "wsd-probe");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** The actions received so far, by their last path segment (Get, CreateScanJob, ...). */
    public List<String> actions() {
        return new ArrayList<String>(actions);
    }

    /** The leaf values of the last CreateScanJob ticket, by local element name. */
    public Map<String, String> lastTicket() {
        return lastTicket;
    }

    private String base() {
        return "http://127.0.0.1:" + httpPort();
    }

    private void answerProbes() {
        byte[] buf = new byte[16384];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                Element probe = parse(Arrays.copyOf(p.getData(), p.getLength()));
                // Any Probe gets a match here, whereas a WS-Discovery target replies only when the
                // probe's Types and Scopes match it.
                if (probe == null || first(probe, "Probe") == null) {
                    continue;
                }
                actions.add("Probe");
                String body = "<wsd:ProbeMatches><wsd:ProbeMatch><wsa:EndpointReference><wsa:Address>" + uuid
                        + "</wsa:Address></wsa:EndpointReference><wsd:Types>wsdp:Device wscn:ScanDeviceType</wsd:Types>"
                        + "<wsd:XAddrs>" + base() + "/device</wsd:XAddrs><wsd:MetadataVersion>1</wsd:MetadataVersion>"
                        + "</wsd:ProbeMatch></wsd:ProbeMatches>";
                byte[] out = envelope(WSD + "/ProbeMatches",
                        text(probe, "MessageID"), body).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a datagram that could not be answered
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Element req = parse(ex.getRequestBody().readAllBytes());
            String action = req == null ? "" : text(req, "Action");
            String name = action.substring(action.lastIndexOf('/') + 1);
            actions.add(name);
            String relatesTo = req == null ? "" : text(req, "MessageID");
            switch (name) {
                case "Get":
                    reply(ex, 200, envelope("http://schemas.xmlsoap.org/ws/2004/09/transfer/GetResponse", relatesTo, metadata()));
                    break;
                case "GetScannerElements":
                    reply(ex, 200, envelope(SCAN + "/GetScannerElementsResponse", relatesTo, elements(text(req, "Name"))));
                    break;
                case "CreateScanJob":
                    createScanJob(ex, req, relatesTo);
                    break;
                case "RetrieveImage":
                    retrieveImage(ex, req, relatesTo);
                    break;
                case "CancelJob":
                    Job job = jobs.get(text(req, "JobId"));
                    if (job == null) {
                        reply(ex, 500, fault(relatesTo, "ClientErrorJobIdNotFound"));
                    } else {
                        job.cancelled = true;
                        reply(ex, 200, envelope(SCAN + "/CancelJobResponse", relatesTo, "<wscn:CancelJobResponse/>"));
                    }
                    break;
                default:
                    reply(ex, 500, fault(relatesTo, "ActionNotSupported"));
            }
        } catch (RuntimeException e) {
            reply(ex, 500, fault("", "OperationFailed"));
        }
    }

    private String metadata() {
        return "<wsx:Metadata><wsx:MetadataSection Dialect=\"http://schemas.xmlsoap.org/ws/2006/02/devprof/ThisModel\">"
                + "<wsdp:ThisModel><wsdp:Manufacturer>" + MANUFACTURER + "</wsdp:Manufacturer><wsdp:ModelName>" + MODEL
                + " stand-in</wsdp:ModelName><wsdp:ModelNumber>" + MODEL + "</wsdp:ModelNumber></wsdp:ThisModel></wsx:MetadataSection>"
                + "<wsx:MetadataSection Dialect=\"http://schemas.xmlsoap.org/ws/2006/02/devprof/ThisDevice\"><wsdp:ThisDevice>"
                + "<wsdp:FriendlyName>Scanner stand-in</wsdp:FriendlyName><wsdp:SerialNumber>" + serial + "</wsdp:SerialNumber>"
                + "</wsdp:ThisDevice></wsx:MetadataSection>"
                + "<wsx:MetadataSection Dialect=\"http://schemas.xmlsoap.org/ws/2006/02/devprof/Relationship\"><wsdp:Relationship>"
                + "<wsdp:Host>" + (hostAddress ? "<wsa:EndpointReference><wsa:Address>" + uuid + "</wsa:Address></wsa:EndpointReference>" : "")
                + "<wsdp:Types>wsdp:Device</wsdp:Types></wsdp:Host>"
                + "<wsdp:Hosted><wsa:EndpointReference><wsa:Address>" + base() + "/scanner</wsa:Address></wsa:EndpointReference>"
                + "<wsdp:Types>wscn:ScannerServiceType</wsdp:Types><wsdp:ServiceId>uri:scanner</wsdp:ServiceId></wsdp:Hosted>"
                + "</wsdp:Relationship></wsx:MetadataSection></wsx:Metadata>";
    }

    private String elements(String requested) {
        String kind = requested.substring(requested.indexOf(':') + 1);
        StringBuilder sb = new StringBuilder("<wscn:GetScannerElementsResponse><wscn:ScannerElements><wscn:ElementData Name=\"")
                .append(requested).append("\" Valid=\"true\">");
        if (kind.equals("ScannerConfiguration")) {
            sb.append("<wscn:ScannerConfiguration><wscn:DeviceSettings>")
              .append("<wscn:FormatsSupported><wscn:FormatValue>jfif</wscn:FormatValue></wscn:FormatsSupported>")
              .append("<wscn:CompressionQualityFactorSupported><wscn:MinValue>1</wscn:MinValue><wscn:MaxValue>100</wscn:MaxValue></wscn:CompressionQualityFactorSupported>")
              .append("<wscn:ContentTypesSupported><wscn:ContentTypeValue>Auto</wscn:ContentTypeValue><wscn:ContentTypeValue>Text</wscn:ContentTypeValue></wscn:ContentTypesSupported>")
              .append("<wscn:DocumentSizeAutoDetectSupported>true</wscn:DocumentSizeAutoDetectSupported>")
              .append("<wscn:AutoExposureSupported>false</wscn:AutoExposureSupported><wscn:BrightnessSupported>true</wscn:BrightnessSupported>")
              .append("<wscn:ContrastSupported>true</wscn:ContrastSupported>")
              .append("<wscn:ScalingRangeSupported>").append(range("ScalingWidth", 1, 100)).append(range("ScalingHeight", 1, 100))
              .append("</wscn:ScalingRangeSupported>")
              .append("<wscn:RotationsSupported><wscn:RotationValue>0</wscn:RotationValue></wscn:RotationsSupported>")
              .append("</wscn:DeviceSettings>");
            String colors = "<wscn:ColorEntry>BlackAndWhite1</wscn:ColorEntry><wscn:ColorEntry>Grayscale8</wscn:ColorEntry><wscn:ColorEntry>RGB24</wscn:ColorEntry>";
            if (platen) {
                sb.append("<wscn:Platen><wscn:PlatenOpticalResolution><wscn:Width>600</wscn:Width><wscn:Height>600</wscn:Height></wscn:PlatenOpticalResolution>")
                  .append(resolutions("Platen")).append("<wscn:PlatenColor>").append(colors).append("</wscn:PlatenColor>")
                  .append(size("PlatenMinimumSize", PLATEN_MIN)).append(size("PlatenMaximumSize", PLATEN_MAX)).append("</wscn:Platen>");
            }
            if (adf) {
                sb.append("<wscn:ADF><wscn:ADFSupportsDuplex>").append(duplex ? "1" : "0").append("</wscn:ADFSupportsDuplex><wscn:ADFFront>")
                  .append(resolutions("ADF")).append("<wscn:ADFColor>").append(colors).append("</wscn:ADFColor>")
                  .append(size("ADFMinimumSize", ADF_MIN)).append(size("ADFMaximumSize", ADF_MAX)).append("</wscn:ADFFront></wscn:ADF>");
            }
            sb.append("</wscn:ScannerConfiguration>");
        } else if (kind.equals("DefaultScanTicket")) {
            sb.append("<wscn:DefaultScanTicket><wscn:DocumentParameters><wscn:Format>jfif</wscn:Format>")
              .append("<wscn:CompressionQualityFactor>90</wscn:CompressionQualityFactor><wscn:ImagesToTransfer>1</wscn:ImagesToTransfer>")
              .append("<wscn:InputSource>").append(platen ? "Platen" : "ADF").append("</wscn:InputSource><wscn:ContentType>Auto</wscn:ContentType>")
              .append("<wscn:InputSize><wscn:InputMediaSize><wscn:Width>").append(DOCUMENT[0]).append("</wscn:Width><wscn:Height>")
              .append(DOCUMENT[1]).append("</wscn:Height></wscn:InputMediaSize></wscn:InputSize>")
              .append("<wscn:Exposure><wscn:ExposureSettings><wscn:Contrast>0</wscn:Contrast><wscn:Brightness>0</wscn:Brightness>")
              .append("<wscn:Sharpness>0</wscn:Sharpness></wscn:ExposureSettings></wscn:Exposure>")
              .append("<wscn:Scaling><wscn:ScalingWidth>100</wscn:ScalingWidth><wscn:ScalingHeight>100</wscn:ScalingHeight></wscn:Scaling>")
              .append("<wscn:Rotation>0</wscn:Rotation><wscn:MediaSides><wscn:MediaFront><wscn:ScanRegion>")
              .append("<wscn:ScanRegionXOffset>0</wscn:ScanRegionXOffset><wscn:ScanRegionYOffset>0</wscn:ScanRegionYOffset>")
              .append("<wscn:ScanRegionWidth>").append(DOCUMENT[0]).append("</wscn:ScanRegionWidth><wscn:ScanRegionHeight>")
              .append(DOCUMENT[1]).append("</wscn:ScanRegionHeight></wscn:ScanRegion><wscn:ColorProcessing>RGB24</wscn:ColorProcessing>")
              .append("<wscn:Resolution><wscn:Width>200</wscn:Width><wscn:Height>200</wscn:Height></wscn:Resolution>")
              .append("</wscn:MediaFront></wscn:MediaSides></wscn:DocumentParameters></wscn:DefaultScanTicket>");
        } else {
            boolean busy = false;
            synchronized (jobs) {
                for (Job j : jobs.values()) {
                    busy |= j.remaining > 0 && !j.cancelled;
                }
            }
            sb.append("<wscn:ScannerStatus><wscn:ScannerState>").append(stateReason != null ? "Stopped" : busy ? "Processing" : "Idle")
              .append("</wscn:ScannerState><wscn:ScannerStateReasons><wscn:ScannerStateReason>")
              .append(stateReason != null ? stateReason : "None").append("</wscn:ScannerStateReason></wscn:ScannerStateReasons></wscn:ScannerStatus>");
        }
        return sb.append("</wscn:ElementData></wscn:ScannerElements></wscn:GetScannerElementsResponse>").toString();
    }

    private static String range(String name, int min, int max) {
        return "<wscn:" + name + "><wscn:MinValue>" + min + "</wscn:MinValue><wscn:MaxValue>" + max + "</wscn:MaxValue></wscn:" + name + ">";
    }

    private static String size(String name, int[] wh) {
        return "<wscn:" + name + "><wscn:Width>" + wh[0] + "</wscn:Width><wscn:Height>" + wh[1] + "</wscn:Height></wscn:" + name + ">";
    }

    private static String resolutions(String feeder) {
        StringBuilder w = new StringBuilder(), h = new StringBuilder();
        for (int dpi : new int[] { 150, 200, 300, 600 }) {
            w.append("<wscn:Width>").append(dpi).append("</wscn:Width>");
            h.append("<wscn:Height>").append(dpi).append("</wscn:Height>");
        }
        return "<wscn:" + feeder + "Resolutions><wscn:Widths>" + w + "</wscn:Widths><wscn:Heights>" + h
                + "</wscn:Heights></wscn:" + feeder + "Resolutions>";
    }

    private void createScanJob(HttpExchange ex, Element req, String relatesTo) throws IOException {
        Map<String, String> ticket = new HashMap<String, String>();
        collectLeaves(first(req, "ScanTicket"), ticket);
        lastTicket = ticket;
        String source = ticket.getOrDefault("InputSource", "Platen");
        boolean fromAdf = source.startsWith("ADF");
        if (fault != null) {
            reply(ex, 500, fault(relatesTo, fault));
            return;
        }
        if (fromAdf ? !adf || (source.equals("ADFDuplex") && !duplex) : !platen) {
            reply(ex, 500, fault(relatesTo, "InvalidArgs"));
            return;
        }
        Job job = new Job();
        job.ticket = ticket;
        int images = fromAdf ? sheets * (source.equals("ADFDuplex") ? 2 : 1) : 1;
        int asked = Integer.parseInt(ticket.getOrDefault("ImagesToTransfer", "0"));
        job.remaining = asked > 0 ? Math.min(asked, images) : images;
        int[] px = pixelSize(ticket);
        String id;
        synchronized (jobs) {
            id = String.valueOf(nextJobId++);
            job.token = "token-" + id + "-" + Integer.toHexString(ticket.hashCode());
            jobs.put(id, job);
        }
        reply(ex, 200, envelope(SCAN + "/CreateScanJobResponse", relatesTo, "<wscn:CreateScanJobResponse><wscn:JobId>" + id
                + "</wscn:JobId><wscn:JobToken>" + job.token + "</wscn:JobToken><wscn:ImageInformation><wscn:MediaFrontImageInfo>"
                + "<wscn:PixelsPerLine>" + px[0] + "</wscn:PixelsPerLine><wscn:NumberOfLines>" + px[1]
                + "</wscn:NumberOfLines></wscn:MediaFrontImageInfo></wscn:ImageInformation></wscn:CreateScanJobResponse>"));
    }

    /**
     * The scanned area in 1/1000 inch: the ticket's region, or the loaded document when the
     * region is empty, kept inside the feeder's largest size.
     */
    static int[] area(Map<String, String> t) {
        boolean fromAdf = t.getOrDefault("InputSource", "Platen").startsWith("ADF");
        int[] max = fromAdf ? ADF_MAX : PLATEN_MAX;
        int x = num(t, "ScanRegionXOffset"), y = num(t, "ScanRegionYOffset");
        int w = num(t, "ScanRegionWidth"), h = num(t, "ScanRegionHeight");
        if (w <= 0 || h <= 0) {
            w = DOCUMENT[0];
            h = DOCUMENT[1];
        }
        return new int[] { x, y, Math.max(1, Math.min(w, max[0] - x)), Math.max(1, Math.min(h, max[1] - y)) };
    }

    static int[] pixelSize(Map<String, String> t) {
        int[] a = area(t);
        return new int[] { Math.max(1, Math.round(a[2] * dpi(t, "Width") / 1000f)), Math.max(1, Math.round(a[3] * dpi(t, "Height") / 1000f)) };
    }

    private static int dpi(Map<String, String> t, String axis) {
        int v = num(t, "Resolution/" + axis);
        return v > 0 ? v : 200;
    }

    private static int num(Map<String, String> t, String key) {
        try {
            return Integer.parseInt(t.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void retrieveImage(HttpExchange ex, Element req, String relatesTo) throws IOException {
        Job job;
        synchronized (jobs) {
            job = jobs.get(text(req, "JobId"));
        }
        if (job == null || !job.token.equals(text(req, "JobToken")) || job.cancelled) {
            reply(ex, 500, fault(relatesTo, "ClientErrorJobIdNotFound"));
            return;
        }
        if (pageDelay > 0) {
            try {
                Thread.sleep(pageDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (job.remaining <= 0) {
            reply(ex, 500, fault(relatesTo, "ClientErrorNoImagesAvailable"));
            return;
        }
        job.remaining--;
        job.delivered++;
        byte[] image = pageData(job.ticket, job.delivered);
        String root = envelope(SCAN + "/RetrieveImageResponse", relatesTo, "<wscn:RetrieveImageResponse><wscn:ScanData>"
                + "<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:Image@" + MANUFACTURER + "\"/>"
                + "</wscn:ScanData></wscn:RetrieveImageResponse>");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + BOUNDARY + "\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"\r\n"
                + "Content-ID: <root>\r\n\r\n" + root + "\r\n--" + BOUNDARY + "\r\nContent-Type: application/octet-stream\r\n"
                + "Content-ID: <Image@" + MANUFACTURER + ">\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(image);
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        ex.getResponseHeaders().set("Content-Type", "multipart/related; boundary=" + BOUNDARY
                + "; type=\"application/xop+xml\"; start=\"<root>\"");
        send(ex, 200, body.toByteArray());
    }

    /**
     * The image part: a 32-byte little-endian header (length, raw flag at byte 5, then width,
     * height, bytes per row and dpi at 16, 20, 24 and 28) and the page as JPEG, or as raw 1-bit
     * rows (set bit = black) for BlackAndWhite1.
     */
    static byte[] pageData(Map<String, String> t, int page) throws IOException {
        int[] px = pixelSize(t);
        String color = t.getOrDefault("ColorProcessing", "RGB24");
        color = color.contains("&") ? color.substring(0, color.indexOf('&')) : color;
        boolean raw = color.equals("BlackAndWhite1");
        BufferedImage img = new BufferedImage(px[0], px[1], color.equals("Grayscale8") ? BufferedImage.TYPE_BYTE_GRAY
                : raw ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_INT_RGB);
        draw(img, t, page);
        int lineSize = (px[0] + 7) / 8;
        LittleEndian header = new LittleEndian(32);
        header.put16(0, 32);
        header.put(5, raw ? 1 : 0);
        header.put32(16, px[0]);
        header.put32(20, px[1]);
        header.put32(24, raw ? lineSize : 0);
        header.put32(28, dpi(t, "Width"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.bytes);
        if (raw) {
            for (int y = 0; y < px[1]; y++) {
                byte[] row = new byte[lineSize];
                for (int x = 0; x < px[0]; x++) {
                    if ((img.getRGB(x, y) & 0xffffff) == 0) {
                        row[x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
                out.write(row);
            }
        } else {
            out.write(jpeg(img, dpi(t, "Width"), dpi(t, "Height")));
        }
        return out.toByteArray();
    }

    /**
     * A white page with a black border, one black square per page number along the top, and a
     * red band whose place on the document follows the region's offset.
     */
    private static void draw(BufferedImage img, Map<String, String> t, int page) {
        int[] a = area(t);
        float scale = dpi(t, "Width") / 1000f;
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.RED);
        g.fillRect(Math.round((2000 - a[0]) * scale), Math.round((3000 - a[1]) * scale), Math.round(3000 * scale), Math.round(1000 * scale));
        g.setColor(Color.BLACK);
        int edge = Math.max(2, img.getWidth() / 100);
        g.fillRect(0, 0, img.getWidth(), edge);
        g.fillRect(0, img.getHeight() - edge, img.getWidth(), edge);
        g.fillRect(0, 0, edge, img.getHeight());
        g.fillRect(img.getWidth() - edge, 0, edge, img.getHeight());
        for (int i = 0; i < page; i++) {
            g.fillRect(edge * (3 + 4 * i), edge * 3, edge * 3, edge * 3);
        }
        g.dispose();
    }

    /** JPEG with a JFIF APP0 segment whose density is the scan's dpi. */
    static byte[] jpeg(BufferedImage img, int dpiX, int dpiY) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
        Element tree = (Element) meta.getAsTree("javax_imageio_jpeg_image_1.0");
        Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
        jfif.setAttribute("resUnits", "1");
        jfif.setAttribute("Xdensity", String.valueOf(dpiX));
        jfif.setAttribute("Ydensity", String.valueOf(dpiY));
        meta.setFromTree("javax_imageio_jpeg_image_1.0", tree);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, meta), null);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** Little-endian fields of the image header. */
    static class LittleEndian {
        final byte[] bytes;

        LittleEndian(int size) {
            bytes = new byte[size];
        }

        void put(int at, int v) {
            bytes[at] = (byte) v;
        }

        void put16(int at, int v) {
            put(at, v);
            put(at + 1, v >> 8);
        }

        void put32(int at, int v) {
            put16(at, v);
            put16(at + 2, v >> 16);
        }
    }

    private String fault(String relatesTo, String subcode) {
        return envelope("http://schemas.xmlsoap.org/ws/2004/08/addressing/fault", relatesTo,
                "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value><soap:Subcode><soap:Value>wscn:" + subcode
                + "</soap:Value></soap:Subcode></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">" + subcode
                + "</soap:Text></soap:Reason></soap:Fault>");
    }

    private static String envelope(String action, String relatesTo, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\" xmlns:wsa=\"" + WSA
                + "\" xmlns:wsd=\"" + WSD + "\" xmlns:wsdp=\"" + WSDP + "\" xmlns:wsx=\"" + WSX + "\" xmlns:wscn=\"" + SCAN
                + "\"><soap:Header><wsa:Action>" + action + "</wsa:Action><wsa:RelatesTo>" + relatesTo
                + "</wsa:RelatesTo></soap:Header><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static void reply(HttpExchange ex, int status, String xml) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
        send(ex, status, xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Each answer closes its connection, as the client asks (Connection: Close). */
    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Element parse(byte[] xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            InputStream in = new ByteArrayInputStream(xml);
            return f.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static Element first(Element root, String localName) {
        NodeList list = root.getElementsByTagNameNS("*", localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static String text(Element root, String localName) {
        Element e = first(root, localName);
        return e == null ? "" : e.getTextContent().trim();
    }

    /** Leaf texts by local name; under Resolution and InputMediaSize as Parent/Name. */
    private static void collectLeaves(Node node, Map<String, String> out) {
        if (node == null) {
            return;
        }
        boolean leaf = true;
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                leaf = false;
                collectLeaves(c, out);
            }
        }
        if (leaf && node.getNodeType() == Node.ELEMENT_NODE) {
            String name = node.getLocalName();
            String parent = node.getParentNode().getLocalName();
            if (parent.equals("Resolution") || parent.equals("InputMediaSize")) {
                name = parent + "/" + name;
            }
            out.put(name, node.getTextContent().trim());
        }
    }
}
