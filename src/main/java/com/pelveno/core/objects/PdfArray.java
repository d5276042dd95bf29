/*
 * An ordered list of PDF objects, written between brackets with one space between items, each item
 * as a reference if registered and in place otherwise; e.g. [0 0 43.2 28.8].
 */
package com.pelveno.core.objects;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfArray extends PdfObject {

    private final List<PdfObject> items = new ArrayList<PdfObject>();

    public void add( PdfObject item ) {
        items.add( item );
    }

    public int size() {
        return items.size();
    }

    @Override
    public void writeDirect( OutputStream out ) throws IOException {
        out.write( '[' );
        for ( int i = 0; i < items.size(); i++ ) {
            if ( i > 0 ) {
                out.write( ' ' );
            }
            items.get( i ).writeTo( out );
        }
        out.write( ']' );
    }
}
