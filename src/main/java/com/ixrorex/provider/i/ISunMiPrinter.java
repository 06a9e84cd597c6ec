/*
 * Printer operations for text, columns, barcodes, QR codes, bitmaps, font, alignment,
 * initialisation, self-check and raw bytes, as implemented by SunMiManager. Every method returns
 * void except sendRAWData, which reports whether the write went through.
 */
package com.ixrorex.provider.i;

import android.content.Context;
import android.graphics.Bitmap;

public interface ISunMiPrinter {


    /**
     * Feeds n lines.
     */
    public abstract void lineWrap(int n);

    /**
     * SunMiManager renders the barcode to a bitmap, passing width before height, and prints it as
     * an image.
     */
    public abstract void printBarCode(Context mContext, String data,
                                      int symbology, int height, int width, int textposition);

    public abstract void printBitmap(Bitmap bitmap);

    public abstract void printColumnsText(String[] colsTextArr,
                                          int[] colsWidthArr, int[] colsAlign);

    /**
     * @param text
     */
    public abstract void printText(String text);

    /**
     * @param text
     */
    public abstract void printOriginalText(String text);

    /**
     * In SunMiManager, modulesize 1 to 16 gives a square of 24 × modulesize dots, other values
     * give 240, and errlev is not used.
     */
    public abstract void printQRCode(String data, int modulesize, int errlev);

    /**
     * SunMiManager truncates fontsize to int before picking a size command.
     */
    public abstract void printTextWithFont(String text, String typeface, float fontsize);

    public abstract void printerInit();

    public abstract void printerSelfChecking();

    public abstract boolean sendRAWData(byte[] data);

    public abstract void setAlignment(int alignment);

    /**
     * Cmd：ESC M n.
     * Function: select character font.
     */
    public abstract void setFontName(String typeface);

    /**
     * Cmd: GS ! n.
     * Function: select character size.
     */
    public abstract void setFontSize(float fontsize);

}
