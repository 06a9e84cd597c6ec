/*
 * Builds barcode bitmaps with ZXing. Every public method goes through encodeAsBitmap, which
 * encodes the contents as UTF-8 into a BitMatrix and paints each module black or white.
 * creatBarcode3 then optionally copies that code onto a taller white canvas, with the contents
 * drawn in bands above or below it. A failed encode returns null through every method.
 */
package com.ixrorex.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

/**
 * Barcode and QR-code bitmaps, black on white.
 */
public class BarcodeCreater {
    private static final String TAG = BarcodeCreater.class.getSimpleName();
    private static final float TEXT_SIZE = 24;

    /** the barcode formats, by the numbers that callers give */
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.CODE_39, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128};

    /**
     * A 1-D barcode, with its contents written under it when isDisplay.
     */
    public static Bitmap creatBarcode2(Context context, String contents, int width, int height,
                                       boolean isDisplay, int codeType) {
        // isDisplay true maps to position 2, text below; false maps to 0, no text.
        return creatBarcode3(context, contents, width, height, isDisplay ? 2 : 0, codeType);
    }

    /**
     * A 1-D barcode, with its contents placed by textPosition: 0 none, 1 above, 2 below, 3 both.
     */
    public static Bitmap creatBarcode3(Context context, String contents, int width, int height,
                                       int textPosition, int symbology) {
        // The symbology number indexes FORMATS, so a value outside 0 to 8 throws
        // ArrayIndexOutOfBoundsException before any encoding.
        Bitmap code = encodeAsBitmap(contents, FORMATS[symbology], width, height);
        // A null code, or a position outside 1 to 3, returns the bare code with no text band.
        if (code == null || textPosition < 1 || textPosition > 3) {
            return code;
        }
        Paint paint = new Paint();
        paint.setTextSize(TEXT_SIZE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Each text band is one font line high, rounded up: if getFontSpacing gave 27.9, a
        // 100-high code with text on both sides becomes 28 + 100 + 28 = 156 high.
        int line = (int) Math.ceil(paint.getFontSpacing());
        // Positions 1 and 3 put text above; positions 2 and 3 put it below.
        boolean above = textPosition != 2;
        boolean below = textPosition != 1;
        int top = above ? line : 0;
        Bitmap bitmap = Bitmap.createBitmap(code.getWidth(), top + code.getHeight() + (below ? line : 0),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(code, 0, top, null);
        float x = code.getWidth() / 2f;
        if (above) {
            // The baseline sits one descent above the band's bottom, so descenders stay inside the
            // band.
            canvas.drawText(contents, x, line - paint.descent(), paint);
        }
        if (below) {
            canvas.drawText(contents, x, bitmap.getHeight() - paint.descent(), paint);
        }
        return bitmap;
    }

    /**
     * A QR code of the contents.
     */
    public static Bitmap encode2dAsBitmap(String contents, int width, int height) {
        return encodeAsBitmap(contents, BarcodeFormat.QR_CODE, width, height);
    }

    private static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) {
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(contents, format, width, height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            Log.e(TAG, format + ": " + e.getMessage());
            return null;
        }
        // The bitmap takes the matrix's own size, which can differ from the width and height asked
        // for.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
