/*
 * Converts an Android Bitmap to 1-bit packed rows, using grey to decide whether each pixel is
 * dark; PrintService reuses grey for its own dot decisions.
 */
package com.ixrorex.cscreen;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapLib {

    /**
     * The picture at one bit a pixel, each row packed from the most significant bit; a dark pixel
     * sets its bit.
     */
    public static byte[] getBitmapData(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes: a width of 10 gives 2 bytes a row, and the last 6 bits
        // stay 0.
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[rowBytes * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (grey(row[x]) < 128) {
                    // Pixel x = 9 lands in byte 1 of its row with mask 0x80 >> 1 = 0x40.
                    data[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return data;
    }

    /**
     * The pixel's grey level, 0 black to 255 white; a transparent pixel counts as white.
     */
    public static int grey(int color) {
        if (Color.alpha(color) < 128) {
            return 255;
        }
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }
}
