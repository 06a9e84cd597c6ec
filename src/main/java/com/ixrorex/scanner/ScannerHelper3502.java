/*
 * Variant for an engine that is triggered by serial writes instead of the GPIO trigger. Every
 * write and read-back is preceded by an empty write. close sends an empty write and closes the
 * port without switching off power.
 */
package com.ixrorex.scanner;

import android.os.Handler;
import android.os.SystemClock;

public class ScannerHelper3502 extends BaseScannerHelper {

    public ScannerHelper3502(String device, int baudrate, Handler handler) {
        super(device, baudrate, handler);
    }

    @Override
    public void close() {
        write(new byte[]{});
        closeSerialPort();
    }

    @Override
    public void scan() {
        // Clears the shared count and uses a 500-byte buffer so the listener fills from offset 0.
        // It then sends three zero bytes, the trigger frame and two empty writes, 20 ms apart.
        // Because write is overridden, each of these writes is itself preceded by an empty write.
        totalsize = 0;
        btScan = new byte[500];
        write(new byte[3]);
        SystemClock.sleep(20);
        write(new byte[]{(byte) 0x04, (byte) 0xe4, (byte) 0x04, (byte) 0x00, (byte) 0xff, (byte) 0x14});
        SystemClock.sleep(20);
        write(new byte[]{});
        SystemClock.sleep(20);
        write(new byte[]{});

    }

    @Override
    public byte[] sendCommand(byte[] bytes) {
        write(new byte[3]);
        SystemClock.sleep(20);
        return writeBackData(bytes);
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
