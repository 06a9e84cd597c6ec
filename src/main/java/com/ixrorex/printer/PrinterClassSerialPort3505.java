/*
 * Variant for another printer model that replaces the open and close of PrinterClassSerialPort
 * rather than extending them. open sends a fixed three-byte command twice. When isControl is set,
 * it then posts the printer's first reply as message 4 and the reply to a fixed command as message
 * 5, without checking their text. close sends the closing command and posts its reply as message 6
 * only when isControl is set.
 */
package com.ixrorex.printer;

import android.os.Handler;
import android.os.SystemClock;

import java.io.UnsupportedEncodingException;

public class PrinterClassSerialPort3505 extends PrinterClassSerialPort {

    private final static String TAG = "PrinterClassSerialPort";
    /**
     * Stays true unless the four-argument constructor turns the handshake off.
     */
    boolean isControl = true;

    /***
     * 构造打印机类
     * @param device 设备地址
     * @param baudrate 波特率
     * @param _mHandler handler对象，用于得到串口的返回数据
     */
    public PrinterClassSerialPort3505(String device, int baudrate, Handler _mHandler) {
        super(device, baudrate, _mHandler);
    }

    public PrinterClassSerialPort3505(String device, int baudrate, Handler _mHandler, boolean _isControl) {
        super(device, baudrate, _mHandler);
        isControl = _isControl;
    }

    /**
     * Fails at once when the port will not open; the parent's retry and permitPrint are not used.
     */
    @Override
    public boolean open() {
        //打开串口
        if (mSerialPort.open(device, baudrate)) {
            // Sent twice, 100 ms apart, regardless of any reply.
            for (int i = 0; i < 2; i++) {
                this.mSerialPort.WriteByteArray(new byte[]{0x1b, 0x26, 0x00});
                SystemClock.sleep(100);
            }
            if (isControl) {
                byte[] result = this.mSerialPort.WriteGetData(new byte[]{});
                String resultStr = null;
                try {
                    if (result != null) {
                        resultStr = new String(result, "utf-8");
                        mHandler.obtainMessage(4, resultStr).sendToTarget();
                    }
                    SystemClock.sleep(200);
                    byte[] result1 = this.mSerialPort.WriteGetData(new byte[]{0x1e, 0x04, 0x00, (byte) 0xBF, (byte) 0xD8, (byte) 0xD6, (byte) 0xC6});
                    if (result1 != null) {
                        resultStr = new String(result1, "utf-8");
                        mHandler.obtainMessage(5, resultStr).sendToTarget();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Reports success whenever the port opened, whatever the printer answered.
            return true;
        }
        return false;
    }

    @Override
    public boolean close() {
        if (this.mSerialPort.isOpen) {
            byte[] result = null;
            if (isControl) {
                result = this.mSerialPort.WriteGetData(new byte[]{0x1e, 0x03, 0x00, (byte) 0xBF, (byte) 0xD8, (byte) 0xD6, (byte) 0xC6});
                String resultStr = null;
                try {
                    if (result != null) {
                        resultStr = new String(result, "utf-8");
                        mHandler.obtainMessage(6, resultStr).sendToTarget();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // Called even when the port was not open.
        return this.mSerialPort.closePort();
    }
}
