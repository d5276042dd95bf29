package com.pelveno.core.writer.common;

import com.pelveno.core.objects.PdfArray;
import com.pelveno.core.objects.PdfNumber;

/**
 * A rectangle in points with its lower left corner at the origin, written as [0 0 width height].
 */
public final class PdfRectangle extends PdfArray {

    public PdfRectangle( float width, float height ) {
        add( new PdfNumber( 0 ) );
        add( new PdfNumber( 0 ) );
        add( new PdfNumber( width ) );
        add( new PdfNumber( height ) );
    }
}
