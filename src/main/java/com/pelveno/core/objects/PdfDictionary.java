/*
 * A map from names to PDF objects that writes itself as <<...>>. Keys are written in place and
 * values through writeTo, so registered values come out as "n 0 R" references.
 */
package com.pelveno.core.objects;

import com.pelveno.core.writer.common.PdfResource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entries are written in the order they were first set. Setting null removes the entry.
 */
public class PdfDictionary extends PdfObject {

    /**
     * A LinkedHashMap keeps first-insertion order. Setting an existing key again replaces its
     * value in the old position, while removing the key and setting it later moves it to the end.
     */
    private final Map<PdfName, PdfObject> items = new LinkedHashMap<PdfName, PdfObject>();

    public void setItem( PdfName key, PdfObject value ) {
        if ( value == null ) {
            items.remove( key );
        }
        else {
            items.put( key, value );
        }
    }

    public void setItem( PdfName key, PdfResource value ) {
        setItem( key, value != null ? value.getPdfObject() : null );
    }

    public void setName( PdfName key, String name ) {
        setItem( key, PdfName.getPdfName( name ) );
    }

    public void setInt( PdfName key, int value ) {
        setItem( key, new PdfNumber( value ) );
    }

    /**
     * Returns -1 when the entry is missing or not a number.
     */
    public int getInt( PdfName key ) {
        PdfObject value = items.get( key );
        // A real number is cut toward zero here, so 2.9 gives 2, and a stored -1 cannot be told
        // from a missing entry.
        return value instanceof PdfNumber ? ( (PdfNumber) value ).intValue() : -1;
    }

    @Override
    public void writeDirect( OutputStream out ) throws IOException {
        writeAscii( out, "<<" );
        boolean first = true;
        for ( Map.Entry<PdfName, PdfObject> item : items.entrySet() ) {
            if ( !first ) {
                out.write( ' ' );
            }
            first = false;
            item.getKey().writeDirect( out );
            out.write( ' ' );
            item.getValue().writeTo( out );
        }
        writeAscii( out, ">>" );
    }
}
