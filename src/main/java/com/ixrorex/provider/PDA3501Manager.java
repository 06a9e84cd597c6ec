/*
 * Drives a barcode scan engine through GPIO lines for power and trigger, and through a serial port
 * for configuration bytes. continueScan and recoveryFactorySet each start a background thread. The
 * thread clears alowReciveData, sends a timed command sequence with sleeps between steps, then
 * sets the flag again. scan debounces trigger pulses. openPower and closePower replace mSerialPort
 * with a new instance, so a reference to the earlier port object no longer points at the port in
 * use.
 */
package com.ixrorex.provider;

import android.os.SystemClock;
import android.serialport.api.SerialPort;

import com.ixrorex.provider.i.IScanner;
import com.ixrorex.scanner.ScanGpio;
import com.zkc.i2ctools.i2c;

public class PDA3501Manager extends BaseManager implements IScanner {
	ScanGpio scanGpio = new ScanGpio();
	/**
	 * Set to false while a background configuration thread runs and back to true when it ends;
	 * this class only writes it.
	 */
	boolean alowReciveData = false;
	protected static final String TAG = "PDA3501Manager";
	public PDA3501Manager(String device, int baudrate) {
		super(device, baudrate);
	}
	@Override
	public boolean openSerialPort() {
		if (!mSerialPort.open(device, baudrate)) {
			return false;
		}
		switch (moduleFlag) {
		default:
			break;
		}
		return true;
	}
	@Override
	public void openScan(boolean isOpenLaser) {
		if(isOpenLaser){
			scanGpio.closeScan();
			scanGpio.openPower();
		}else{
			scanGpio.closeScan();
			scanGpio.closePower();
		}
	}

	@Override
	public void dataAppendEnter(boolean status) {
	}
	@Override
	public void appendRingTone(boolean status) {
		
	}
	@Override
	public void continueScan(final boolean isContinue) {
		// Both branches power-cycle the engine and then send one nine-byte command; the continuous
		// branch also waits 100 ms around that command and sends a second one.
		new Thread(new Runnable() {
			@Override
			public void run() {
				alowReciveData = false;
				if(isContinue){
					scanGpio.closeScan();
					scanGpio.closePower();
					scanGpio.openPower();
					SystemClock.sleep(100);
					write(new byte[]{0x07, (byte) 0xc6, 0x04, 0x08, 0x00, (byte) 0x8a, 0x04, (byte) 0xfe, (byte) 0x99});
					SystemClock.sleep(100);
					write(new byte[]{0x1b, '3'});
				}else{
					scanGpio.closeScan();
					scanGpio.closePower();
					scanGpio.openPower();
					write(new byte[]{0x07, (byte) 0xc6, 0x04, 0x08, 0x00,(byte) 0x8a, 0x02, (byte) 0xfe, (byte) 0x9b});
				}
				// The fixed 1000 ms wait comes before data is accepted again.
				SystemClock.sleep(1000);
				alowReciveData = true;
			}
		}).start(); 
	}
	@Override
	public void scanRepeatHint(boolean status) {
		
	}
	@Override
	public void recoveryFactorySet(final boolean isOpenLaser) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				alowReciveData = false;
				try {
					write(defaultSetting2D_NLSEM3096.getBytes("US-ASCII"));
					SystemClock.sleep(2000);
					String cmd = opensettingStr_NLSEM3096 + dataTypeFor2D_NLSEM3096 + closesettingStr_NLSEM3096;
					write(cmd.getBytes("US-ASCII"));
				} catch (Exception e) {
				}
				SystemClock.sleep(1000);
				write(defaultSetting1D);
				SystemClock.sleep(2000);
				write(new byte[] { 0x07, (byte) 0xc6, 0x04, 0x08, 0x00,(byte) 0x8a, 0x08, (byte) 0xfe, (byte) 0x95});
				write(dataTypeFor1D);
				write(ack_nak_protocol1D);
				SystemClock.sleep(1000);
				write(defaultSetting2D);
				write(new byte[] { 0x16, 0x54, 0x0D });
				SystemClock.sleep(2000);
				// Goes through sendCommand, so three zero bytes come first; the reply it returns
				// is dropped.
				sendCommand(dataTypeFor2D);
				alowReciveData = true;
			}
		}).start();
	}

	@Override
	public byte[] sendCommand(byte[] bt) {
		write(new byte[3]);
		SystemClock.sleep(20);
		return writeBackData(bt);
	}

	public void write(byte[] bt) {
		// Reopens a closed port before each write; the result of open is not checked.
		if (!mSerialPort.isOpen) {
			mSerialPort.open(device, baudrate);
		}
		mSerialPort.WriteByteArray(bt);
	}

	public byte[] writeBackData(byte[] b) {
		return mSerialPort.WriteGetData(b);
	}

	static byte[] defaultSetting1D = new byte[] { 0x04, (byte) 0xc8, 0x04, 0x00, (byte) 0xff, 0x30 };
	static byte[] dataTypeFor1D = new byte[] { 0x07, (byte) 0xc6, 0x04, 0x08, 0x00,(byte) 0xeb, 0x07, (byte) 0xfe, 0x35 };
	static byte[] ack_nak_protocol1D = new byte[] { 0x07,  (byte) 0xc6, 0x04, 0x08, 0x00,(byte) 0x9f,0x00, (byte) 0xfe, (byte) 0x88};
	static byte[] defaultSetting2D = new byte[] { 0x16, 0x4D, 0x0D, 0x25, 0x25, 0x25, 0x44, 0x45, 0x46, 0x2E };
	static byte[] dataTypeFor2D = new byte[] { 0x16, 0x4D, 0x0D, 0x38, 0x32, 0x30, 0x32, 0x44, 0x30, 0x31, 0x2E };

	static String defaultSetting2D_NLSEM3096 = "NLS0001000;";
 	static String opensettingStr_NLSEM3096 = "NLS0006010;";
	static String closesettingStr_NLSEM3096 = "NLS0006000;";
	static String dataTypeFor2D_NLSEM3096 = "NLS0310000=0x0D0A;";
	private static i2c i2c = new i2c();
	private long last = 0;
	@Override
	public void scan() {
		// Calls at 0 ms and 150 ms fire only the first, and last updates on every call, so calls
		// made every 150 ms after that never fire.
		if (System.currentTimeMillis() - last > 200) {// 200毫秒之内不连续触发硬件扫描
			scanGpio.openScan();
		}
		last = System.currentTimeMillis();
	}
	@Override
	public void openPower() {
		// The port is rebuilt before power is applied; defaultSetting2D then goes to the port
		// directly rather than through write.
		mSerialPort.closePort();
		mSerialPort = new SerialPort(device, baudrate);
		mSerialPort.open(device, baudrate);
		scanGpio.openPower();
		mSerialPort.WriteByteArray(defaultSetting2D);
	}
	@Override
	public void closePower() {
		mSerialPort.closePort();
		mSerialPort = new SerialPort(device, 115200);
		mSerialPort.open();
		mSerialPort.closePort();
		scanGpio.closePower();
	}
	@Override
	public void closeScan() {
		scanGpio.closeScan();
	}
}
