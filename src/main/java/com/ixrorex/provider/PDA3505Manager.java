/*
 * Drives a barcode scan head and a printer that share a serial port, with scan-head power and scan
 * lines switched through ScanGpio. setModuleFlag sets the module flag, or toggles power for codes
 * 8 and 9, then always reopens the port. openSerialPort sends a module-specific exchange: the
 * printer gets a repeated three-byte frame and then a seven-byte frame starting 0x1e 0x04, and the
 * scanner gets the 0x1e 0x03 frame. Configuration runs on background threads that clear
 * alowReciveData, send frames with fixed sleeps, and set it again.
 */
package com.ixrorex.provider;

import android.os.SystemClock;

import com.ixrorex.provider.i.IScanner;
import com.ixrorex.provider.i.ISerialPort;
import com.ixrorex.scanner.ScanGpio;

import java.io.UnsupportedEncodingException;

public class PDA3505Manager extends BaseManager01 implements IScanner {

    /**
     * Static 1D frames shared by all instances; recoveryFactorySet writes defaultSetting1D and
     * ack_nak_protocol1D unchanged.
     */
    static byte[] defaultSetting1D = new byte[] {0x04, (byte) 0xc8, 0x04, 0x00, (byte)0xff, 0x30};    //出厂设置（连续扫描）
    static byte[] dataTypeFor1D = new byte[] {0x07, (byte) 0xc6, 0x04, 0x08, 0x00, (byte) 0xeb, 0x07, (byte) 0xfe, 0x35};    //强制输出GBK编码
    static byte[] ack_nak_protocol1D = new byte[] {0x07, (byte) 0xc6, 0x04, 0x08, 0x00, (byte) 0x9f, 0x00, (byte) 0xfe, (byte) 0x88};    //默认NAK协议，默认一直正常

    /**
     * Written by recoveryFactorySet after the 1D frames; dataTypeFor2D goes out last, through
     * sendCommand.
     */
    static byte[] defaultSetting2D = new byte[] {};
    static byte[] dataTypeFor2D = new byte[] {};

    // NL SE-M3096
    static String defaultSetting2D_NLSEM3096 = "";
    /**
     * Joined as open + data type + close into one US-ASCII write during recoveryFactorySet.
     */
    static String opensettingStr_NLSEM3096 = "";
    static String closesettingStr_NLSEM3096 = "";
    static String dataTypeFor2D_NLSEM3096 = "";

    ScanGpio scanGpio = new ScanGpio();
    /**
     * False while a configuration thread is sending frames; set true after that thread's last
     * sleep.
     */
    boolean alowReciveData = false;

    /**
     * Time of the latest scan() call; triggers less than 300 ms apart are dropped.
     */
    private long last = 0;

    public PDA3505Manager(String device, int baudrate) {
        super(device, baudrate);
    }

    @Override
    public void setModuleFlag(int whichModule) {
        // The flag codes keep device and baudrate as they were. Codes 8 and 9 switch scan-head
        // power without changing moduleFlag, and code 9 cuts power before dropping the scan line.
        // openSerialPort runs for every value, so a power toggle also reopens the port and repeats
        // the current module's handshake.
        switch (whichModule) {

        case 0:
            moduleFlag = ISerialPort.ModuleFlag.PRINTER;
            break;
        case 1:
            moduleFlag = ISerialPort.ModuleFlag.PSAM;
            break;
        case 2:
            moduleFlag = ISerialPort.ModuleFlag.MAGNETIC_STRIPE_CARD;
            break;
        case 3:
            moduleFlag = ISerialPort.ModuleFlag.CUSTOMERSCREEN;
            break;

        case 4:
            moduleFlag = ISerialPort.ModuleFlag.SCANNER;
            break;

        case 7:
            // maybe someone will make use of serialport.
            moduleFlag = ISerialPort.ModuleFlag.SERIALPORT;
            break;

        case 8:
            // module power on
            scanGpio.openPower();
            break;

        case 9:
            // module power off
            scanGpio.closePower();
            scanGpio.closeScan();
            break;
        }

        openSerialPort();
    }

    @Override
    public boolean openSerialPort() {
        if(!mSerialPort.open(device, baudrate)){
            return false;
        }
        switch (moduleFlag) {
        case PRINTER:
            permitPrint();
            break;
        case SCANNER:
            // Entering scanner mode sends the 0x1e 0x03 frame, the same one closeSerialPort sends
            // when leaving printer mode, followed by an empty write.
            closeSerialBefore();
            mSerialPort.WriteByteArray(new byte[] {});
            break;
        }

        return true;
    }

