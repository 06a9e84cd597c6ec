/*
 * Talks over one serial port to a device with printer, card, scanner and customer display modules,
 * using BaseManager01's port state. setModuleFlag selects which module the port serves and then
 * opens the port. openSerialPort sends a start sequence for the printer or display module, and
 * closeSerialPort disables the printer before closing. Picture calls queue tasks on one
 * single-thread executor, so frames reach the port in the order they were submitted, while the
 * caller gets true at once. Each task fits the bitmap to 480x272, converts it to RGB 565 and
 * writes a short header followed by the pixel bytes.
 */
package com.ixrorex.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;

import com.ixrorex.cscreen.BitmapLib;
import com.ixrorex.device.DeviceInfo;
import com.ixrorex.device.PC900;
import com.ixrorex.provider.i.ICustomerScreen;
import com.ixrorex.provider.i.ISerialPort;
import com.ixrorex.utils.StringUtility;
import com.ixrorex.utils.ThumbnailUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Description： pc900 客显
 */
public class PC900Manager extends BaseManager01 implements ICustomerScreen {

    /**
     * Static, so one instance is shared by every manager; flags 8 and 9 in setModuleFlag call
     * openModel and closeModel on it.
     */
    public static DeviceInfo devInfo = new PC900();
    private static final String TAG = PC900Manager.class.getSimpleName();
    /**
     * Target size used by adjustBitmap, ShowDotImage and the centering math.
     */
    int screenWidth = 480;
    int screenHeight = 272;
    /** sends the pictures one after another, away from the caller's thread */
    private final ExecutorService screenWorker = Executors.newSingleThreadExecutor();

    public PC900Manager(String device, int baudrate) {
        super(device, baudrate);
    }

    @Override
    public void setModuleFlag(int flag) {
        // Flags 0 to 4 and 7 choose the module. Flags 8 and 9 switch the device model on or off
        // and leave moduleFlag unchanged, and so does any other value.
        switch (flag) {

            case 0:
                this.moduleFlag = ISerialPort.ModuleFlag.PRINTER;
                break;
            case 1:
                this.moduleFlag = ISerialPort.ModuleFlag.PSAM;
                break;
            case 2:
                this.moduleFlag = ISerialPort.ModuleFlag.MAGNETIC_STRIPE_CARD;
                break;
            case 3:
                this.moduleFlag = ISerialPort.ModuleFlag.CUSTOMERSCREEN;
                break;
            case 4:
                this.moduleFlag = ISerialPort.ModuleFlag.SCANNER;
                break;
            case 7:
                this.moduleFlag = ISerialPort.ModuleFlag.SERIALPORT;
                break;

            case 8:
                devInfo.openModel();
                break;

            case 9:
                devInfo.closeModel();
                break;
            default:
                break;
        }

        // The port is opened for every flag, so the start sequence in openSerialPort follows
        // whatever moduleFlag is current, including after flags 8 and 9.
        this.openSerialPort();
    }

    /**
     * 先发送空数据，再发送 buffer，最后发送结束指令
     *
     * @param buffer
     * @return
     */
    @Override
    public boolean sendRAWData(byte[] buffer) {
        // An empty write and a 50 ms pause come before the payload. The trailer below is written
        // even when the send fails, and the return value reflects only the payload send.
        mSerialPort.WriteNoSleep(new byte[]{});

        SystemClock.sleep(50);

        boolean sent = super.sendRAWData(buffer);

        // This is the same 7-byte sequence that closePrinter sends, but here no reply is read.
        mSerialPort.WriteNoSleep(new byte[]{0x1e, 0x03, 0x00, (byte) 0xBF, (byte) 0xD8, (byte) 0xD6, (byte) 0xC6});
        return sent;
    }

