package com.pelveno.core.writer;

import com.pelveno.core.objects.PdfArray;
import com.pelveno.core.objects.PdfDictionary;
import com.pelveno.core.objects.PdfName;
import com.pelveno.core.objects.PdfObject;
import com.pelveno.core.objects.PdfStreamObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects of one PDF file. Registered objects are numbered from 1 in the order they were
 * registered; the catalog is 1 and the page tree 2.
 */
public final class PdfDocument {

    private final List<PdfObject> objects = new ArrayList<PdfObject>();
    private final PdfDictionary catalog = new PdfDictionary();
    private final PdfDictionary pages = new PdfDictionary();
    private final PdfArray kids = new PdfArray();

    PdfDocument() {
        catalog.setItem( PdfName.TYPE, PdfName.CATALOG );
        catalog.setItem( PdfName.PAGES, pages );
        pages.setItem( PdfName.TYPE, PdfName.PAGES );
        pages.setItem( PdfName.KIDS, kids );
        register( catalog );
        register( pages );
    }

    /**
     * Makes the object indirect: it is written once, and referenced wherever it is used.
     */
    public <T extends PdfObject> T register( T object ) {
        if ( object.getObjectNumber() == 0 ) {
            objects.add( object );
            object.setObjectNumber( objects.size() );
        }
        return object;
    }

    /**
     * Streams are always indirect objects.
     */
    public PdfStreamObject createStream() {
        return register( new PdfStreamObject() );
    }

    void addPage( PdfPage page ) {
        register( page );
        page.setItem( PdfName.PARENT, pages );
        kids.add( page );
        pages.setInt( PdfName.COUNT, kids.size() );
    }

    PdfDictionary getCatalog() {
        return catalog;
    }

    List<PdfObject> getObjects() {
        return objects;
    }
}
