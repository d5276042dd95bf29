/*
 * Marker type for image resources; it adds no members to PdfResource.
 */
package com.pelveno.writer.image.bitmap;

import com.pelveno.core.writer.common.PdfResource;

public interface ImageXObject extends PdfResource {
}
