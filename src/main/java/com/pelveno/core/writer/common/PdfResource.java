package com.pelveno.core.writer.common;

import com.pelveno.core.objects.PdfObject;

/**
 * Anything that stands in a PDF file as one object: images, colour spaces, graphics states.
 */
public interface PdfResource {
    PdfObject getPdfObject();
}
