/*
 * Drives a serial-connected printer. Text, columns, barcodes, QR codes and bitmaps are turned into
 * byte buffers by printservice or BarcodeCreater, and every one of them goes through sendRAWData
 * into WritePackage, which writes to mSerialPort. WritePackage keeps concurrent callers from
 * interleaving, waits for the printer to report free before large buffers, and splits buffers over
 * 200 bytes into chunks paced by PrintService.isFull. openSerialPort must succeed first, because
 * WritePackage returns false on a closed port. Opening runs the permitPrint handshake, and closing
 * happens only after the device answers with "Disable".
 */
package com.ixrorex.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.ixrorex.printer.BarcodeCreater;
import com.ixrorex.printer.PrintService;
import com.ixrorex.printer.PrinterCommand;
import com.ixrorex.provider.i.ISunMiPrinter;

import java.io.UnsupportedEncodingException;

/**
 * mSerialPort, printservice, lock1, device and baudrate are inherited members that every method
 * here relies on.
 */
public class SunMiManager extends BaseManager implements ISunMiPrinter {
    /**
     * Log tag, used only when a chunk wait is interrupted; its value is BaseManager's simple name,
     * not this class's.
     */
    private static final String TAG = BaseManager.class.getSimpleName();

    /**
     * Only stores device and baudrate through BaseManager; openSerialPort later uses them to open
     * the port.
     */
    public SunMiManager(String device, int baudrate) {
        super(device, baudrate);
    }

