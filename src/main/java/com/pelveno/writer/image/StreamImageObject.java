package com.pelveno.writer.image;

import com.pelveno.core.objects.PdfName;
import com.pelveno.core.objects.PdfObject;
import com.pelveno.core.objects.PdfStreamObject;
import com.pelveno.core.writer.common.PdfResource;
import com.pelveno.core.writer.common.PdfStreamHolder;

/**
 * This is the base class for image objects backed by a stream.
 */
public class StreamImageObject implements PdfResource {
    private final PdfStreamHolder streamHolder;

    /**
     * Creates an image object on the given stream and sets its type and subtype.
     *
     * @param stream
     *            <code>Stream</code> holding the image data.
     * @param subtype
     *            subtype of the object
     */
  protected StreamImageObject( PdfStreamObject stream, PdfName subtype ) {
    streamHolder = new PdfStreamHolder( stream );
        // Marks the stream as an XObject with the given subtype; JpegImage passes Image.
        stream.setName( PdfName.TYPE, PdfName.XOBJECT.getName() );
        stream.setName( PdfName.SUBTYPE, subtype.getName() );
    }

    /**
     * This will get the stream associated with this object.
     *
     * @return the stream
     */
    public final PdfStreamObject getStream() {
        return this.streamHolder.getStream();
    }

    @Override
    public final PdfObject getPdfObject() {
        // Returns the holder's base object, which is what gets written as the resource.
        return this.streamHolder.getBaseObject();
    }
}
