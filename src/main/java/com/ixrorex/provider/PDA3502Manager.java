/*
 * Drives a handheld terminal's serial-attached modules: a barcode scanner configured with byte
 * commands, a card reader spoken to in framed commands, and an ID-card reader read through a find,
 * select and read sequence. setModuleFlag maps an integer to a module, or switches the device
 * model through devInfo, and then opens the serial port. openSerialPort does module-specific
 * setup; for IDCARD it captures the port's streams, which sendBuffer and readBuffer later use.
 * Scanner commands go through write, which sends an empty array before each payload. ID-card steps
 * each hold deviceLock and add their diagnostics to logStr.
 */
package com.ixrorex.provider;

import android.os.SystemClock;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.device.DeviceInfo;
import com.ixrorex.device.PDA3502;
import com.ixrorex.idcard.id3502.IDCardInfo;
import com.ixrorex.idcard.id3502.IDCardReaderRetData;
import com.ixrorex.idcard.id3502.IDCardReaderSendData;
import com.ixrorex.provider.i.IIdCard;
import com.ixrorex.provider.i.IScanner;
import com.ixrorex.provider.i.ISerialPort;
import com.ixrorex.utils.StringUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDA3502Manager extends BaseManager01 implements IScanner, IIdCard {
    
    static byte[] defaultSetting1D = new byte[] { (byte) 0x04, (byte) 0xC8, (byte) 0x04, (byte) 0x00, (byte) 0xFF,
            (byte) 0x30 };

    static byte[] dataTypeFor1D = new byte[] { (byte) 0x07, (byte) 0xC6, (byte) 0x04, (byte) 0x08, (byte) 0x00,
            (byte) 0xEB, (byte) 0x07, (byte) 0xFE, (byte) 0x35, };

    static byte[] ack_nak_protocol1D = new byte[] { (byte) 0x07, (byte) 0xC6, (byte) 0x04, (byte) 0x08, (byte) 0x00,
            (byte) 0x9F, (byte) 0x00, (byte) 0xFE, (byte) 0x88, };
    
    /**
     * Written by recoveryFactorySet; dataTypeFor2D goes through sendCommand, so its reply is read
     * back and then dropped.
     */
    static byte[] defaultSetting2D = new byte[] {};

    static byte[] dataTypeFor2D = new byte[] {};

    // NLSEM3096 settings
    static String defaultSetting2D_NLSEM3096 = "";
    /**
     * recoveryFactorySet joins open + dataType + close into one string and sends it as a single
     * US-ASCII write.
     */
    static String opensettingStr_NLSEM3096 = "";
    static String closesettingStr_NLSEM3096 = "";
    static String dataTypeFor2D_NLSEM3096 = "";
    
    /**
     * Static, so it is shared by every manager instance; cases 8 and 9 of setModuleFlag switch the
     * model on it.
     */
    public static DeviceInfo devInfo = new PDA3502();
  
    @Override
    public void setModuleFlag(int moduleFlag) {
        // Values 4, 5 and any unmatched value leave moduleFlag as it was, and so do 8 and 9. For
        // example, setModuleFlag(8) turns the model on and then reopens the port with the
        // previously chosen module.
        switch (moduleFlag) {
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
            case 6:
                this.moduleFlag = ISerialPort.ModuleFlag.IDCARD;
                break;
            case 7:
                this.moduleFlag = ISerialPort.ModuleFlag.SERIALPORT;
                break;

            // device model on / off
            case 8:
                devInfo.openModel();
                break;
            case 9:
                devInfo.closeModel();
                break;
            default:
                break;
        }

        // Runs for every value, including 8, 9 and unmatched ones.
        openSerialPort();
    }

    @Override
    public boolean openSerialPort() {

        // device and baudrate come from the constructor. If opening fails, no module setup runs
        // and the stream fields keep their earlier values.
        if (!mSerialPort.open(device, baudrate))
            return false;
        
        switch (moduleFlag) {
        case MAGNETIC_STRIPE_CARD:
            break;
        case PRINTER:
            // Sends the same 3-byte command twice, 100 ms apart; its third byte stays zero.
            for (int i = 0; i < 2; i++) {
                byte[] sendData = new byte[3];
                sendData[0] = 0x1b;
                sendData[1] = 0x26;
                mSerialPort.WriteByteArray(sendData);
                SystemClock.sleep(100);
            }
            break;
        case PSAM:
            break;

        case IDCARD:
            // Only the IDCARD path fills these streams. With any other module they keep their
            // earlier values, initially null, and sendBuffer then reports failure.
            outputStream = mSerialPort.getOutputStream();
            inputStream = mSerialPort.getInputStream();

            break;

        default:
            break;
        }
        return true;
    }
    
    
    @Override
    public boolean closeSerialPort() {
        switch (moduleFlag) {
        case PRINTER:
            mSerialPort.WriteByteArray(new byte[] {});
            break;
        default:
            break;
        }
        return super.closeSerialPort();
    }
    
    /**
     * Held by findCard, selectCard and readCard so that their request and reply exchanges on the
     * shared streams do not interleave.
     */
    protected Object deviceLock = new Object();

    /**
     * Collects diagnostics. controlDevice and readCard sometimes assign it instead of appending,
     * which drops earlier text.
     */
    String logStr = "";

    /**
     * Cleared while continueScan and recoveryFactorySet reconfigure the scanner on a background
     * thread, and set again after their final delay.
     */
    boolean alowReciveData = false;

    /**
     * Time of the most recent scan() call, used for its 500 ms spacing check.
     */
    private long last = 0;

    public PDA3502Manager(String device, int baudrate) {
        super(device, baudrate);
    }

    @Override
    public void openScan(boolean isOpen) {
        if (isOpen) {
            // The scan line is closed in both branches; opening only restores power.
            scanGpio.closeScan();
            scanGpio.openPower();
        } else {
            scanGpio.closeScan();
            scanGpio.closePower();
        }
    }

    @Override
    public void dataAppendEnter(boolean isOpen) {
    }

    @Override
    public void appendRingTone(boolean isOpen) {
    }

    @Override
    public void continueScan(final boolean continueScan) {

        // Runs on a new thread so the sleeps do not block the caller. The method returns before
        // the scanner is reconfigured: about 1.2 s in continuous mode, 1 s otherwise.
        new Thread(new Runnable() {

            @Override
            public void run() {
                alowReciveData = false;
                if (continueScan) {

                    // Power is cycled before the mode command. Only the continuous branch waits
                    // 100 ms after power-on and again after the command.
                    scanGpio.closeScan();
                    scanGpio.closePower();

                    scanGpio.openPower();
                    SystemClock.sleep(100);
                    write(new byte[] { (byte) 0x07, (byte) 0xC6, (byte) 0x04, (byte) 0x08, (byte) 0x00, (byte) 0x8A,
                            (byte) 0x04, (byte) 0xFE, (byte) 0x99, });
                    SystemClock.sleep(100);
                    write(new byte[] {});
                } else {
                    scanGpio.closeScan();
                    scanGpio.closePower();

                    scanGpio.openPower();
                    write(new byte[] { (byte) 0x07, (byte) 0xC6, (byte) 0x04, (byte) 0x08, (byte) 0x00, (byte) 0x8A,
                            (byte) 0x02, (byte) 0xFE, (byte) 0x9B, });
                }
                SystemClock.sleep(1000);
                alowReciveData = true;
            }
        }).start();

    }

    @Override
    public void scanRepeatHint(boolean isOpen) {
    }

    @Override
    public void recoveryFactorySet(boolean default2DModel) {

        // The sleeps add up to about 8 s (2000 + 1000 + 2000 + 1000 + 2000 ms, plus 20 ms inside
        // sendCommand) before alowReciveData is set again.
        new Thread(new Runnable() {

            @Override
            public void run() {
                alowReciveData = false;
                // Only the ASCII writes are inside the try. An encoding error or any exception
                // they raise is swallowed, and the byte-command steps still run.
                try {
                    write(defaultSetting2D_NLSEM3096.getBytes("US-ASCII"));
                    SystemClock.sleep(2000);
                    String dataStr = opensettingStr_NLSEM3096 + dataTypeFor2D_NLSEM3096 + closesettingStr_NLSEM3096;
                    write(dataStr.getBytes("US-ASCII"));
                } catch (Exception e) {
                }
                SystemClock.sleep(1000);
                write(defaultSetting1D);
                SystemClock.sleep(2000);
                write(new byte[] { (byte) 0x07, (byte) 0xC6, (byte) 0x04, (byte) 0x08, (byte) 0x00, (byte) 0x8A,
                        (byte) 0x08, (byte) 0xFE, (byte) 0x95, });
                write(new byte[] { (byte) 0x07, (byte) 0xC6, (byte) 0x04, (byte) 0x08, (byte) 0x00, (byte) 0xEB,
                        (byte) 0x07, (byte) 0xFE, (byte) 0x35, });
                write(ack_nak_protocol1D);
                SystemClock.sleep(1000);
                write(defaultSetting2D);
                write(new byte[] {});
                SystemClock.sleep(2000);
                sendCommand(dataTypeFor2D);
                alowReciveData = true;
            }
        }).start();
    }

    @Override
    public byte[] sendCommand(byte[] data) {
        // Three zero bytes go out first, then 20 ms pass before the payload is written. Whatever
        // WriteGetData returns is passed back to the caller.
        write(new byte[3]);
        SystemClock.sleep(20);
        return writeBackData(data);
    }

    @Override
    public void scan() {

        // Sends only when more than 500 ms have passed since the previous call. last is updated on
        // every call, including skipped ones, so calls every 300 ms (t = 0, 300, 600) trigger at 0
        // only: at 600 the gap is 300.
        if (System.currentTimeMillis() - last > 500) {
            // The sequence is three zero bytes, a 6-byte command, then two further writes, each 20
            // ms apart. Every write is also preceded by an empty array through write().
            write(new byte[3]);
            SystemClock.sleep(20);
            write(new byte[] { 0x04, (byte) 0xe4, 0x04, 0x00, (byte) 0xff, 0x14 });
            SystemClock.sleep(20);
            write(new byte[] {});
            SystemClock.sleep(20);
            write(new byte[] {});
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
        // This closes the serial port itself, not only the scanner.
        write(new byte[] {});
        closeSerialPort();
    }

    @Override
    public int OpenCard(int _cardLocation) {
        // Sets the static SerialPortParam.Path and reopens the port, then checks isOpen rather
        // than the result of open.
        SerialPortParam.Path = this.device;
        mSerialPort.closePort();
        mSerialPort.open(this.device, baudrate);
        if (!mSerialPort.isOpen)
            return 0;
        // Saved for ResetCard. The frame is 0xAA, a 2-byte length (3), command 0x01, the slot,
        // 0x01, and 0x55.
        cardLocation = _cardLocation;
        byte[] bt = new byte[7];
        bt[0] = (byte) 0xAA;
        bt[1] = 0x00;
        bt[2] = 0x03;
        bt[3] = 0x01;
        bt[4] = (byte) cardLocation;
        bt[5] = 0x01;
        bt[6] = 0x55;
        byte[] rec = SendData(bt);
        if (rec == null || rec.length <= 0)
            return 0;
        
        Log.e("PDA3502Manger", "OpenCard:" + StringUtility.ByteArrayToString(rec, rec.length));
        // Returns the first reply byte after SendData has stripped its status byte, sign-extended
        // (0xFF becomes -1). It returns 0 when the port is not open or no reply came.
        return rec[0];
    }

    @Override
    public int CloseCard() {
        // Returns 1 only when it actually closed the port.
        if (mSerialPort == null)
            return 0;
        if (!mSerialPort.isOpen)
            return 0;
        mSerialPort.closePort();
        return 1;
    }

    @Override
    public byte[] ResetCard(int slot) {
        byte[] bt = new byte[6];
        bt[0] = (byte) 0xAA;
        bt[1] = 0x00;
        bt[2] = 0x02;
        bt[3] = 0x02;
        // Uses cardLocation saved by OpenCard, not the slot argument. The length field of 2 counts
        // the command byte and the slot.
        bt[4] = (byte) cardLocation;
        bt[5] = 0x55;
        return SendData(bt);
    }

    @Override
    public byte[] CardApdu(byte[] cmd) {
        // The length counts the 0x03 command byte plus the payload. A 5-byte cmd gives len 6 and a
        // 10-byte frame: AA 00 06 03, five payload bytes, then 55.
        int len = cmd.length + 1;
        byte[] bt = new byte[len + 4];
        int index = 0;
        bt[index++] = (byte) 0xAA;
        // Big-endian length: a 300-byte cmd gives len 301 = 0x012D, sent as 0x01 0x2D.
        bt[index++] = (byte) (len >>> 8);
        bt[index++] = (byte) (len & 0xFF);
        bt[index++] = 0x03;
        System.arraycopy(cmd, 0, bt, index, cmd.length);
        bt[bt.length - 1] = 0x55;
        return SendData(bt);
    }

    @Override
    public byte[] SendData(byte[] send) {
        if (mSerialPort != null && mSerialPort.isOpen) {
            // Adds a 3-byte prefix before the frame. Replies of 0 or 1 byte are returned as
            // copies. Longer replies are returned without their first byte only when that byte is
            // 0x01: {01, 90, 00} becomes {90, 00}, and {02, ...} gives null.
            byte[] btSend = new byte[send.length + 3];
            btSend[0] = 0x1B;
            btSend[1] = 0x26;
            btSend[2] = 0x01;
            System.arraycopy(send, 0, btSend, 3, send.length);
            byte[] tempbt = mSerialPort.WriteGetData(btSend);
            if (tempbt == null)
                return null;
            byte[] recData = null;
            if (tempbt.length < 2) {
                recData = new byte[tempbt.length];
                System.arraycopy(tempbt, 0, recData, 0, recData.length);
                return recData;
            }
            if (tempbt[0] == 0x01) {
                recData = new byte[tempbt.length - 1];
                System.arraycopy(tempbt, 1, recData, 0, recData.length);
                return recData;
            }
        }
        return null;
    }

    public void write(byte[] bt) {
        // Each payload is preceded by an empty write, in both write and writeBackData.
        mSerialPort.WriteByteArray(new byte[] {});
        mSerialPort.WriteByteArray(bt);
    }

    public byte[] writeBackData(byte[] bt) {
        mSerialPort.WriteByteArray(new byte[] {});
        return mSerialPort.WriteGetData(bt);
    }

    	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	
	/**
	 * Lowercase digits; bytesToHexString uppercases the result at the end.
	 */
	private static final char[] HexCode = "0123456789abcdef".toCharArray();

	@Override
	public String getIdentifyInfo() {

		String result = "";
		// Runs find, then select, then read in extended mode (1); any failure returns an empty
		// string. Each step takes deviceLock separately.
		boolean ret = findCard();
		if (!ret) {
			return result;
		}

		ret = selectCard();
		if (!ret) {
			// selected failed.
			return result;
		}
		IDCardInfo idCardInfo = new IDCardInfo();
		ret = readCard(1, idCardInfo);
		if (!ret) {
			// read card failed.
			return result;
		}
		// The fields are joined with no separators, except a label placed before the issuing
		// department.
		result = "" + idCardInfo.getId() + "" + idCardInfo.getName() + "" + idCardInfo.getSex() + ""
				+ idCardInfo.getNation() + "" + idCardInfo.getAddress() + "，签发机关：" + idCardInfo.getDepart() + ""
				+ idCardInfo.getValidityTime();

		return result;

	}

    /*
     * 检卡
     */
    public boolean findCard() {
        synchronized (deviceLock) {
            IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
            IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
            // Success requires sw3 0x9f here, while select and read expect 0x90.
            idCardReaderSendData.setCmd((byte) 0x20);
            idCardReaderSendData.setPara((byte) 0x01);

            boolean ret = controlDevice(idCardReaderSendData, idCardReaderRetData, 2000);
            if (!ret || (idCardReaderRetData.getSw3() != (byte) 0x9f)) {
                // 寻卡失败
                logStr += "findCard fail, ret=" + ret;
                return false;
            }

            return true;
        }
    }

    private boolean controlDevice(IDCardReaderSendData idCardReaderSendData,
            IDCardReaderRetData idCardReaderRetData, int timeout) {
        // The request is packed into a buffer of exactly getPacketLen bytes. If packing fails,
        // nothing is sent.
        int length = idCardReaderSendData.getPacketLen();
        byte[] inbuf = new byte[length];
        byte[] outbuf = new byte[1024 * 4];
        if (!idCardReaderSendData.packet(inbuf)) {
            logStr = "controlDevice fail, idCardReaderSendData packet fail";
            Log.e("", logStr);
            return false;
        }

        if (sendBuffer(inbuf)) {
            long tickStart = System.currentTimeMillis();
            // Reading starts by waiting for min_len bytes. preGetDataLen then gives the full frame
            // length, which replaces totalsize, and the loop stops once that many bytes have
            // arrived.
            int totalsize = IDCardReaderRetData.min_len;
            int readSize = 0;
            int realLen = 0;
            // The timeout is checked only between reads, so a blocking read can stretch the wait
            // past 2000 ms.
            while (System.currentTimeMillis() - tickStart < timeout) {
                byte[] tempBuffer = new byte[1024 * 4];
                int size = readBuffer(tempBuffer);
                if (size > 0) {
                    System.arraycopy(tempBuffer, 0, outbuf, readSize, size);
                    readSize += size;
                }

                if (realLen == 0 && readSize >= totalsize) {
                    realLen = idCardReaderRetData.preGetDataLen(outbuf);
                    totalsize = realLen;
                }

                if (readSize >= totalsize) {
                    logStr += "" + readSize + "";
                    Log.e("", logStr);
                    break;
                }
            }

            // False when the timeout ends before a full frame has arrived or when unPacket rejects
            // it.
            if (readSize < totalsize) {
                logStr += "readsize=" + readSize + ",totalsize = " + totalsize;
                return false;
            }

            if (!idCardReaderRetData.unPacket(outbuf)) {
                logStr += "readsize=" + readSize + ",totalsize = " + totalsize;
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    private boolean sendBuffer(byte[] buffer) {
        try {
            if (null != outputStream) {
            	// Writes an empty array, then polls single bytes up to 100 times, 1 ms apart, for
            	// 0x03. Other bytes are read and discarded. If 0x03 never comes, it returns false
            	// without sending the request.
            	outputStream.write(new byte[] {});
            	
            	for (int i = 0; i < 100; i++) {
            		byte[] data = new byte[1];
            		if(readBuffer(data) > 0 && data[0] == 0x03)
            		{
            			outputStream.write(buffer);
            			return true;
            		}
            		SystemClock.sleep(1);
            	}
            	
            } else {
                logStr += "sendBuffer fail, outputStream is null ";
                return false;
            }
        } catch (IOException e1) {
            e1.printStackTrace();

            logStr += "sendBuffer fail, err = " + e1.getMessage();
            return false;
        }

        return false;
    }

    private int readBuffer(byte[] buffer) {
        int size = 0;

        try {
            // Returns the byte count, or 0 after an IOException. A -1 end-of-stream result fails
            // the callers' size > 0 checks, so it counts as no data.
            size = inputStream.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();

            logStr += "readBuffer fail, err = " + e.getMessage();
            return 0;
        }

        return size;
    }

    /*
     * 选卡
     */
    public boolean selectCard() {
        synchronized (deviceLock) {
            IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
            IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
            idCardReaderSendData.setCmd((byte) 0x20);
            idCardReaderSendData.setPara((byte) 0x02);

            boolean ret = controlDevice(idCardReaderSendData, idCardReaderRetData, 2000);
            if (!ret || (idCardReaderRetData.getSw3() != (byte) 0x90)) {
                // 选卡失败
                logStr += "selectCard fail, ret=" + ret;
                return false;
            }

            return true;
        }
    }

    /*
     * 读卡 参数： 读卡模式：0 基本模式、 1 扩展模式 idCardInfo:读到的身份证信息
     */
    public boolean readCard(int model, IDCardInfo idCardInfo) {
        synchronized (deviceLock) {
            IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
            IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
            idCardReaderSendData.setCmd((byte) 0x30);
            // Mode 0 uses para 0x01 with unPacket, and mode 1 uses 0x10 with unPacketExt. Any
            // other mode fails before any I/O.
            if (model == 0) {
                idCardReaderSendData.setPara((byte) 0x01);
            } else if (model == 1) {
                idCardReaderSendData.setPara((byte) 0x10);
            } else {
                // 非法参数
                logStr += "readCard fail, action=" + model;
                return false;
            }

            boolean ret = controlDevice(idCardReaderSendData, idCardReaderRetData, 2000);
            if (!ret || (idCardReaderRetData.getSw3() != (byte) 0x90)) {
                // 读卡失败
                return false;
            }

            // Copies getDataLen bytes of payload into cardinfo, which is then parsed into
            // idCardInfo.
            int length = idCardReaderRetData.getDataLen();
            byte[] cardinfo = new byte[length];
            idCardReaderRetData.getData(cardinfo);
            logStr += "cardinfo length = " + length;

            int unpacketlen = 0;
            if (model == 0) {
                unpacketlen = idCardInfo.unPacket(cardinfo, length);
            } else if (model == 1) {
                unpacketlen = idCardInfo.unPacketExt(cardinfo, length);
            }

            // The parsed length is put at the front of logStr. True is returned whatever
            // unpacketlen is.
            logStr = "unpacket len =" + unpacketlen + logStr;
            return true;
        }
    }

    /**
	 * Convert byte[] to hex string.
	 * 
	 * @param bytes
	 *            byte[] data
	 * @return hex string
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// The nibbles are masked after the shift, so sign extension does not matter: 0xAB
			// gives 'a' and 'b', and after uppercasing "AB". A null array gives an empty string.
			sb.append(HexCode[(bytes[i] >>> 4) & 0x0F]);
			sb.append(HexCode[bytes[i] & 0x0F]);
		}
		return sb.toString().toUpperCase();
	}
}
