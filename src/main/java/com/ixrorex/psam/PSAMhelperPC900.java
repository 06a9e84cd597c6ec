/*
 * Drives a card reader over a serial port by building byte frames. A frame is 0xAA, a two-byte
 * length, a command byte, the payload and a closing 0x55, as CardApdu builds it. SendData puts 1B
 * 26 01 in front of each frame, writes it and reads the reply in one call. The constructor opens
 * the port. OpenCard records the slot that ResetCard later uses, and CloseCard sends a closing
 * frame before closing the port.
 */
package com.ixrorex.psam;

import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.utils.StringUtility;

public class PSAMhelperPC900 {
    protected static final String TAG = "";
    public SerialPort mSerialPort = null;
    public String device = "";
    public int baudrate = 115200;

    private int cardLocation = 0x00;

    public PSAMhelperPC900(String device, int baudrate) {
        this.device = device;
        this.baudrate = baudrate;
        SerialPortParam.Path = device;
        mSerialPort = new SerialPort();
        mSerialPort.open(device, baudrate);
    }

    public int OpenCard(int cardLocation) {
        this.cardLocation = cardLocation;
        // The same open frame appears twice in one write. The cardLocation argument is only
        // stored; it is not placed in this frame.
        byte[] bt = new byte[]{(byte) 0xAA, 0x00, 0x02, 0x01, 0x01, 0x55, (byte) 0xAA, 0x00, 0x02, 0x01, 0x01, 0x55};
        byte[] rec = SendData(bt);
        if (rec != null && rec.length > 0) {
            Log.e(TAG, "" + StringUtility.ByteArrayToString(rec, rec.length));
            // Returns the first byte that SendData hands back. If there is no reply, or SendData
            // dropped it, the result is 0.
            return rec[0];
        }
        return 0;
    }

    public int CloseCard() {
        if (mSerialPort != null) {
            byte[] bt = new byte[]{(byte) 0xAA, 0x00, 0x02, 0x01, 0x00, 0x55};
            byte[] rec = SendData(bt);
            if (rec != null && rec.length > 0) {
                Log.e(TAG, "" + StringUtility.ByteArrayToString(rec, rec.length));
            }
            mSerialPort.closePort();
            return 1;
        }
        return 0;
    }


    public byte[] ResetCard(int power) {
        // The slot byte comes from the last OpenCard call and is 0x00 if OpenCard was never
        // called. The power value is cut down to its low byte.
        byte[] bt = new byte[]{(byte) 0xAA, 0x00, 0x03, 0x02, (byte) cardLocation, (byte) power, 0x55};
        return SendData(bt);
    }

    public byte[] CardApdu(byte[] data) {
        // The length field counts the command byte plus the payload. For a 5-byte APDU, len is 6
        // and is sent as 00 06. The frame is then 10 bytes: AA 00 06 03, the five payload bytes,
        // and 55.
        int len = data.length + 1;
        byte[] bt = new byte[data.length + 5];
        int index = 0;
        bt[index++] = (byte) 0xAA;
        bt[index++] = (byte) (len >>> 8);
        bt[index++] = (byte) (len & 0x00FF);
        bt[index++] = 0x03;
        System.arraycopy(data, 0, bt, index, data.length);
        bt[bt.length - 1] = 0x55;
        return SendData(bt);
    }

    public int CheckCard(long fd) {
        return -1;
    }

    // Prefixes the frame with 1B 26 01; a reply of two or more bytes must start with 0x01
    public byte[] SendData(byte[] bt) {
        // Reopens the port with the stored device and baudrate whenever isOpen is false. Calls
        // made after CloseCard closed the port therefore still reach the reader.
        if (mSerialPort == null) {
            mSerialPort = new SerialPort();
        }
        if (!mSerialPort.isOpen)
            mSerialPort.open(device, baudrate);

        byte[] btSend = new byte[bt.length + 3];
        btSend[0] = 0x1B;
        btSend[1] = 0x26;
        btSend[2] = 0x01;
        System.arraycopy(bt, 0, btSend, 3, bt.length);
        byte[] tempbt = mSerialPort.WriteGetData(btSend);
        if (tempbt == null)
            return null;
        byte[] recData = null;
        if (tempbt.length < 2) {
            recData = new byte[tempbt.length];
            System.arraycopy(tempbt, 0, recData, 0, recData.length);
        } else {
            // A reply of two or more bytes that does not start with 0x01 leaves recData null.
            // Callers see this the same way as a missing reply.
            if (tempbt[0] == 0x01) {
                recData = new byte[tempbt.length - 1];
                System.arraycopy(tempbt, 1, recData, 0, recData.length);
            }
        }
        return recData;
    }


}
