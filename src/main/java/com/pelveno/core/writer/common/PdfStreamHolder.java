package com.pelveno.core.writer.common;

import com.pelveno.core.objects.PdfObject;
import com.pelveno.core.objects.PdfStreamObject;

/**
 * Holds one stream on behalf of a higher-level object.
 */
public final class PdfStreamHolder {

    private final PdfStreamObject stream;

    public PdfStreamHolder( PdfStreamObject stream ) {
        this.stream = stream;
    }

    public PdfStreamObject getStream() {
        return stream;
    }

    /**
     * The object that is written for the holder: the stream itself.
     */
    public PdfObject getBaseObject() {
        return stream;
    }
}
