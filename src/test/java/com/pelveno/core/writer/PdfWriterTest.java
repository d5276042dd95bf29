/*
 * Builds a two-page PDF in memory, each page holding one JPEG of a solid bitmap. It then reads the
 * bytes back through PdfReadBack to check numbering, references, lengths and page content.
 */
package com.pelveno.core.writer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelveno.core.writer.common.PdfRectangle;
import com.pelveno.writer.image.bitmap.BitmapImageEncoder;
import com.pelveno.writer.image.bitmap.JpegImage;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The PDF writer's output, read back: object numbering and cross-references, stream lengths, the
 * image dictionary, the page tree and the drawing operators.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfWriterTest {

    /**
     * Returns a bitmap with every pixel set to the one colour.
     */
    private static Bitmap bitmap(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void pagesImagesAndStreamsReadBackThroughTheCrossReferences() throws Exception {
        PdfWriter writer = new PdfWriter();
        // Width and height in pixels of each page's bitmap; multiplied by 0.36 they give the media
        // box, e.g. 120 x 80 gives 43.2 x 28.8.
        int[][] sizes = { { 120, 80 }, { 60, 90 } };
        for (int i = 0; i < 2; i++) {
            PdfPage page = new PdfPage(new PdfRectangle(sizes[i][0] * 0.36f, sizes[i][1] * 0.36f));
            // addPage registers the page before the content stream is created, so each page is
            // numbered ahead of its stream.
            writer.addPage(page);
            // The rotation is set after the page is added yet is still written, because
            // dictionaries are serialized only by toBytes.
            page.setRotation(90 * i);
            PdfPageContentStream content = new PdfPageContentStream(writer, page);
            Bitmap b = bitmap(sizes[i][0], sizes[i][1], Color.rgb(200, 30, 30));
            // opaque, as a decoded scan is
            b.setHasAlpha(false);
            JpegImage image = BitmapImageEncoder.encode(writer, b, 1.0f);
            content.drawImage(image, 0f, 0f, image.getWidth() * 0.36f, image.getHeight() * 0.36f);
            content.close();
        }
        PdfReadBack pdf = new PdfReadBack(writer.toBytes());
        // catalog, page tree, then a page, its content stream and its image for each page
        assertEquals(9, pdf.size());
        List<Integer> pages = pdf.pages();
        assertEquals(2, pages.size());
        for (int i = 0; i < 2; i++) {
            String page = pdf.dictionary(pages.get(i));
            assertEquals("/Page", PdfReadBack.entry(page, "Type"));
            // PdfDocument's constructor registers the page tree second, so it is object 2.
            assertEquals(2, PdfReadBack.ref(PdfReadBack.entry(page, "Parent")));
            // PdfNumber rounds to four decimals and drops trailing zeros, so a float product near
            // 43.2 prints as 43.2.
            assertEquals("[0 0 " + (i == 0 ? "43.2 28.8" : "21.6 32.4") + "]", PdfReadBack.entry(page, "MediaBox"));
            assertEquals(String.valueOf(90 * i), PdfReadBack.entry(page, "Rotate"));
            String ops = new String(pdf.streamData(PdfReadBack.ref(PdfReadBack.entry(page, "Contents"))), StandardCharsets.US_ASCII);
            // Drawing at 0, 0 writes the zeros as "0". Each page has its own PdfResources, so its
            // first image is named Im1 again.
            assertEquals("q " + (i == 0 ? "43.2 0 0 28.8" : "21.6 0 0 32.4") + " 0 0 cm /Im1 Do Q\n", ops);

            int image = pdf.image(pages.get(i));
            String dict = pdf.dictionary(image);
            assertEquals("/XObject", PdfReadBack.entry(dict, "Type"));
            assertEquals("/Image", PdfReadBack.entry(dict, "Subtype"));
            assertEquals("/DCTDecode", PdfReadBack.entry(dict, "Filter"));
            assertEquals("/DeviceRGB", PdfReadBack.entry(dict, "ColorSpace"));
            assertEquals("8", PdfReadBack.entry(dict, "BitsPerComponent"));
            assertEquals(String.valueOf(sizes[i][0]), PdfReadBack.entry(dict, "Width"));
            assertEquals(String.valueOf(sizes[i][1]), PdfReadBack.entry(dict, "Height"));
            // The bitmap was marked as having no alpha, so no soft mask is expected.
            assertNull(PdfReadBack.entry(dict, "SMask"));
            byte[] jpeg = pdf.streamData(image);
            // FF D8 is the start-of-image marker that opens every JPEG stream.
            assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, new byte[] { jpeg[0], jpeg[1] });
        }
    }
}
