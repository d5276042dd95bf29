package com.pelveno.core.writer;

import com.pelveno.core.objects.PdfDictionary;
import com.pelveno.core.objects.PdfName;
import com.pelveno.core.writer.common.PdfRectangle;

/**
 * One page: its media box, rotation, resources and content stream.
 */
public class PdfPage extends PdfDictionary {

    private final PdfResources resources = new PdfResources();

    public PdfPage( PdfRectangle mediaBox ) {
        setItem( PdfName.TYPE, PdfName.PAGE );
        setItem( PdfName.MEDIA_BOX, mediaBox );
        setItem( PdfName.RESOURCES, resources );
    }

    /**
     * Degrees clockwise, a multiple of 90.
     */
    public void setRotation( int degrees ) {
        setInt( PdfName.ROTATE, degrees );
    }

    public PdfResources getResources() {
        return resources;
    }
}