    @Override
    public void lineWrap(int n) {
        // Builds n newline characters; n of zero or less gives an empty string, which printText
        // still encodes and sends.
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < n; i++) {
            builder.append("\n");
        }
        printText(builder.toString());
    }

    @Override
    public void printBarCode(Context mContext, String data, int symbology,
                             int height, int width, int textposition) {

        // Shared static field on PrintService, set to 48 here and set again by printBitmap, so
        // other users of PrintService see the change.
        PrintService.imageWidth = 48;
        // The renderer takes width before height, the reverse of this method's parameter order.
        Bitmap mBitmap = BarcodeCreater.creatBarcode3(mContext, data, width,
                height, textposition, symbology);
        printBitmap(mBitmap);

    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        PrintService.imageWidth = 48;
        sendRAWData(printservice.getImage(bitmap));
    }

    @Override
    public void printColumnsText(String[] colsTextArr, int[] colsWidthArr,
                                 int[] colsAlign) {
        // Column layout is done entirely by printservice, and the resulting string is sent like
        // any other text.
        printText(printservice.getColumnsText(colsTextArr, colsWidthArr, colsAlign));
    }

    @Override
    public void printText(String text) {
        // Encodes through printservice, then goes through the single write path in WritePackage.
        byte[] buffer = printservice.getText(text);
        sendRAWData(buffer);
    }

    @Override
    public void printOriginalText(String text) {
        // Encodes exactly as printText does, so both methods send identical bytes for the same
        // text.
        byte[] buffer = printservice.getText(text);
        sendRAWData(buffer);
    }

    @Override
    public void printQRCode(String data, int modulesize, int errorlevel) {
        PrintService.imageWidth = 48;
        int width = 0;
        int height = 0;
        // Each modulesize from 1 to 16 gives a square side of 24 × modulesize dots, for example 5
        // → 120×120. Any other value, including 0 or negatives, falls back to 240×240, the size
        // for 10.
        switch (modulesize) {
            case 1:
                width = 24;
                height = 24;
                break;
            case 2:
                width = 48;
                height = 48;
                break;
            case 3:
                width = 72;
                height = 72;
                break;
            case 4:
                width = 96;
                height = 96;
                break;
            case 5:
                width = 120;
                height = 120;
                break;
            case 6:
                width = 144;
                height = 144;
                break;
            case 7:
                width = 168;
                height = 168;
                break;
            case 8:
                width = 192;
                height = 192;
                break;
            case 9:
                width = 216;
                height = 216;
                break;
            case 10:
                width = 240;
                height = 240;
                break;
            case 11:
                width = 264;
                height = 264;
                break;
            case 12:
                width = 288;
                height = 288;
                break;
            case 13:
                width = 312;
                height = 312;
                break;
            case 14:
                width = 336;
                height = 336;
                break;
            case 15:
                width = 360;
                height = 360;
                break;
            case 16:
                width = 384;
                height = 384;
                break;

            default:
                width = 240;
                height = 240;
                break;
        }
        // errorlevel is not passed on; only data and the chosen size reach the encoder.
        Bitmap mBitmap = BarcodeCreater.encode2dAsBitmap(data, width, height);
        printBitmap(mBitmap);
    }

    /**
     * Cmd: ESC M n. Selects the character font.
     *
     * @param typeface
     */
    @Override
    public void setFontName(String typeface) {
        // The typeface argument is not read; the font byte is always 0.
        byte[] cmd_font_name_value = {0x1B, 0x4D, 0x00};
        sendRAWData(cmd_font_name_value);
    }

    /**
     * Cmd: GS ! n. Selects the character size.
     *
     * @param fontsize
     */
    @Override
    public void setFontSize(float fontsize) {
        // The cast truncates, so 2.9 becomes 2. Only 0 sends GS ! 0; 1 to 3 pass an empty buffer
        // to WritePackage; any other value sends nothing.
        switch ((int) fontsize) {
            case 0:
                byte[] cmd_font_size_0 = {0x1D, 0x21, 0x00};
                sendRAWData(cmd_font_size_0);
                break;
            case 1:
                sendRAWData(new byte[]{});
                break;
            case 2:
                sendRAWData(new byte[]{});
                break;
            case 3:
                sendRAWData(new byte[]{});
                break;

            default:
                break;
        }

    }

    @Override
    public void printTextWithFont(String text, String typeface, float fontsize) {
        // setFontName sends the same fixed command whatever typeface is passed.
        setFontName(typeface);
        // sizes 24-30 and sizes outside 24-48 select the normal size (GS ! 0)
        switch ((int) fontsize) {
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                byte[] cmd_font_size_normal = {0x1D, 0x21, 0x00};
                sendRAWData(cmd_font_size_normal);
                break;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                sendRAWData(new byte[]{});
                break;
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                sendRAWData(new byte[]{});
                break;
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                sendRAWData(new byte[]{});
                break;
            default:
                byte[] cmd_font_size_default = {0x1D, 0x21, 0x00};
                sendRAWData(cmd_font_size_default);
                break;
        }
        // The text goes last, so any size command is already on the wire before it.
        sendRAWData(printservice.getText(text));
    }

    @Override
    public void printerInit() {
        // Passes an empty buffer, so WritePackage returns false on a closed port and otherwise
        // takes its single-write path.
        byte[] buffer = {};
        sendRAWData(buffer);
    }

    @Override
    public void printerSelfChecking() {
        // At 13 bytes this stays under the 100-byte threshold, so it is written without the
        // availability wait.
        byte[] buffer = {0x1B, 0x29, 0x09, 0x00, 0x41, 0x0A, 0x41, 0x42, 0x0A, 0x41, 0x42, 0x43, 0x0A};
        sendRAWData(buffer);
    }

    @Override
    public boolean sendRAWData(byte[] data) {
        // Single funnel for every print method in this class.
        return WritePackage(data);
    }

    @Override
    public void setAlignment(int alignment) {
        // 0, 1 and 2 pick left, middle and right; any other value sends nothing.
        switch (alignment) {
            case 0:
                sendRAWData(PrinterCommand.CMD_ALIGN_LEFT);
                break;

            case 1:
                sendRAWData(PrinterCommand.CMD_ALIGN_MIDDLE);
                break;
            case 2:
                sendRAWData(PrinterCommand.CMD_ALIGN_RIGHT);
                break;

            default:
                break;
        }
    }

    @Override
    public synchronized boolean WritePackage(byte[] buffer) {
        // Holding both the instance monitor and lock1 keeps concurrent writers from interleaving
        // their chunks on the port. A null buffer throws at buffer.length.
        synchronized (lock1) {
            if (!mSerialPort.isOpen) {
                return false;
            }
            // Buffers over 100 bytes first wait for the printer to report free, for about 3 s at
            // most.
            if (buffer.length > 100) {
                checkPrinterAvailable();
            }

            // Buffers up to 200 bytes go out in one write; longer ones are split.
            int sendSize = 200;
            if (buffer.length <= sendSize) {
                mSerialPort.WriteByteArray(buffer);
                // Fixed 50 ms pause after every short write.
                SystemClock.sleep(50);
            } else {
                // Chunks of 200 bytes, with the last one shorter; for example, 450 bytes go out as
                // 200, 200 and 50.
                for (int j = 0; j < buffer.length; j += sendSize) {
                    byte[] btPackage = new byte[sendSize];
                    if (buffer.length - j < sendSize) {
                        btPackage = new byte[buffer.length - j];
                    }
                    System.arraycopy(buffer, j, btPackage, 0,
                            btPackage.length);
                    mSerialPort.WriteByteArray(btPackage);
                    int temp = 0;
                    // After each chunk, waits while PrintService.isFull is set, up to 100 × 50 ms
                    // ≈ 5 s, then continues regardless.
                    while (temp < 100 && PrintService.isFull) {
                        try {
                            temp++;
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // An interruption is only logged, and the wait loop carries on.
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }
            // Returns true whenever the port was open, whatever the individual writes did.
            return true;
        }
    }

    @Override
    public boolean openSerialPort() {
        if (mSerialPort == null) {
            return false;
        } else if (mSerialPort.open(device, baudrate)) {
            // The handshake's outcome is not checked; a successful open alone makes this return
            // true.
            permitPrint();
            return true;
        }
        return false;
    }

    @Override
    public boolean closeSerialPort() {
        // A closed port returns false without sending anything.
        if (this.mSerialPort.isOpen) {
            byte[] result = null;
            // Up to five attempts to get a reply to the fixed close request.
            for (int i = 0; i < 5; i++) {
                result = this.mSerialPort.WriteGetData(new byte[]{0x1E, 0x03, 0x00, (byte) 0xBF, (byte) 0xD8, (byte) 0xD6, (byte) 0xC6});
                if (result != null) {
                    String resultStr = null;
                    try {
                        resultStr = new String(result, "utf-8");
                        // Closes only when the reply, decoded as UTF-8, contains "Disable". After
                        // five misses it returns false and leaves the port open.
                        if (resultStr.contains("Disable")) {
                            return this.mSerialPort.closePort();

                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    //Waits until the printer reports it is free; always returns true
    @Override
    public boolean checkPrinterAvailable() {
        // Polls at most 10 times, 300 ms apart, so it blocks for roughly 3 s at most.
        int i = 0;
        while (i < 10 && !getPrintFree()) {
            SystemClock.sleep(300);
            i++;
        }
        return true;
    }

    private boolean getPrintFree() {
        // A reply whose first byte is 0 means free; a null or empty reply counts as busy.
        byte[] bt = mSerialPort.WriteGetData(new byte[]{0x1B, 0x76});
        if (bt != null && bt.length > 0 && bt[0] == 0) {
            return true;
        }
        return false;
    }

    //Allow service process print data
    public void permitPrint() {
        // Runs up to five rounds. Each round sends an empty request, and if the reply contains
        // "Enable" it tries a fixed command up to five times, returning at the first reply without
        // "second"; otherwise it waits 100 ms and retries. After five rounds it gives up silently.
        byte[] result = null;
        for (int i = 0; i < 5; i++) {
            result = this.mSerialPort.WriteGetData(new byte[]{});
            if (result != null) {
                String resultStr = null;
                try {
                    resultStr = new String(result, "utf-8");
                    if (resultStr.contains("Enable")) {
                        SystemClock.sleep(100);
                        for (int j = 0; j < 5; j++) {
                            byte[] result1 = this.mSerialPort.WriteGetData(new byte[]{0x1E, 0x04, 0x00, (byte) 0xBF, (byte) 0xD8, (byte) 0xD6, (byte) 0xC6});
                            if (result1 != null) {
                                resultStr = new String(result1, "utf-8");
                                if (!resultStr.contains("second")) {
                                    return;
                                }
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            SystemClock.sleep(100);
        }
    }

    @Override
    public byte[] sendRAWDataBack(byte[] buffer) {
        // Goes straight to the port, skipping lock1, chunking and the availability wait that
        // WritePackage applies.
        return mSerialPort.WriteGetData(buffer);
    }


}