    @Override
    public boolean openSerialPort() {
        // When the open fails, no module sequence is sent.
        boolean canOpen = mSerialPort.open(device, baudrate);
        if (!canOpen) {
            return false;
        }

        switch (this.moduleFlag) {

            case PRINTER:
                // This blocks while permitPrint polls, for up to five rounds with 100 ms sleeps.
                permitPrint();
                Log.e(TAG, device + baudrate);
                break;
            case CUSTOMERSCREEN:
                // The same 3-byte command is written three times in a row.
                mSerialPort.WriteByteArray(new byte[]{0x1e, 0x02, 0x00});
                mSerialPort.WriteByteArray(new byte[]{0x1e, 0x02, 0x00});
                mSerialPort.WriteByteArray(new byte[]{0x1e, 0x02, 0x00});
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean closeSerialPort() {
        switch (this.moduleFlag) {

            case PRINTER:
                closePrinter();
                break;
            default:
                break;
        }
        // When isOpen is already false, the base close is skipped and true is returned; otherwise
        // the base result is returned.
        return !mSerialPort.isOpen || super.closeSerialPort();
    }

    @Override
    public int OpenCard(int _cardLocation) {
        //卡的座位号
        this.cardLocation = _cardLocation;

        // The power-on frame appears twice in one buffer. reData[0] is a signed byte, so a reply
        // byte of 0x90 returns -112, and no reply returns 0. cardLocation is stored for ResetCard
        // and is not used in this frame.
        byte[] powerOnBytes = new byte[]{(byte) 0xaa, 0x00, 0x02, 0x01, 0x01, 0x55,
                (byte) 0xaa, 0x00, 0x02, 0x01, 0x01, 0x55,};
        byte[] reData = SendData(powerOnBytes);
        if (reData != null && reData.length > 0) {
            Log.e(TAG, "OpenCard:" + StringUtility.ByteArrayToString(reData, reData.length));
            return reData[0];
        }

        return 0;
    }

    @Override
    public int CloseCard() {
        if (mSerialPort != null) {

            // The port is closed even when there is no reply, and the method returns 1 whenever
            // mSerialPort is non-null.
            byte[] powerOffBytes = new byte[]{(byte) 0xaa, 0x00, 0x02, 0x01, 0x00, 0x55,};
            byte[] reData = SendData(powerOffBytes);
            if (reData != null && reData.length > 0) {
                Log.e(TAG, "CloseCard:" + StringUtility.ByteArrayToString(reData, reData.length));
            }
            mSerialPort.closePort();
            return 1;
        }
        return 0;
    }

    @Override
    public byte[] ResetCard(int power) {
        // The third byte counts the bytes between it and the final 0x55: here it is 3 (command
        // 0x02, seat, power), while the power-on frame has 2. The raw reply, which may be null, is
        // returned.
        byte[] btInit = new byte[]{(byte) 0xaa, 0x00, 0x03, 0x02, (byte) cardLocation,
                (byte) power, 0x55,};
        return SendData(btInit);
    }

    @Override
    public void openBackLight(byte btFlg) {
        if (mSerialPort != null && mSerialPort.isOpen) {
            // Every picture task sends flag 0x01 before it draws. When the port is closed, this
            // only logs.
            byte[] btBackLight = new byte[]{0x1b, 0x70, btFlg};
            mSerialPort.WriteNoSleep(btBackLight);
        } else {
            Log.e(TAG, "device is null or closed");
        }
    }

    /**
     * 居中显示图片
     *
     * @param bitmapSrc
     * @return
     */
    public boolean ShowRGB565ImageCenter(final Bitmap bitmapSrc) {
        // A 200x100 bitmap gives x = (480-200)/2 = 140 and y = (272-100)/2 = 86. The bitmap goes
        // through without adjustBitmap.
        ShowRGB565Image(bitmapSrc, (screenWidth - bitmapSrc.getWidth()) / 2, (screenHeight - bitmapSrc.getHeight()) / 2, bitmapSrc.getWidth(), bitmapSrc.getHeight());
        return true;
    }

    /**
     * 显示img
     *
     * @param bitmapSrc
     * @return
     */
    @Override
    public boolean ShowRGB565Image(final Bitmap bitmapSrc) {
        // After adjustBitmap the full-screen window is used, with the origin at 0,0 and a size of
        // 480x272.
        final Bitmap bitmap = adjustBitmap(bitmapSrc);
        ShowRGB565Image(bitmap, 0, 0, screenWidth, screenHeight);
        return true;

    }

    @Override
    public boolean ShowRGB565Image(final Bitmap bitmapSrc, final int x, final int y, final int width, final int height) {
        // Drawing happens later on screenWorker, so the returned true does not report port or
        // drawing errors.
        screenWorker.execute(new Runnable() {
            @Override
            public void run() {
                openBackLight((byte) 0x01);
                Bitmap bitmap = null;

                if (mSerialPort == null || !mSerialPort.isOpen) {
                    Log.e(TAG, "device is null or closed");
                }

                Matrix matrix = new Matrix();
                bitmap = Bitmap.createBitmap(bitmapSrc, 0, 0, bitmapSrc.getWidth(),
                        bitmapSrc.getHeight(), matrix, true);
                // RGB 565 uses 2 bytes per pixel, so a 480x272 frame is normally 480*2*272 =
                // 261120 bytes from Bitmap2Bytes.
                bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);//转为 rgb 565
                byte[] imageArray = Bitmap2Bytes(bitmap);
                bitmap.recycle();
                bitmap = null;

                int sx = x;
                int sy = y;
                // The end coordinates are inclusive: x=0 with width 480 gives ex=479.
                int ex = width + x - 1;
                int ey = height + y - 1;

                // Each coordinate is sent high byte first, so 479 = 0x01DF becomes {0x01, 0xDF}.
                byte[] sxByte = new byte[2];
                sxByte[1] = (byte) (sx & 0xFF);
                sxByte[0] = (byte) (sx >>> 8);
                byte[] exByte = new byte[2];
                exByte[1] = (byte) (ex & 0xFF);
                exByte[0] = (byte) (ex >>> 8);
                byte[] syByte = new byte[2];
                syByte[1] = (byte) (sy & 0xFF);
                syByte[0] = (byte) (sy >>> 8);
                byte[] eyByte = new byte[2];
                eyByte[1] = (byte) (ey & 0xFF);
                eyByte[0] = (byte) (ey >>> 8);

                // The header order is the empty write, then x start, x end, y start, y end, then
                // the pixels.
                mSerialPort.WriteNoSleep(new byte[]{});
                mSerialPort.WriteNoSleep(sxByte);
                mSerialPort.WriteNoSleep(exByte);
                mSerialPort.WriteNoSleep(syByte);
                mSerialPort.WriteNoSleep(eyByte);
                mSerialPort.WriteNoSleep(imageArray);
            }

        });
        return true;
    }

    @Override
    public boolean UpdateLogo(final String path) {
        screenWorker.execute(new Runnable() {
            @Override
            public void run() {
                openBackLight((byte) 0x01);
                Bitmap mBitmap = BitmapFactory.decodeFile(path);//读取文件
                // decodeFile gives null for a file it cannot read or decode, and the task then
                // ends without writing.
                if (mBitmap == null) {
                    Log.e(TAG, "cannot decode " + path);
                    return;
                }

                Bitmap bitmap = adjustBitmap(mBitmap);

                // Here a closed port ends the task before any conversion.
                if (mSerialPort == null || !mSerialPort.isOpen) {
                    Log.e(TAG, "device is null or closed");
                    return;
                }

                bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);//将Bitmap转为 rgb 565
                byte[] imageArray = Bitmap2Bytes(bitmap);
                bitmap.recycle();
                bitmap = null;

                // The logo command prefix comes before the full-screen pixel block; the Bitmap
                // overload sends the same prefix.
                mSerialPort.WriteNoSleep(new byte[]{0x1b, 0x74, 0x03, (byte) 0xfc, 0x00});
                mSerialPort.WriteNoSleep(imageArray);
            }
        });

        return true;
    }

