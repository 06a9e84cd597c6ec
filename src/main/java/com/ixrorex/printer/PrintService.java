/*
 * Encodes text and pictures into ESC/POS byte arrays for the printer managers. Every picture first
 * passes through fitPaper, which depends on the shared imageWidth. From there, getImage builds
 * 24-dot column bands, while raster packs the bitmap through BitmapLib into one GS v 0 block, with
 * getImageGray dithering before packing. Text goes through the charset named in print_Language, or
 * through UTF-16LE. The static fields are shared by every instance and by the managers, so
 * changing imageWidth or print_Language affects all later calls.
 */
package com.ixrorex.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixrorex.cscreen.BitmapLib;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Turns text and pictures into printer bytes; its static fields hold the printer's state that the
 * managers share.
 */
public class PrintService {
    /** bytes in one dot line: 48 for 58 mm paper, 72 for 80 mm */
    public static int imageWidth = 48;
    /** set by the XOFF byte (0x13) and cleared by XON (0x11) that the listeners see; long writes wait on it */
    public static volatile boolean isFull = false;
    /** true while getBufferState waits for a status byte */
    public static volatile boolean getState = false;
    /** the status byte that getBufferState waits for */
    public static volatile byte printState = 0;
    /** the charset that text is printed in */
    public static String print_Language = "GBK";

    public byte[] getText(String text) {
        // Charset.forName throws for a charset name the runtime does not know.
        return text.getBytes(Charset.forName(print_Language));
    }

