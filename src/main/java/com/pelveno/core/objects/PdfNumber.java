package com.pelveno.core.objects;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An integer or real number. Reals are written in plain decimal notation, as PDF has no exponent
 * form.
 */
public final class PdfNumber extends PdfObject {

    private final Number value;

    public PdfNumber( int value ) {
        this.value = value;
    }

    public PdfNumber( float value ) {
        this.value = value;
    }

    public int intValue() {
        return value.intValue();
    }

    @Override
    public void writeDirect( OutputStream out ) throws IOException {
        String text;
        if ( value instanceof Integer ) {
            text = value.toString();
        }
        else {
            text = new BigDecimal( Float.toString( value.floatValue() ) ).setScale( 4, RoundingMode.HALF_UP )
                .stripTrailingZeros().toPlainString();
        }
        writeAscii( out, text );
    }
}
