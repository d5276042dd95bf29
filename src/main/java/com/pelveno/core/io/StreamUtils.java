package com.pelveno.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Copies everything left in src to dst; neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copy( InputStream src, OutputStream dst ) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while ( ( n = src.read( buffer ) ) != -1 ) {
            dst.write( buffer, 0, n );
            total += n;
        }
        return total;
    }
}
