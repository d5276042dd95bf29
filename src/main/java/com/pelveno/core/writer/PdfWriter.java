/*
 * Turns the objects of one PdfDocument into PDF bytes. Pages enter the document through addPage.
 * toBytes then writes every registered object, records each one's byte offset, and builds the
 * cross-reference table and trailer from those offsets, and save writes that same output to a
 * file.
 */
package com.pelveno.core.writer;

import com.pelveno.core.objects.PdfDictionary;
import com.pelveno.core.objects.PdfName;
import com.pelveno.core.objects.PdfObject;
import com.pelveno.writer.util.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Collects pages and writes them as one PDF 1.4 file with a cross-reference table.
 */
public class PdfWriter implements Closeable {

    private PdfDocument document = new PdfDocument();

    public PdfDocument getDocument() {
        return document;
    }

    public void addPage( PdfPage page ) {
        document.addPage( page );
    }

    public void save( File file ) throws IOException {
        // The whole file is built in memory before the file is touched, and finally closes the
        // stream even when the write throws.
        OutputStream out = new FileOutputStream( file );
        try {
            out.write( toBytes() );
        }
        finally {
            out.close();
        }
    }

    /**
     * Header, every registered object in number order, the cross-reference table (one 20-byte line
     * an object, preceded by the free entry 0) and the trailer.
     */
    byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ISO-8859-1 turns each of the four characters on the second line into one byte above 127.
        write( out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n" );
        List<PdfObject> objects = document.getObjects();
        long[] offsets = new long[objects.size()];
        for ( int i = 0; i < objects.size(); i++ ) {
            // The offset is taken before the "obj" line, so the table points at the first byte of
            // "n 0 obj".
            offsets[i] = out.size();
            write( out, ( i + 1 ) + " 0 obj\n" );
            objects.get( i ).writeDirect( out );
            write( out, "\nendobj\n" );
        }
        long xref = out.size();
        // Each table line is 10 + 1 + 5 + 1 + 1 + 2 = 20 bytes, the fixed width PDF entries have;
        // e.g. three objects give "0 4" and four lines.
        write( out, "xref\n0 " + ( objects.size() + 1 ) + "\n0000000000 65535 f\r\n" );
        for ( long offset : offsets ) {
            write( out, String.format( "%010d 00000 n\r\n", offset ) );
        }
        PdfDictionary trailer = new PdfDictionary();
        trailer.setInt( PdfName.SIZE, objects.size() + 1 );
        trailer.setItem( PdfName.ROOT, document.getCatalog() );
        write( out, "trailer\n" );
        trailer.writeDirect( out );
        write( out, "\nstartxref\n" + xref + "\n%%EOF\n" );
        return out.toByteArray();
    }

    private static void write( OutputStream out, String text ) throws IOException {
        out.write( text.getBytes( Charsets.ISO_8859_1 ) );
    }

    /**
     * Drops the document; the writer takes no more pages afterwards.
     */
    @Override
    public void close() {
        document = null;
    }
}
