/*
 * Stand-in for the device's serial-port library (android.serialport.api), written for builds and
 * tests off the device; the device supplies the real one, and this file is left out of the jar.
 * It opens the device path as a file for reading and writing; the baud rate is kept, not applied.
 */
package android.serialport.api;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SerialPort {
    private static final String TAG = "SerialPort";
    /** every wait sleeps in these steps: under Robolectric the clocks of android.* classes stand still */
    private static final int STEP_MS = 5;
    /** how long an answer, or a read of getInputStream(), waits for its first byte */
    private static final int ANSWER_TIMEOUT_MS = 200;
    /** how long the line stays quiet before an answer counts as complete */
    private static final int QUIET_MS = 30;

    /** this port's listener; it stays across close and reopen until it is set to null */
    private volatile SerialPortDataReceived dataReceived;

    public volatile boolean isOpen = false;
    private String device;
    private int baudrate;
    private volatile FileInputStream input;
    private FileOutputStream output;
    /** what comes in while WriteGetData waits */
    private ByteArrayOutputStream answer;
    /** set once getInputStream() hands the port to a caller that reads it itself */
    private boolean readByCaller;

    public SerialPort() {
        this(SerialPortParam.Path, 115200);
    }

    public SerialPort(String device, int baudrate) {
        this.device = device;
        this.baudrate = baudrate;
    }

    public void setOnserialportDataReceived(SerialPortDataReceived listener) {
        dataReceived = listener;
    }

    public boolean open() {
        return open(device, baudrate);
    }

    public synchronized boolean open(String device, int baudrate) {
        if (isOpen) {
            return true;
        }
        try {
            input = new FileInputStream(device);
            output = new FileOutputStream(device);
        } catch (IOException e) {
            Log.e(TAG, "open " + device + ": " + e.getMessage());
            release();
            return false;
        }
        this.device = device;
        this.baudrate = baudrate;
        readByCaller = false;
        isOpen = true;
        final FileInputStream in = input;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(in);
            }
        }, "SerialPort " + device);
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public synchronized boolean closePort() {
        isOpen = false;
        release();
        return true;
    }

    private void release() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close " + device + ": " + e.getMessage());
        }
        input = null;
        output = null;
    }

    /** Hands what comes in to a waiting WriteGetData, else to the listener, until the port closes. */
    private void readLoop(FileInputStream in) {
        byte[] buffer = new byte[4096];
        try {
            while (in == input) {
                int size = 0;
                synchronized (this) {
                    if (!readByCaller && in.available() > 0) {
                        size = in.read(buffer);
                    }
                    if (size > 0 && answer != null) {
                        answer.write(buffer, 0, size);
                        continue;
                    }
                }
                SerialPortDataReceived listener = dataReceived;
                if (size <= 0) {
                    pause();
                } else if (listener != null) {
                    listener.onDataReceivedListener(Arrays.copyOf(buffer, size), size);
                }
            }
        } catch (IOException e) {
            // the port was closed under the read
        }
    }

    public void WriteByteArray(byte[] data) {
        FileOutputStream out = output;
        if (!isOpen || data.length == 0) {
            return;
        }
        try {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "write " + device + ": " + e.getMessage());
        }
    }

    public void WriteNoSleep(byte[] data) {
        WriteByteArray(data);
    }

    /** Writes data, then returns what the device sends back until the line goes quiet; empty when nothing comes. */
    public byte[] WriteGetData(byte[] data) {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        synchronized (this) {
            if (!isOpen) {
                return new byte[0];
            }
            answer = got;
        }
        WriteByteArray(data);
        int size = 0;
        int idle = 0;
        while (idle < (size == 0 ? ANSWER_TIMEOUT_MS : QUIET_MS)) {
            pause();
            if (got.size() == size) {
                idle += STEP_MS;
            } else {
                size = got.size();
                idle = 0;
            }
        }
        synchronized (this) {
            answer = null;
            return got.toByteArray();
        }
    }

    /** The port's input for a caller that reads it itself; the listener gets nothing until the port is reopened. */
    public InputStream getInputStream() {
        final FileInputStream in;
        synchronized (this) {
            readByCaller = true;
            in = input;
        }
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
            }

            /** Waits a while for data, as a serial port with a read timeout does; 0 when none came. */
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                for (int waited = 0; in.available() == 0; waited += STEP_MS) {
                    if (waited >= ANSWER_TIMEOUT_MS) {
                        return 0;
                    }
                    pause();
                }
                return in.read(buffer, offset, Math.min(length, in.available()));
            }
        };
    }

    public OutputStream getOutputStream() {
        return output;
    }

    private static void pause() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