    @Override
    public boolean ShowDotImage(final int BackColor, final int ForeColor, final Bitmap bitmapSrc) {
        screenWorker.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmapTMP = null;

                openBackLight((byte) 0x01);
                if (mSerialPort == null || !mSerialPort.isOpen) {
                    Log.e(TAG, "device is null or closed");
                }

                // A bitmap that fits is only converted and is not padded, so the dot image can be
                // smaller than the screen. A larger one goes to extractThumbnail with the screen
                // size.
                if (bitmapSrc.getWidth() <= screenWidth && bitmapSrc.getHeight() <= screenHeight) {
                    bitmapTMP = bitmapSrc.copy(Bitmap.Config.RGB_565, true);//转为rgb565格式
                } else {//等比缩放 在压缩图片
                    bitmapTMP = ThumbnailUtils.extractThumbnail(bitmapSrc, screenWidth, screenHeight);
                }
                Bitmap bitmap = bitmapTMP.copy(Bitmap.Config.RGB_565, true);//转为rgb565格式
                bitmapTMP.recycle();

                // Only the low 16 bits of each colour are sent, high byte first: 0xF800 becomes
                // {0xF8, 0x00}.
                byte[] bytebackColor = new byte[2];
                bytebackColor[1] = (byte) (BackColor & 0xFF);
                bytebackColor[0] = (byte) (BackColor >>> 8);

                byte[] byteforeColor = new byte[2];
                byteforeColor[1] = (byte) (ForeColor & 0xFF);
                byteforeColor[0] = (byte) (ForeColor >>> 8);

                // The payload comes from BitmapLib.getBitmapData rather than Bitmap2Bytes, unlike
                // the other picture calls.
                byte[] imageArray = BitmapLib.getBitmapData(bitmap);
                bitmap.recycle();
                bitmap = null;
                // The header order is the empty write, the back colour, the fore colour, then the
                // data.
                mSerialPort.WriteNoSleep(new byte[]{});
                mSerialPort.WriteNoSleep(bytebackColor);
                mSerialPort.WriteNoSleep(byteforeColor);
                mSerialPort.WriteNoSleep(imageArray);
            }

        });

        return true;
    }

    @Override
    public boolean UpdateLogo(final Bitmap mBitmap) {
        screenWorker.execute(new Runnable() {
            @Override
            public void run() {
                openBackLight((byte) 0x01);

                // adjustBitmap may return the caller's bitmap itself, but copy below makes a new
                // bitmap, so only that copy is recycled.
                Bitmap bitmap = adjustBitmap(mBitmap);

                if (mSerialPort == null || !mSerialPort.isOpen) {
                    Log.e(TAG, "device is null or closed");
                    return;
                }

                bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);//将Bitmap转为 rgb 565

                byte[] imageArray = Bitmap2Bytes(bitmap);
                bitmap.recycle();
                bitmap = null;

                mSerialPort.WriteNoSleep(new byte[]{0x1b, 0x74, 0x03, (byte) 0xfc, 0x00});
                mSerialPort.WriteNoSleep(imageArray);

            }

        });
        return true;
    }

    /**
     * 允许打印 激活打印
     */
    public void permitPrint() {

        byte[] result = null;
        String resultStr = null;
        // Up to five polls, each writing an empty buffer and reading a reply. When a reply
        // contains "Enable", the enable command is sent up to five times, returning at the first
        // non-null reply without "second". After five polls it gives up silently.
        for (int i = 0; i < 5; i++) {

            result = mSerialPort.WriteGetData(new byte[]{});
            if (result != null) {
                try {
                    resultStr = new String(result, "utf-8");
                    if (resultStr.contains("Enable")) {
                        SystemClock.sleep(100);
                        for (int j = 0; j < 5; j++) {
                            byte[] bytePermitPrint = mSerialPort.WriteGetData(new byte[]{0x1e, 0x04, 0x00, (byte) 0xBF, (byte) 0xD8, (byte) 0xD6, (byte) 0xC6});
                            if (bytePermitPrint != null) {
                                resultStr = new String(bytePermitPrint, "utf-8");

                                if (!resultStr.contains("second")) return;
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

    /**
     * 关闭打印
     *
     * @return
     */
    public boolean closePrinter() {
        if (mSerialPort.isOpen) {
            byte[] result = null;
            String resultStr = null;
            for (int i = 0; i < 5; i++) {
                // Up to five tries with no pause between them. When a reply contains "Disable",
                // the port is closed and that result is returned; otherwise the method returns
                // false, as it also does when the port is not open.
                result = mSerialPort.WriteGetData(new byte[]{0x1e, 0x03, 0x00, (byte) 0xBF, (byte) 0xD8, (byte) 0xD6, (byte) 0xC6});
                if (result != null) {
                    try {
                        resultStr = new String(result, "utf-8");
                        if (resultStr.contains("Disable"))
                            return mSerialPort.closePort();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * bitmap 转byte[]
     *
     * @param bitmap bitmap
     * @return byte[]
     */
    private static byte[] Bitmap2Bytes(Bitmap bitmap) {
        // The buffer is sized rowBytes*height, and copyPixelsToBuffer writes pixels in the
        // bitmap's own config, so callers convert to RGB 565 first.
        int bytes = bitmap.getRowBytes() * bitmap.getHeight();
        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    private Bitmap adjustBitmap(Bitmap bitmapSrc) {
        Bitmap bitmap = null;
        if (bitmapSrc.getWidth() <= screenWidth && bitmapSrc.getHeight() <= screenHeight) {
            // Both checks hold only for exactly 480x272, which is returned as it is. A 320x240
            // bitmap is drawn at (80,16) on black instead.
            if (bitmapSrc.getWidth() >= screenWidth && bitmapSrc.getHeight() >= screenHeight) {
                return bitmapSrc;
            }
            //在 规格范围内 居中绘制到黑色背景上
            bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmapSrc, (screenWidth - bitmapSrc.getWidth()) / 2, (screenHeight - bitmapSrc.getHeight()) / 2, paint);
            return bitmap;
        }

        //等比缩放 在压缩图片
        bitmap = ThumbnailUtils.extractThumbnail(bitmapSrc, screenWidth, screenHeight);
        return bitmap;
    }
}
