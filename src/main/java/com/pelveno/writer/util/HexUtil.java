package com.pelveno.writer.util;

public final class HexUtil {

    /**
    * @return Two byte hexadecimal representation with uppercase letters
    */
    public static String toHex( byte eightBitInt ) {
        // This is necessary for correct unsigned transformation
        int posInt = eightBitInt & 0xFF;
        // Transform to hex and cut off leading "1"
        return Integer.toHexString( posInt | 0x100 ).
            substring( 1 ).toUpperCase();
    }

    public static byte[] toHexBytes( byte eightBitInt ) {
        // Always two uppercase ASCII characters, so -1 gives "FF" and 10 gives "0A".
        return toHex( eightBitInt ).getBytes( Charsets.ASCII );
    }
}
