/*
 * Adds a text handshake on open and close on top of BasePrinterClassSerialPort. After the port
 * opens, permitPrint polls for a reply containing "Enable". It then sends a fixed command until
 * the reply lacks "second", reporting each step to the Handler as messages 4 and 5. close sends
 * another fixed command, reports a "Disable" reply as message 6 and then closes the port.
 */
package com.ixrorex.printer;

import android.os.Handler;
import android.os.SystemClock;

import java.io.UnsupportedEncodingException;

public class PrinterClassSerialPort extends BasePrinterClassSerialPort {

    private final static String TAG = "PrinterClassSerialPort";

    /***
     * 构造打印机类
     * @param device 设备地址
     * @param baudrate 波特率
     * @param _mHandler handler对象，用于得到串口的返回数据
     */
    public PrinterClassSerialPort(String device, int baudrate, Handler _mHandler) {
        super(device, baudrate, _mHandler);
    }

    @Override
    public boolean open() {
        //打开串口
        if (mSerialPort.open(device, baudrate)) {
            permitPrint();
            return true;
        }
        // When the first open fails, the base open tries the same device and baud rate once more,
        // without the handshake.
        return super.open();
    }

    public void permitPrint() {
        byte[] result = null;
        for (int i = 0; i < 5; i++) {
            // An empty write is used only to collect whatever the printer has sent, and the reply
            // is decoded as UTF-8 text.
            result = this.mSerialPort.WriteGetData(new byte[]{});
            if (result != null) {
                String resultStr = null;
                try {
                    resultStr = new String(result, "utf-8");
                    if (resultStr.contains("Enable")) {
                        mHandler.obtainMessage(4, resultStr).sendToTarget();
                        SystemClock.sleep(100);
                        byte[] result1 = null;
                        // Up to 5 tries with no pause between them. If none succeeds, the outer
                        // loop carries on after its 100 ms sleep, so a failed handshake ends
                        // without any report after 5 rounds.
                        for (int j = 0; j < 5; j++) {
                            result1 = this.mSerialPort.WriteGetData(new byte[]{0x1e, 0x04, 0x00, (byte) 0xBF, (byte) 0xD8, (byte) 0xD6, (byte) 0xC6});
                            if (result1 != null) {
                                resultStr = new String(result1, "utf-8");
                                if (!resultStr.contains("second")) {
                                    mHandler.obtainMessage(5, resultStr).sendToTarget();
                                    return;
                                }
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this handler is not expected to
                    // run.
                    e.printStackTrace();
                }
            }
            SystemClock.sleep(100);
        }
    }

    @Override
    public boolean close() {
        if (this.mSerialPort.isOpen) {
            byte[] result = null;
            // Up to 5 attempts; the port is closed afterwards whether or not "Disable" was seen.
            for (int i = 0; i < 5; i++) {
                result = this.mSerialPort.WriteGetData(new byte[]{0x1e, 0x03, 0x00, (byte) 0xBF, (byte) 0xD8, (byte) 0xD6, (byte) 0xC6});
                if (result != null) {
                    String resultStr = null;
                    try {
                        resultStr = new String(result, "utf-8");
                        if (resultStr.contains("Disable")) {
                            mHandler.obtainMessage(6, resultStr).sendToTarget();
                            break;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            return this.mSerialPort.closePort();
        }
        // When the port is not open this only calls closePort.
        return super.close();
    }
}
