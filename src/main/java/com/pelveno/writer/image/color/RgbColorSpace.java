/*
 * Single shared DeviceRGB color space; the private constructor keeps RGB as the only instance, and
 * its name comes from DEVICE_RGB.
 */
package com.pelveno.writer.image.color;

import com.pelveno.core.objects.PdfName;

public final class RgbColorSpace extends AbstractNamedColorSpace {
    public static final RgbColorSpace RGB   = new RgbColorSpace();

    /**
     * Initial color value: black
     */
    private final ColorValue color = new ColorValue( new float[] { 0, 0, 0 }, this );

    private RgbColorSpace() {
        // private
    }

    @Override
    public String getName() {
        return PdfName.DEVICE_RGB.getName();
    }
}
