/*
 * Posts one SOAP message over HTTP per sendRequest call and returns the whole response body as an
 * in-memory stream. Each call opens a fresh connection into the connection field, reads the body
 * fully, then closes the streams and disconnects, so the returned stream no longer depends on the
 * network. The outcome is left in the public status field. For a 200 reply, the multipart boundary
 * found in the headers is kept in boundary until clearBoundary or a later 200 reply that declares
 * another.
 */
package com.zennolor.scn.wsd.soap;

import com.zennolor.scn.scan.ErrorCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoapHttpClient {
    /**
     * NO_ERROR after a 200 reply, TIMEOUT after 408 or 504, and ERROR for any other code; an
     * exception leaves the previous value.
     */
    public ErrorCode status;
    HttpURLConnection connection;
    private String url;
    private String boundary;

    public SoapHttpClient(String destinationUrl) {
        this.status = ErrorCode.NO_ERROR;
        this.url = destinationUrl;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, then closes the output, which for
     * ByteArrayOutputStream has no effect.
     */
    private void copyStream(InputStream is, ByteArrayOutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf, 0, buf.length)) > 0) {
            os.write(buf, 0, len);
        }
        os.close();
    }

    // Takes the multipart boundary from the first response header that declares one.
    private void parseBoundary() {
        String headerField;
        int headerParameterIndex = 0;
        // getHeaderField returns null past the last header, which ends the scan; a 200 reply
        // without a boundary leaves the old value in place.
        while ((headerField = connection.getHeaderField(headerParameterIndex)) != null) {
            if (headerField.contains("boundary")) {
                // The capture runs up to the next semicolon and keeps any quotes, so
                // boundary="abc"; start=x yields "abc" with its quotes.
                Matcher m = Pattern.compile("boundary=([^;]+)").matcher(headerField);
                if (m.find()) {
                    this.boundary = m.group(1);
                    return;
                }
            }
            headerParameterIndex++;
        }
    }

    public InputStream sendRequest(String soapMessage) throws IOException {
        InputStream responseStream = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintStream ps = null;
        try {
            URL obj = new URL(this.url);
            this.connection = (HttpURLConnection) obj.openConnection();
            connection.setConnectTimeout(30000); //30second Timeout
            connection.setReadTimeout(30000); //30second Timeout
            connection.setRequestProperty("User-Agent", "WSDAPI");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Host", this.url);
            connection.addRequestProperty("Content-Type", "application/soap+xml; charset=UTF-8");
            // The chunk size is the message's UTF-8 byte length, so a 900-byte body goes out as
            // one chunk; a zero length makes HttpURLConnection use its default size.
            connection.setChunkedStreamingMode(soapMessage.getBytes(Charset.forName("UTF-8")).length);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            ps = new PrintStream(connection.getOutputStream(), false, "UTF-8");
            ps.print(soapMessage);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                this.status = ErrorCode.NO_ERROR;
                // parseBoundary reads the response headers, so it must run here, before the
                // finally block disconnects.
                responseStream = connection.getInputStream();
                parseBoundary();
                copyStream(responseStream, os);
            } else if(responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                this.status = ErrorCode.TIMEOUT;
            }
            else if(responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                this.status = ErrorCode.TIMEOUT;
            }
            else {
                this.status = ErrorCode.ERROR;
                responseStream = connection.getErrorStream();
                if (responseStream == null) {
                    // For codes of 400 or higher getInputStream throws IOException, so a reply
                    // with no error stream ends the call with that exception once the finally
                    // block has run.
                    responseStream = connection.getInputStream();
                }
                copyStream(responseStream, os);
            }
        } finally {
            // Runs after success or exception alike, releasing the response stream, the request
            // stream and the connection.
            if (responseStream != null) {
                responseStream.close();
            }

            if (ps != null) {
                ps.close();
            }
            if (this.connection != null) {
                this.connection.disconnect();
            }
        }
        // Reached only when no exception escaped; it holds the copied body, which is empty for
        // timeout codes.
        ByteArrayInputStream bais = new ByteArrayInputStream(os.toByteArray());
        return bais;
    }

    public String getBoundary() {
        return this.boundary;
    }

    /**
     * Resets the boundary so that a later response without one does not report a stale value.
     */
    public void clearBoundary() {
        this.boundary = null;
    }
}
