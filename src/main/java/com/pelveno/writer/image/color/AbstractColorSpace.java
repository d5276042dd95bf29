package com.pelveno.writer.image.color;

import com.pelveno.core.objects.PdfArray;
import com.pelveno.core.objects.PdfObject;
import com.pelveno.core.writer.common.PdfResource;

public abstract class AbstractColorSpace implements PdfResource {

    protected PdfArray colorObject;

    /**
     * Returns the name of this colour space.
     *
     * @return the colour space's name
     */
    public abstract String getName();

    @Override
    public PdfObject getPdfObject() {
        // Returns null until a subclass sets colorObject.
        return colorObject;
    }
}
