/*
 * Holds Charset constants, each looked up once by name, for the ASCII, UTF-8 and Latin-1 text the
 * PDF code writes.
 */
package com.pelveno.writer.util;

import java.nio.charset.Charset;

public final class Charsets {

    public static final Charset ASCII = Charset.forName( "US-ASCII" );
    public static final Charset UTF_8 = Charset.forName( "UTF-8" );
    public static final Charset ISO_8859_1 = Charset.forName( "ISO-8859-1" );

    private Charsets() {
    }
}
