package com.pelveno.core.writer;

import com.pelveno.core.objects.PdfDictionary;
import com.pelveno.core.objects.PdfName;
import com.pelveno.core.writer.common.PdfResource;

/**
 * A page's resource dictionary. XObjects are named Im1, Im2, ... in the order they are added.
 */
public class PdfResources extends PdfDictionary {

    private final PdfDictionary xObjects = new PdfDictionary();
    private int count;

    public PdfName addXObject( PdfResource xObject ) {
        if ( count == 0 ) {
            setItem( PdfName.XOBJECT, xObjects );
        }
        count++;
        PdfName name = PdfName.getPdfName( "Im" + count );
        xObjects.setItem( name, xObject );
        return name;
    }
}
