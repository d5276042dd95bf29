package com.pelveno.writer.graphics;

import com.pelveno.core.objects.PdfDictionary;
import com.pelveno.core.objects.PdfObject;
import com.pelveno.core.writer.common.PdfResource;

/**
 * Exposes a dictionary as a PDF resource; getPdfObject returns that same dictionary.
 */
public final class GraphicsWrapper implements PdfResource {

    private PdfDictionary dictionary;

    /**
     * @param dictionary the dictionary to expose
     */
    public GraphicsWrapper( PdfDictionary dictionary ) {
        this.dictionary = dictionary;
    }

    /**
     * @return the wrapped dictionary
     */
    public PdfDictionary getDictionary() {
        return dictionary;
    }

    /**
     * @return the wrapped dictionary
     */
    @Override
    public PdfObject getPdfObject() {
        return this.getDictionary();
    }
}
