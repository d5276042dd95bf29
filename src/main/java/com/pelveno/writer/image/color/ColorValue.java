package com.pelveno.writer.image.color;

import com.pelveno.core.objects.PdfName;

import java.util.Arrays;

public final class ColorValue {
    private final float[]             components;
    private final PdfName patternName;
    private final AbstractColorSpace colorSpace;

    /**
     * Creates a new color value in the given color space.
     *
     * @param componentArray
     *            The components that define the color value.
     * @param space
     *            The color space associated with this color.
     */
    public ColorValue( float[] componentArray, AbstractColorSpace space ) {
        // Cloned so that later changes to the caller's array do not alter this color.
        components = componentArray.clone();
        // This constructor always leaves the pattern name null.
        patternName = null;
        colorSpace = space;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "PDColor{" + "components=" + Arrays.toString( components ) + ", patternName=" + patternName + '}';
    }

}
