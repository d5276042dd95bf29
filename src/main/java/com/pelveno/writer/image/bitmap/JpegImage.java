/*
 * Wraps image bytes that are already encoded as an image XObject stream. The constructor copies
 * the input into a new stream from the writer's document and records the filter. It then writes
 * the bit depth, width, height and color space into the stream dictionary. The getters read the
 * same dictionary entries back, so getWidth and getHeight return whatever the last setter stored.
 */
package com.pelveno.writer.image.bitmap;

import com.pelveno.core.objects.PdfName;
import com.pelveno.core.objects.PdfObject;
import com.pelveno.core.objects.PdfStreamObject;
import com.pelveno.core.io.StreamUtils;
import com.pelveno.core.writer.PdfResources;
import com.pelveno.core.writer.PdfWriter;
import com.pelveno.writer.image.StreamImageObject;
import com.pelveno.writer.image.color.AbstractColorSpace;

import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

public final class JpegImage extends StreamImageObject implements ImageXObject {

    private final PdfResources imageResources;

    private AbstractColorSpace colorSpace;

    /**
     * The filter is only recorded, not applied, so src must already hold data encoded for it; the
     * entries are set after super so that getStream() is available.
     */
    public JpegImage( PdfWriter writer, InputStream src, PdfObject filter, int width, int height, int bpc, AbstractColorSpace colorSpace ) {
        super( createStream( writer, src ), PdfName.IMAGE );
        this.getStream().setItem( PdfName.FILTER, filter );
        this.imageResources = null;
        this.colorSpace = null;

        this.setBitsPerComponent( bpc );
        this.setWidth( width );
        this.setHeight( height );
        this.setColorSpace( colorSpace );
    }

    // copies the given data into a new stream of the writer
    @SneakyThrows
    private static PdfStreamObject createStream( PdfWriter writer, InputStream src ) {
        // The output stream is closed in finally even when copy throws, and @SneakyThrows lets any
        // IOException escape without a checked declaration.
        PdfStreamObject pdStream = writer.getDocument().createStream();
        OutputStream outputStream = null;
        try {
            outputStream = pdStream.createOutputStream();
            StreamUtils.copy( src, outputStream );
        }
        finally {
            if ( outputStream != null ) {
                outputStream.close();
            }
        }
        return pdStream;
    }

    public void setBitsPerComponent( int bpc ) {
        this.getStream().setInt( PdfName.BITS_PER_COMPONENT, bpc );
    }

    public void setColorSpace( AbstractColorSpace cs ) {
        // A null color space is still passed to setItem as a null item rather than skipping the
        // call.
        this.getStream().setItem( PdfName.COLOR_SPACE, cs != null ? cs.getPdfObject() : null );
    }

    public void setHeight( int h ) {
        this.getStream().setInt( PdfName.HEIGHT, h );
    }

    public int getHeight() {
        return this.getStream().getInt( PdfName.HEIGHT );
    }

    public void setWidth( int w ) {
        this.getStream().setInt( PdfName.WIDTH, w );
    }

    public int getWidth() {
        return this.getStream().getInt( PdfName.WIDTH );
    }
}
