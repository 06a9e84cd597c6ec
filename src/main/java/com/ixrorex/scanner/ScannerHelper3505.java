/*
 * Variant that sends an empty write before every write and read-back, and once more right after
 * the base constructor has opened and powered the port. sendCommand keeps the base zero-byte
 * preamble and logs each reply.
 */
package com.ixrorex.scanner;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.ixrorex.utils.StringUtility;

public class ScannerHelper3505 extends BaseScannerHelper {

    public ScannerHelper3505(String device, int baudrate, Handler handler) {
        super(device, baudrate, handler);
        serialport.WriteByteArray(new byte[]{});
    }

    @Override
    public byte[] sendCommand(byte[] bytes) {
        write(new byte[3]);
        SystemClock.sleep(20);
        byte[] bt = writeBackData(bytes);
        // Logs the reply decoded with the platform default charset, then a line break, then the
        // same bytes passed through StringUtility.ByteArrayToString.
        String str = new String(bt) + "\r\n";
        str += StringUtility.ByteArrayToString(bt, bt.length);
        Log.e(TAG, "sendCommand:" + str);
        return bt;
    }

    @Override
    public void write(byte[] bt) {
        serialport.WriteByteArray(new byte[]{});
        super.write(bt);
    }

    @Override
    public byte[] writeBackData(byte[] bt) {
        serialport.WriteByteArray(new byte[]{});
        return super.writeBackData(bt);
    }
}
