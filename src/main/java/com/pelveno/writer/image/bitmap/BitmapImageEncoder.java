package com.pelveno.writer.image.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.pelveno.core.objects.PdfName;
import com.pelveno.core.writer.PdfWriter;
import com.pelveno.writer.image.color.GrayColorSpace;
import com.pelveno.writer.image.color.RgbColorSpace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class BitmapImageEncoder {

    /**
     * Returns a single-channel graphic containing the alpha channel of the given ARGB graphic or null for images without transparency.
     */
    private static Bitmap extractAlphaChannel( Bitmap image ) {
        // Returns null when the bitmap has no alpha, so no soft mask is written.
        return !image.hasAlpha() ? null : image.extractAlpha();
    }

    public static JpegImage encode(PdfWriter writer, Bitmap bitmap, float quality ) {
        // Uses 72 dpi when no resolution is given.
        return encode( writer, bitmap, quality, 72 );
    }

    /**
     *
     * @param writer PDF writer
     * @param bitmap input image
     * @param quality quality of encoded image (0.0 to 1.0)
     * @param dpi image resolution (of the input image)
     * @return JPEG image object
     */
    public static JpegImage encode(PdfWriter writer, Bitmap bitmap, float quality, int dpi  ) {
        return createJpegImage(writer, bitmap, quality, dpi );
    }


    private static JpegImage createJpegImage(PdfWriter writer, Bitmap image, float quality, int dpi) {
        // Same size and config as the source, so the JPEG keeps the source dimensions.
        Bitmap copyBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());

        // Alpha must be extracted before the source bitmap is recycled below.
        Bitmap alpha = extractAlphaChannel( image );
        // transparent areas end up white in the copy
        copyBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(copyBitmap);
        canvas.drawBitmap(image, 0, 0, null);
        // The caller's bitmap is recycled here and must not be used after encode returns.
        image.recycle();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 0.0 to 1.0 maps to 0 to 100, so 0.5 gives 50; the cast truncates.
        copyBitmap.compress( Bitmap.CompressFormat.JPEG, (int)( quality * 100 ), baos );
        byte[] bytes = baos.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream( bytes );


        // Eight bits per RGB component, with the data marked as DCT encoded.
        JpegImage jpegImage = new JpegImage( writer, bais, PdfName.DCT_DECODE, copyBitmap.getWidth(), copyBitmap.getHeight(), 8, RgbColorSpace.RGB );

        if (alpha != null) {
            ByteArrayOutputStream smask = new ByteArrayOutputStream();
            boolean compressed = alpha.compress( Bitmap.CompressFormat.JPEG, (int)( quality * 100 ), smask );
            System.err.println("Compressing alpha image: "+compressed+" "+alpha.getConfig().toString());
            byte[] smaskBytes = smask.toByteArray();
            ByteArrayInputStream smaskIn = new ByteArrayInputStream( smaskBytes );
            JpegImage softMask = new JpegImage( writer, smaskIn, PdfName.DCT_DECODE, alpha.getWidth(), alpha.getHeight(), 8, GrayColorSpace.GRAY);
            // The alpha channel is stored as a grayscale JPEG and attached as the soft mask.
            jpegImage.getStream().setItem( PdfName.SOFT_MASK, softMask );
        }

        return jpegImage;
    }

}
