/*
 * Runs a serial barcode scan engine. The constructor opens the port, registers a listener that
 * appends incoming bytes to btScan, and switches the engine on through ScanGpio. scan() clears the
 * buffer and fires the GPIO trigger. The first chunk that arrives starts ThreadGetData, which
 * waits for the input to go quiet, decodes the bytes and, unless the text is filtered out, sends
 * it to the Handler as SCANNER_DATA_MSG. totalsize is static, so every instance shares the fill
 * count. Power changes replace the port object.
 */
package com.ixrorex.scanner;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.util.Log;

import com.ixrorex.utils.HandlerMessage;

import java.io.UnsupportedEncodingException;

public class BaseScannerHelper {
    protected static final String TAG = "BaseScannerHelper";
    SerialPort serialport = null;
    ScanGpio scanGpio = new ScanGpio();
    byte[] btScan = new byte[1024];
    /**
     * Because this is static, every helper instance shares it. The listener advances it, the
     * reader thread reads it, and scan() and scanGT() reset it to 0.
     */
    static int totalsize = 0;
    public static boolean beginScanning = false;
    private String device;
    private int baudrate;
    private String encoder = "UTF-8";
    boolean received = true;
    /** collects what the scan engine sends; each new port object gets it again */
    private SerialPortDataReceived dataReceived;

    public String getEncoder() {
        return encoder;
    }

    public void setEncoder(String encoder) {
        this.encoder = encoder;
    }

    public BaseScannerHelper(String device, int baudrate, Handler _handler) {
        handler = _handler;
        this.device = device;
        this.baudrate = baudrate;
        serialport = new SerialPort(device, baudrate);
        serialport.open();
        serialport.setOnserialportDataReceived(dataReceived = new SerialPortDataReceived() {
            @Override
            public void onDataReceivedListener(byte[] buffer, int size) {
                byte[] target = btScan;
                // Copies only what fits in the rest of btScan. For example, with 1000 of 1024
                // bytes filled, a 50-byte chunk stores 24 bytes. Once the buffer is full, later
                // chunks are dropped.
                int count = Math.min(Math.min(size, buffer.length), target.length - totalsize);
                if (count <= 0) {
                    return;
                }
                System.arraycopy(buffer, 0, target, totalsize, count);
                // Only the chunk that lands at offset 0 starts a reader thread, so each scan that
                // starts from a reset buffer gets one thread.
                if (totalsize == 0) {
                    new ThreadGetData().start();
                }
                totalsize += count;
            }
        });
        openPower();
    }

    Handler handler;

    // Waits until no new data has arrived for a while, then posts the decoded text
    class ThreadGetData extends Thread {
        @Override
        public void run() {
            super.run();
            beginScanning = false;
            int i = 0;
            int tempTotalSize = 0;
            int sameIndex = 0;
            // Polls every 5 ms. The loop ends after 47 checks in a row with no growth, about 235
            // ms of quiet, or after 5000 polls, about 25 s.
            while (i++ < 5000) {
                if (tempTotalSize == totalsize) {
                    if (sameIndex++ > 45)
                        break;
                } else {
                    sameIndex = 0;
                    tempTotalSize = totalsize;
                }
                SystemClock.sleep(5);
            }
            String codeStr = "";
            try {
                codeStr = new String(btScan, 0, totalsize, "utf-8").trim();
                // This second decode replaces the first one. The text that moves on is therefore
                // decoded with the configured encoder and is not trimmed.
                codeStr = new String(btScan, 0, totalsize, encoder);
                if (codeStr.contains("") ||
                        codeStr.contains("sys pwr autosleep: OFF!")) {
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "ThreadGetData,totalsize:" + totalsize + "," + codeStr);
            // Empty text is never sent to the Handler.
            if (!codeStr.equals("")) {
                Log.e(TAG, "");
                received=true;
                Message msg = handler.obtainMessage();
                msg.what = HandlerMessage.SCANNER_DATA_MSG;
                msg.obj = codeStr;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Passing true powers the engine on and reopens the port; passing false stops any scan and
     * then powers the engine off.
     */
    public void openScan(boolean status) {
        if (status) {
            openPower();
        } else {
            closeScan();
            closePower();
        }
    }

    public void openPower() {
        if (serialport != null) {
            serialport.closePort();
        }
        // Creates a new port object and reattaches the saved listener, so bytes keep reaching
        // btScan after a power cycle.
        serialport = new SerialPort(device, baudrate);
        serialport.setOnserialportDataReceived(dataReceived);
        serialport.open(device, baudrate);
        scanGpio.openPower();
    }

    public void closePower() {
        if (serialport != null) {
            serialport.closePort();
        }
        // Opens and closes a port object at a fixed 115200 whatever the configured rate is. No
        // listener is attached to this object.
        serialport = new SerialPort(device, 115200);
        serialport.open();
        serialport.closePort();
        scanGpio.closePower();
    }

    public void closeScan() {
        scanGpio.closeScan();
    }

    public void close() {
        closeScan();
        closePower();
        closeSerialPort();
    }

    /**
     * Leaves serialport null. write and writeBackData then need openPower to run first, since
     * openPower accepts a null port.
     */
    public void closeSerialPort() {
        serialport.closePort();
        serialport.setOnserialportDataReceived(null);
        serialport = null;
        beginScanning = false;
    }

    long resetTime = 0;

    // Repeated fast triggers power-cycle the scanner, at most once a minute
    public void scan() {
        boolean isFast = isFastClick(300);
        if (isFast) {
            Log.e("reset", "fast");
            long now = System.currentTimeMillis();
            // A fast trigger power-cycles the engine only if more than 60000 ms have passed since
            // the last reset; otherwise it does nothing.
            if (now - resetTime > 1000 * 60) {
                resetTime = now;
                closeScan();
                closePower();
                SystemClock.sleep(300);
                openPower();
                Log.e("reset", "");
            }
        } else {
            // A normal trigger clears the shared count and allocates a fresh 1024-byte buffer
            // before firing, so the listener fills from offset 0.
            totalsize = 0;
            btScan = new byte[1024];
            scanGpio.openScan();
        }
    }

    private boolean isFastClick(long milliSeconds) {
        boolean flag = false;
        long now = System.currentTimeMillis();
        // lastClick moves only on slow clicks, so the 300 ms window is measured from the last
        // accepted click. For example, clicks at t, t+200 and t+400 are accepted, fast, fast.
        if (now - lastClick >= milliSeconds) {
            Log.e("reset", "isFastClick one");
            lastClick = now;
        } else {
            flag = true;
            Log.e("reset", "isFastClick");
        }
        return flag;
    }

    private long lastClick = 0;
    int fastFlag = 1;

    public void scanGT() {
        totalsize = 0;
        // Same as the normal path of scan(), but the smaller buffer caps one read at 500 bytes.
        btScan = new byte[500];
        scanGpio.openScan();
    }

    public byte[] sendCommand(byte[] bytes) {
        // Sends three zero bytes and waits 20 ms, then writes the command and returns whatever the
        // port reads back.
        write(new byte[3]);
        SystemClock.sleep(20);
        return writeBackData(bytes);
    }

    public byte[] sendCommandNoSleep(byte[] bytes) {
        return writeBackData(bytes);
    }

    public void write(byte[] bt) {
        serialport.WriteByteArray(bt);
    }

    public byte[] writeBackData(byte[] bt) {
        return serialport.WriteGetData(bt);
    }
}
