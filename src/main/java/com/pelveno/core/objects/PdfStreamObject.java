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

    /**
     * Each call appends to the same data.
     */
    public OutputStream createOutputStream() {
        return data;
    }

    /**
     * Ends writing; the data stays as written.
     */
    @Override
    public void close() throws IOException {
        data.close();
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
