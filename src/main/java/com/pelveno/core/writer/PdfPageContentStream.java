package com.pelveno.core.writer;

import com.pelveno.core.objects.PdfName;
import com.pelveno.core.objects.PdfNumber;
import com.pelveno.core.objects.PdfStreamObject;
import com.pelveno.writer.image.bitmap.ImageXObject;
import com.pelveno.writer.util.Charsets;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The content stream of one page, made by the page's writer and set as the page's Contents.
 */
public class PdfPageContentStream implements Closeable {

    private final PdfPage page;
    private final PdfStreamObject stream;
    private final OutputStream output;

    public PdfPageContentStream( PdfWriter writer, PdfPage page ) {
        this.page = page;
        this.stream = writer.getDocument().createStream();
        this.output = stream.createOutputStream();
        page.setItem( PdfName.CONTENTS, stream );
    }

    /**
     * Draws the image into the rectangle at x, y (lower left, in points) of the given size.
     */
    public void drawImage( ImageXObject image, float x, float y, float width, float height ) throws IOException {
        PdfName name = page.getResources().addXObject( image );
        output.write( "q ".getBytes( Charsets.ASCII ) );
        for ( float value : new float[] { width, 0, 0, height, x, y } ) {
            new PdfNumber( value ).writeDirect( output );
            output.write( ' ' );
        }
        output.write( "cm ".getBytes( Charsets.ASCII ) );
        name.writeDirect( output );
        output.write( " Do Q\n".getBytes( Charsets.ASCII ) );
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
