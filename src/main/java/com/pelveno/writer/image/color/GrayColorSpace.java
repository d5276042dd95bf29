/*
 * Single shared DeviceGray color space; the private constructor keeps GRAY as the only instance,
 * and its name comes from DEVICE_GRAY.
 */
package com.pelveno.writer.image.color;

import com.pelveno.core.objects.PdfName;

public final class GrayColorSpace extends AbstractNamedColorSpace {
    public static final GrayColorSpace GRAY  = new GrayColorSpace();

    /**
     * Initial color value: black
     */
    private final ColorValue color = new ColorValue( new float[] { 0 }, this );

    private GrayColorSpace() {
        // private
    }

    @Override
    public String getName() {
        return PdfName.DEVICE_GRAY.getName();
    }
}
