/*
 * Color spaces that are identified only by name: the PDF object is a name built from getName, not
 * the inherited array.
 */
package com.pelveno.writer.image.color;

import com.pelveno.core.objects.PdfName;
import com.pelveno.core.objects.PdfObject;

public abstract class AbstractNamedColorSpace extends AbstractColorSpace {

    @Override
    public PdfObject getPdfObject() {
        return PdfName.getPdfName( this.getName() );
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
