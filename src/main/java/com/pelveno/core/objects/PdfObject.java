package com.pelveno.core.objects;

import com.pelveno.writer.util.Charsets;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of every PDF object. An object that a document has registered carries its object number
 * and is written as a reference wherever it is used; any other object is written in place.
 */
public abstract class PdfObject {

    private int objectNumber;

    public int getObjectNumber() {
        return objectNumber;
    }

    public void setObjectNumber( int objectNumber ) {
        this.objectNumber = objectNumber;
    }

    /**
     * Writes the object itself, as it stands between "obj" and "endobj" or in place.
     */
    public abstract void writeDirect( OutputStream out ) throws IOException;

    /**
     * Writes a reference for a registered object, the object itself otherwise.
     */
    public void writeTo( OutputStream out ) throws IOException {
        if ( objectNumber > 0 ) {
            writeAscii( out, objectNumber + " 0 R" );
        }
        else {
            writeDirect( out );
        }
    }

    protected static void writeAscii( OutputStream out, String text ) throws IOException {
        out.write( text.getBytes( Charsets.ASCII ) );
    }
}
