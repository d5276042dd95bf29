/*
 * Represents a PDF name, with shared constants for the names the writer uses and a factory for any
 * other. Two names are equal when their strings are equal, so a constant and getPdfName("Type")
 * address the same dictionary entry. writeDirect turns the string into UTF-8 bytes and escapes the
 * bytes a name may not hold bare.
 */
package com.pelveno.core.objects;

import com.pelveno.writer.util.Charsets;
import com.pelveno.writer.util.HexUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF name such as /Type. Bytes outside the regular printable range are written as #xx.
 */
public final class PdfName extends PdfObject {

    /**
     * Dictionary lookups go through equals and hashCode, not identity, so these constants need not
     * be the only instances of their names.
     */
    public static final PdfName TYPE               = new PdfName( "Type" );
    public static final PdfName SUBTYPE            = new PdfName( "Subtype" );
    public static final PdfName GRAPHICS_OBJECT    = new PdfName( "ExtGState" );
    public static final PdfName XOBJECT            = new PdfName( "XObject" );
    public static final PdfName IMAGE              = new PdfName( "Image" );
    public static final PdfName FILTER             = new PdfName( "Filter" );
    public static final PdfName DCT_DECODE         = new PdfName( "DCTDecode" );
    public static final PdfName BITS_PER_COMPONENT = new PdfName( "BitsPerComponent" );
    public static final PdfName COLOR_SPACE        = new PdfName( "ColorSpace" );
    public static final PdfName DEVICE_GRAY        = new PdfName( "DeviceGray" );
    public static final PdfName DEVICE_RGB         = new PdfName( "DeviceRGB" );
    public static final PdfName WIDTH              = new PdfName( "Width" );
    public static final PdfName HEIGHT             = new PdfName( "Height" );
    public static final PdfName SOFT_MASK          = new PdfName( "SMask" );
    public static final PdfName LENGTH             = new PdfName( "Length" );
    public static final PdfName CATALOG            = new PdfName( "Catalog" );
    public static final PdfName PAGES              = new PdfName( "Pages" );
    public static final PdfName PAGE               = new PdfName( "Page" );
    public static final PdfName KIDS               = new PdfName( "Kids" );
    public static final PdfName COUNT              = new PdfName( "Count" );
    public static final PdfName PARENT             = new PdfName( "Parent" );
    public static final PdfName MEDIA_BOX          = new PdfName( "MediaBox" );
    public static final PdfName ROTATE             = new PdfName( "Rotate" );
    public static final PdfName RESOURCES          = new PdfName( "Resources" );
    public static final PdfName CONTENTS           = new PdfName( "Contents" );
    public static final PdfName ROOT               = new PdfName( "Root" );
    public static final PdfName SIZE               = new PdfName( "Size" );

    private final String name;

    private PdfName( String name ) {
        this.name = name;
    }

    /**
     * Each call builds a new object, and equality by string makes repeated names interchangeable
     * as keys.
     */
    public static PdfName getPdfName( String name ) {
        return new PdfName( name );
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof PdfName && ( (PdfName) obj ).name.equals( name );
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public void writeDirect( OutputStream out ) throws IOException {
        out.write( '/' );
        // Java bytes are signed, so every byte of a multi-byte UTF-8 character is negative and is
        // caught by the b < 0x21 test; in a name such as "Größe" the non-ASCII bytes are escaped
        // while the ASCII letters stay as they are.
        for ( byte b : name.getBytes( Charsets.UTF_8 ) ) {
            // A space (0x20) is below 0x21 and a slash is in the delimiter list, so both are
            // escaped, and # itself is escaped so that a reader does not take it for the start of
            // an escape.
            if ( b < 0x21 || b > 0x7e || "#/()<>[]{}%".indexOf( b ) >= 0 ) {
                out.write( '#' );
                out.write( HexUtil.toHexBytes( b ) );
            }
            else {
                out.write( b );
            }
        }
    }
}