    private void permitPrint() {

        // Sends the 0x1B 0x26 0x00 frame twice, 100 ms apart. It then reads any pending data with
        // an empty WriteGetData, waits 200 ms, and sends the 0x1e 0x04 frame, reading its reply.
        // The replies are decoded into str but do not change what openSerialPort returns.
        for (int i = 0; i < 2; i++) {
            mSerialPort.WriteByteArray(new byte[] {0x1B, 0x26, 0x00});
            SystemClock.sleep(100);
        }
        byte[] result = mSerialPort.WriteGetData(new byte[] {});
        String str = null;
        try {
            str = new String(result, "utf-8");

            SystemClock.sleep(200);
            result = mSerialPort.WriteGetData(new byte[] {0x1e, 0x04, 0x00, (byte)0xbf, (byte)0xd8, (byte)0xd6, (byte)0xc6});
            str = new String(result, "utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean closeSerialPort() {
        // Only printer mode sends the 0x1e 0x03 frame before BaseManager01 closes the port.
        switch (moduleFlag) {
        case PRINTER:
            closeSerialBefore();
            break;
        }
        return super.closeSerialPort();
    }

    private void closeSerialBefore() {
        // Sends only when the port is already open, so unlike write it never opens the port
        // itself.
        if(mSerialPort.isOpen){
            byte[] result = mSerialPort.WriteGetData(new byte[] {0x1e, 0x03, 0x00, (byte)0xbf, (byte)0xd8, (byte)0xd6, (byte)0xc6});
            String str = null;
            try {
                str = new String(result, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * do need open or close hareware power
     */
    @Override
    public void openScan(boolean powerOn) {
        // The scan line is dropped before any power change in both directions.
        if (powerOn) {
            scanGpio.closeScan();
            scanGpio.openPower();
        } else {
            scanGpio.closeScan();
            scanGpio.closePower();
        }
    }

    @Override
    public void dataAppendEnter(boolean carriageReturnAuto) {}

    @Override
    public void appendRingTone(boolean buzzAuto) {}

    /**
     * do need support continue scan
     */
    @Override
    public void continueScan(boolean isContinue) {

        // A separate thread keeps the 1 to 1.2 s of sleeps off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                alowReciveData = false;
                // Both modes power-cycle the head before one nine-byte frame; the frames differ in
                // their seventh and last bytes. The continuous branch adds 100 ms settles and an
                // extra empty write.
                if (isContinue) {
                    scanGpio.closeScan();
                    scanGpio.closePower();
                    scanGpio.openPower();
                    SystemClock.sleep(100);

                    write(new byte[] {0x07, (byte)0xc6, 0x04, 0x08, 0x00, (byte)0x8a, 0x04, (byte)0xfe, (byte)0x99});
                    SystemClock.sleep(100);
                    write(new byte[] {});

                } else {
                    scanGpio.closeScan();
                    scanGpio.closePower();
                    scanGpio.openPower();
                    write(new byte[] {0x07, (byte)0xc6, 0x04, 0x08, 0x00, (byte)0x8a, 0x02, (byte)0xfe, (byte)0x9b});
                }
                // Keeps incoming data blocked for one more second after the final frame.
                SystemClock.sleep(1000);
                alowReciveData = true;
            }
        }).start();

    }

    @Override
    public void scanRepeatHint(boolean remind) {}

    /**
     * do need default arguments to set scan head model.
     */
    @Override
    public void recoveryFactorySet(boolean set) {
        // At least 8 s of fixed sleeps (2 + 1 + 2 + 1 + 2 s, plus 20 ms in sendCommand) run here
        // off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                alowReciveData = false;
                /** just setting 2d,don't relate with 1d */
                try {
                    // Encoding or write failures in this 2D block are caught and ignored, so the
                    // 1D frames still follow.
                    write(defaultSetting2D_NLSEM3096.getBytes("US-ASCII"));
                    SystemClock.sleep(2000);

                    String cmd = opensettingStr_NLSEM3096 + dataTypeFor2D_NLSEM3096 + closesettingStr_NLSEM3096;
                    write(cmd.getBytes("US-ASCII"));
                } catch (Exception e) {/*NullPointerException OR UnsupportedEncodingException*/}

                SystemClock.sleep(1000);

                /** just setting 1d */
                write(defaultSetting1D);
                SystemClock.sleep(2000);
                // Three 1D frames go out back to back; the second matches dataTypeFor1D byte for
                // byte.
                write(new byte[]{0x07, (byte)0xc6, 0x04, 0x08, 0x00, (byte)0x8a, 0x08, (byte)0xfe, (byte)0x95});
                write(new byte[]{0x07, (byte)0xc6, 0x04, 0x08, 0x00, (byte)0xeb, 0x07, (byte)0xfe, 0x35});    //强制输出GBK编码
                write(ack_nak_protocol1D);
                SystemClock.sleep(1000);

                write(defaultSetting2D);
                write(new byte[] {});
                SystemClock.sleep(2000);
                // Its reply is discarded; only then is received data allowed again.
                sendCommand(dataTypeFor2D);
                alowReciveData = true;
            }
        }).start();
    }

    @Override
    public byte[] sendCommand(byte[] command) {
        // Because write and writeBackData each send an empty frame first, the port sees: empty,
        // three zeros, a 20 ms pause, empty, then the command, whose reply is returned.
        write(new byte[] {0x0, 0x0, 0x0});
        SystemClock.sleep(20);
        return writeBackData(command);
    }

    @Override
    public void scan() {
        // Calls closer than 300 ms to the previous one are ignored, but last still moves. Example:
        // calls at 1000, 1250 and 1500 ms trigger only at 1000.
        if (System.currentTimeMillis() - last > 300) {
            scanGpio.openScan();
        }
        last = System.currentTimeMillis();
    }

    @Override
    public void openPower() {
        scanGpio.openPower();
    }

    @Override
    public void closePower() {
        scanGpio.closePower();
    }

    @Override
    public void closeScan() {
        // Drops the scan line, then closes the port, which sends the close frame first in printer
        // mode; power is untouched.
        scanGpio.closeScan();
        closeSerialPort();
    }

    // write or writeBackData on the serial port, sending a leading frame before the data
    public void write(byte[] bt){
        // When the port is closed, it is reopened with the current device and baudrate whatever
        // the result of open.
        if (!mSerialPort.isOpen) {
            mSerialPort.open(device, baudrate);
        }
        // Each call therefore sends two frames, the empty one and then bt, even when bt is itself
        // empty.
        mSerialPort.WriteByteArray(new byte[]{});
        mSerialPort.WriteByteArray(bt);
    }
    public byte []writeBackData(byte[] bt){
        // Does not open the port itself; sendCommand's preceding write does that.
        mSerialPort.WriteByteArray(new byte[]{});
        return mSerialPort.WriteGetData(bt);
    }

    @Override
    public int OpenCard(int _cardLocation) {
        return super.OpenCard(_cardLocation);
    }
}
