package com.pelveno.core.objects;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream: its dictionary and its data, stored as given (already encoded, as the Filter entry
 * says). Length is set from the data when the stream is written.
 */
public class PdfStreamObject extends PdfDictionary implements Closeable {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private OutputStream openStream;

    /**
     * Each call appends to the same data.
     */
    public OutputStream createOutputStream() {
        openStream = data;
        return data;
    }

    public byte[] getData() {
        return data.toByteArray();
    }

    @Override
    public void close() throws IOException {
        if ( openStream != null ) {
            openStream.close();
            openStream = null;
        }
    }

    @Override
    public void writeDirect( OutputStream out ) throws IOException {
        byte[] bytes = data.toByteArray();
        setInt( PdfName.LENGTH, bytes.length );
        super.writeDirect( out );
        writeAscii( out, "\nstream\n" );
        out.write( bytes );
        writeAscii( out, "\nendstream" );
    }
}