    public byte[] getTextUnicode(String text) {
        return text.getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * Builds one line from the columns; a column whose text is longer than
     * twice its width is printed on its own line followed by blank padding.
     */
    public String getColumnsText(String[] colsTextArr, int[] colsWidthArr,
                                 int[] colsAlign) {

        int arrayLength = colsTextArr.length;
        int sub_length = 0;
        int space = 0;
        String printText = "";

        for (int i = 0; i < arrayLength; i++) {
            // Widths are counted in bytes of the default charset, not in characters or in
            // print_Language bytes.
            sub_length = colsTextArr[i].getBytes().length;

            // With width 4, a 9-byte text goes on its own line, followed by 8 spaces.
            if (sub_length > 2 * colsWidthArr[i]) {
                printText += colsTextArr[i] + "\n";
                for (int j = 0; j < 2 * colsWidthArr[i]; j++) {
                    printText += " ";
                }
            } else {
                // With width 6, the 3-byte text abc gets 3 trailing spaces when left aligned, 1
                // leading space when centred, and 3 leading spaces when right aligned.
                space = colsWidthArr[i] - sub_length;

                if (colsAlign[i] == 0) {
                    printText += colsTextArr[i];
                    for (int k = 0; k < space; k++) {
                        printText += " ";
                    }
                } else if (colsAlign[i] == 1) {
                    int space1 = space / 2;
                    for (int m = 0; m < space1; m++) {
                        printText += " ";

                    }
                    printText += colsTextArr[i];

                } else if (colsAlign[i] == 2) {
                    for (int m = 0; m < space; m++) {
                        printText += " ";
                    }
                    printText += colsTextArr[i];
                }
            }
        }
        return printText;
    }

    /**
     * The picture as ESC * rows of 24 dots, at line spacing 24 so that the rows join; a dark pixel
     * prints a dot.
     */
    public byte[] getImage(Bitmap bitmap) {
        Bitmap image = fitPaper(bitmap);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        // The length is 3 bytes of ESC 3, then per 24-dot band a 5-byte ESC * header, 3 bytes per
        // column and a line feed, then 2 bytes of ESC 2. A picture 384 wide and 50 high gives 3
        // bands and 3 + 3 * 1158 + 2 = 3479 bytes.
        byte[] data = new byte[3 + (height + 23) / 24 * (6 + width * 3) + 2];
        int i = 0;
        data[i++] = 0x1B;
        data[i++] = 0x33;
        data[i++] = 24;
        for (int top = 0; top < height; top += 24) {
            data[i++] = 0x1B;
            data[i++] = 0x2A;
            // Mode 33 is the 24-dot double-density column format; the next two bytes give the dot
            // count, low byte first.
            data[i++] = 33;
            data[i++] = (byte) width;
            data[i++] = (byte) (width >> 8);
            for (int x = 0; x < width; x++, i += 3) {
                // Each column takes 3 bytes, with the top dot in the top bit of the first byte; a
                // final band shorter than 24 dots leaves its lower bits 0.
                for (int dot = 0; dot < 24 && top + dot < height; dot++) {
                    if (BitmapLib.grey(pixels[(top + dot) * width + x]) < 128) {
                        data[i + dot / 8] |= 0x80 >> (dot % 8);
                    }
                }
            }
            data[i++] = 0x0A;
        }
        data[i++] = 0x1B;
        // ESC 2 restores the default line spacing after the bands.
        data[i] = 0x32;
        return data;
    }

    /**
     * The picture as one GS v 0 raster block; a dark pixel prints a dot.
     */
    public byte[] getImageRaster(Bitmap bitmap) {
        return raster(fitPaper(bitmap));
    }

    /**
     * The picture's grey levels dithered (Floyd-Steinberg) to dots, as one GS v 0 raster block.
     */
    public byte[] getImageGray(Bitmap bitmap) {
        Bitmap image = fitPaper(bitmap);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] grey = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            grey[i] = BitmapLib.grey(pixels[i]);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // Floyd-Steinberg error diffusion spreads the error 7/16 right, 3/16 down-left,
                // 5/16 down and 1/16 down-right. A grey of 100 prints black and adds 43 to its
                // right neighbour. The sums can go outside 0 to 255; the 128 threshold still
                // decides each dot.
                int dot = grey[i] < 128 ? 0 : 255;
                int error = grey[i] - dot;
                pixels[i] = dot == 0 ? Color.BLACK : Color.WHITE;
                if (x + 1 < width) {
                    grey[i + 1] += error * 7 / 16;
                }
                if (y + 1 < height) {
                    if (x > 0) {
                        grey[i + width - 1] += error * 3 / 16;
                    }
                    grey[i + width] += error * 5 / 16;
                    if (x + 1 < width) {
                        grey[i + width + 1] += error / 16;
                    }
                }
            }
        }
        return raster(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * The picture scaled to width x height on a white strip as wide as the paper, placed left,
     * centre or right (align 0, 1, 2).
     */
    public static Bitmap adjustPicturePosion(Bitmap bitmap, int width, int height, int align) {
        int paper = imageWidth * 8;
        Bitmap strip = Bitmap.createBitmap(paper, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strip);
        canvas.drawColor(Color.WHITE);
        // On 384-dot paper, a 200-wide picture starts at 92 when centred and at 184 when right
        // aligned.
        int left = align == 1 ? (paper - width) / 2 : align == 2 ? paper - width : 0;
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), left, 0, null);
        return strip;
    }

    /** The picture, scaled down when it is wider than the paper's imageWidth * 8 dots. */
    private static Bitmap fitPaper(Bitmap bitmap) {
        int paper = imageWidth * 8;
        if (bitmap.getWidth() <= paper) {
            return bitmap;
        }
        // The height keeps the aspect ratio: at imageWidth 48, an 800 x 600 picture becomes 384 x
        // 288; Math.max keeps at least one row for a very flat picture.
        int height = Math.max(1, bitmap.getHeight() * paper / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, paper, height, true);
    }

    private static byte[] raster(Bitmap image) {
        byte[] bits = BitmapLib.getBitmapData(image);
        int rowBytes = (image.getWidth() + 7) / 8;
        int height = image.getHeight();
        byte[] data = new byte[8 + bits.length];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        // The header gives bytes per row, then rows, each low byte first; a 384-wide picture gives
        // 48, 0.
        data[4] = (byte) rowBytes;
        data[5] = (byte) (rowBytes >> 8);
        data[6] = (byte) height;
        data[7] = (byte) (height >> 8);
        System.arraycopy(bits, 0, data, 8, bits.length);
        return data;
    }
}
