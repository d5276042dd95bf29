package com.pelveno.writer.graphics;

import com.pelveno.support.document.DocumentContext;
import com.pelveno.support.cache.ResourceCache;
import com.pelveno.core.objects.PdfDictionary;
import com.pelveno.core.objects.PdfName;
import com.pelveno.core.objects.PdfObject;
import com.pelveno.core.writer.common.PdfResource;
import com.pelveno.writer.util.Matrix3x3;

public abstract class AbstractGraphicsObject implements PdfResource {

    /**
     * Scales both axes by 0.001 with no translation, so 1000 units map to 1.
     */
    protected static final Matrix3x3 DEFAULT_MATRIX = new Matrix3x3( 0.001f, 0f, 0f, 0.001f, 0f, 0f );

    private float                strokeWidth = -1f;

    /** Dictionary describing the graphics object */
    protected final PdfDictionary dictionary = new PdfDictionary();
    private final DocumentContext document;

    private GraphicsWrapper      wrapper;
    private final ResourceCache  resourceCache;

    AbstractGraphicsObject() {
        // Every instance is tagged with its type before any subclass code runs.
        dictionary.setItem( PdfName.TYPE, PdfName.GRAPHICS_OBJECT );
        resourceCache = null;
        document = null;
        wrapper = null;
    }

    /**
     * Returns the dictionary describing this graphics object
     *
     * @return Dictionary describing this graphics object
     */
    public PdfDictionary getDictionary() {
        return dictionary;
    }

    /**
     * @return the dictionary of this graphics object
     */
    @Override
    public PdfObject getPdfObject() {
        return this.getDictionary();
    }

    /**
     * This method returns a string to describe an external graphics object.
     *
     * @return description of the AbstractGraphicsObject
     */
    public abstract String getDescription();

    public abstract void refresh();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // Equality means sharing the same dictionary instance, not equal dictionary contents.
        return obj instanceof AbstractGraphicsObject && ( (AbstractGraphicsObject) obj ).getDictionary() == this.getDictionary();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Matches equals: equal objects share one dictionary and so one hash code.
        return this.getDictionary().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Relies on getDescription, which every subclass must implement.
        return this.getClass().getSimpleName() + " " + this.getDescription();
    }
}
