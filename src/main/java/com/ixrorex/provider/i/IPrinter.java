package com.ixrorex.provider.i;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixrorex.printer.PrinterInfo;

public interface IPrinter {
    /** 获取打印机信息
     */
    PrinterInfo getPrinterInfo();
    /**
     * 判断打印机是否能够继续打印；
     */
    boolean checkPrinterAvailable();
    /**
     * 获取打印机固件信息；
     * @return
     */
    String getFirmwareVersion();
    /**
     * 获取打印机固件信息；
     * @return
     */
    String getFirmwareVersion1();
    /**
     * 获取打印机固件信息；
     * @return
     */
    String getFirmwareVersion2();
    /**
     * 打印机初始化，复位；
     */
    void printerInit();
    /**
     * 打印机自检页
     */
    void printerSelfChecking();
    /**
     * 设置文字对齐；ALIGN_LEFT靠左，ALIGN_CENTER居中，ALIGN_RIGHT 靠右
     * @param alignment
     */
    void setAlignment(int alignment);
    /**
     * 设置字体；
     * @param typeface
     */
    void setTypeface(int typeface);

    /**
     * 设置字体大小；
     * @param fontSize
     */
    void setFontSize(int fontSize);

    /** 打印GBK编码文本
     * @param data 需要打印的内容
     */
    boolean printGBKText(String data);
    /** 打印Unicode文本
     * @param data 需要打印的内容
     */
    boolean printUnicodeText(String data);
    /**
     * 对指定的字体打印指定的字符；
     * @param data
     * @param typeface
     * @param fontSize
     */
    void printTextWithFont(String data, int typeface, int fontSize);

    /**
     * 打印Unicode文本；
     * @param data
     */
    public boolean printUnicode_1F30(String data);
    /**
     * 打印条码
     * @param data
     */
    boolean printBarCode(String data);
    /**
     * 打印Qrcode
     * @param data
     */
    boolean printQrCode(String data);
    /**
     * 打印带文字对齐的文本；
     * @param data
     * @param typeface
     * @param fontSize
     * @param alignment ALIGN_LEFT靠左，ALIGN_CENTER居中，ALIGN_RIGHT 靠右
     */
     void printTextAlign(String data,int typeface, int fontSize,int alignment);
    /**
     * 在一行上打印多个不同排列的字符
     * @param texts 按列依次排列的元素
     * @param width 每列的宽度
     * @param aligns 与texts对应的排列
     */
    void printColumnsText(String[] texts, int[] width, int[] aligns);
    /**
     * 设置打印纸的类型
     * @param size 纸张类型的值
     */
    void setPrinterPaperType(int size) ;
    /**
     * 打印图像
     * @param map 需要打印的图像
     * @param width 图像的宽度
     * @param height 图像的高度
     * @param alignment 图像对齐方式的代码，ALIGN_LEFT靠左，ALIGN_CENTER居中，ALIGN_RIGHT 靠右
     * @return 图像是否打印成功
     */
    boolean printBitmapAlgin(Bitmap map,int width,int height,int alignment);
    /**
     * 打印图像
     * @param map
     */
    boolean printBitmap(Bitmap map);
    /** 生成一维条码的bitmap
     * @param context
     * @param contents 条码内容
     * @param codeFormat 条码编码
     * @param width 条码宽度
     * @param height 条码高度
     * @param isPrintContents 是否打印条码文字
     * @return bimtap 条码bitmap
     */
    Bitmap createBarCode(Context context, String contents, int codeFormat, int width, int height, boolean isPrintContents);
    /** 生成二维条码
     * @param data
     * @param width imagaSize
     * @param height
     */
    Bitmap createQRCode(String data,int width,int height);
    /**
     * 灰度打印图像
     * @param map
     */
    boolean printImageGray(Bitmap map);
    /**
     * 光栅打印图像
     * @param map
     */
    boolean printRasterImage(Bitmap map);
    /**
     * 设置打印语言
     * @param data
     */
    void setPrintLanguage(String data);

}
