/*
 * Drives a serial-attached device that serves as both a printer and a card reader. The constructor
 * opens the port and registers a listener that sets the static PrintService flags isFull, getState
 * and printState from the first byte of each incoming packet. Serial card commands are framed as
 * 0xAA, a two-byte length, a command byte, the payload and 0x55, then sent through SendData, which
 * adds a three-byte prefix and unwraps the reply. Print data goes through sendRAWData into
 * WritePackage, which cuts large buffers into chunks and waits while the listener reports the
 * buffer as full. The second group of card methods passes file descriptors straight to PSAMhelper
 * or PSAMhelperV2 and does not touch the serial port.
 */
package com.ixrorex.provider;

import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.io.EmGpio;
import com.ixrorex.printer.PrintService;
import com.ixrorex.provider.i.IPsam;
import com.ixrorex.provider.i.ISerialPort;
import com.ixrorex.psam.PSAMhelper;
import com.ixrorex.psam.PSAMhelperV2;
import com.ixrorex.scanner.ScanGpio;
import com.ixrorex.utils.StringUtility;

public class BaseManager implements ISerialPort,IPsam {

	 private static final String TAG = BaseManager.class.getSimpleName();
	 public String device = "";
	 public int baudrate = 115200;
	 public SerialPort mSerialPort = null;
	 /**
	  * Static, so WritePackage calls from every instance are serialized on the same monitor.
	  */
	 public final static Object lock1 = new Object();
	 public PrintService printservice = new PrintService();
	 /**
	  * Slot number saved by OpenCard and reused by ResetCard, so OpenCard must run first.
	  */
	 public int cardLocation = 0;
	 ScanGpio scanGpio = new ScanGpio();
	 public ModuleFlag moduleFlag = ModuleFlag.DEFAULT;
	 
		public ModuleFlag getModuleFlag() {
			return moduleFlag;
		}
		/**
		 * Codes not in the switch leave moduleFlag unchanged, but the port is reopened in every
		 * case.
		 */
		public void setModuleFlag(int flag) {
			switch(flag){
			case 4:
				moduleFlag = ModuleFlag.SCANNER;
				break;
			case 7:
				moduleFlag = ModuleFlag.SERIALPORT;
				break;
			case 3:
				moduleFlag = ModuleFlag.CUSTOMERSCREEN;
				break;
			case 2:
				moduleFlag = ModuleFlag.MAGNETIC_STRIPE_CARD;
				break;
			case 0:
				moduleFlag = ModuleFlag.PRINTER;
				break;
			case 1:
				moduleFlag = ModuleFlag.PSAM;
				break;
			}
			openSerialPort();
		}
		@Override
		public boolean openSerialPort() {
			return mSerialPort.open(device, baudrate);
			
		}
		@Override
		public boolean closeSerialPort() {
			return mSerialPort.closePort();
		}
		@Override
		public boolean sendRAWData(byte[] buffer) {
			return WritePackage(buffer);
		}
	 public BaseManager(String device, int baudrate) {
		 this.device = device;
		this.baudrate = baudrate;
		SerialPortParam.Path = device;
		mSerialPort = new SerialPort();
		openSerialPort();
		// The listener runs on incoming data, and WritePackage's wait loop depends on it to clear
		// PrintService.isFull; a reply only sets printState while PrintService.getState is true,
		// and that flag is cleared once it is used.
		mSerialPort
				.setOnserialportDataReceived(new SerialPortDataReceived() {

					@Override
					public void onDataReceivedListener(byte[] buffer, int size) {
						Log.i(TAG,  
								"" + StringUtility.ByteArrayToString(buffer, size));
						if (size > 0)
						if (buffer[0] == 0x13) {
							// printer buffer full
							PrintService.isFull = true;
							Log.i(TAG, "");
						} else if (buffer[0] == 0x11) {
							PrintService.isFull = false;
							Log.i(TAG, "");
						} else if (buffer[0] == 0x00) {
							Log.i(TAG, "");
						} else {
							if (PrintService.getState) {
								PrintService.getState = false;
								PrintService.printState = buffer[0];
							}

						}
					}
				});
	}

	
	@Override
	public int OpenCard(int _cardLocation) {
		if (mSerialPort.isOpen) {
			cardLocation = _cardLocation;
			byte[] btInit = new byte[] { (byte) 0xAA, 0x00, 0x03, 0x01,
					(byte) _cardLocation, 0x01, 0x55 };
			byte[] rec = SendData(btInit);
			if (rec != null && rec.length > 0) {

				Log.e(TAG, "" + StringUtility.ByteArrayToString(rec, rec.length));

				return rec[0];
			}
		}
		return 0;
	}

	@Override
	public int CloseCard() {
		if (mSerialPort != null && mSerialPort.isOpen) {
			mSerialPort.closePort();
			return 1;
		}
		return 0;

	}

	@Override
	public byte[] ResetCard(int power) {
		byte[] btInit = new byte[] { (byte) 0xAA, 0x00, 0x02, 0x02,
				(byte) cardLocation, 0x55 };
		return SendData(btInit);
	}

	@Override
	public byte[] CardApdu(byte[] apdu) {
		// The length field counts the command byte plus the APDU. A 4-byte APDU gives len 5 and a
		// 9-byte frame: AA 00 05 03, the four APDU bytes, then 55.
		int len = 1 + apdu.length;// 数据长度+命令
		int index = 0;

		byte[] bt = new byte[5 + apdu.length];
		bt[index++] = (byte) 0xAA;
		bt[index++] = (byte) (len >>> 8);
		bt[index++] = (byte) (len & 255);
		bt[index++] = 3;

		System.arraycopy(apdu, 0, bt, index, apdu.length);
		bt[bt.length - 1] = 0x55;// 结束标志
		return SendData(bt);
	}

	/**
	 * Creates and opens the port on demand. A reply shorter than 2 bytes is returned unchanged, a
	 * reply starting with 0x01 is returned without that byte (01 90 00 becomes 90 00), and any
	 * other reply gives null.
	 */
	public byte[] SendData(byte[] buffer) {
		if (mSerialPort == null) {
			mSerialPort = new SerialPort();
		}
		if (!mSerialPort.isOpen) {
			mSerialPort.open(device, baudrate);
		}
		if (mSerialPort != null && mSerialPort.isOpen) {
			byte[] btSend = new byte[buffer.length + 3];
			btSend[0] = 0x1b;
			btSend[1] = 0x26;
			btSend[2] = 0x01;
			System.arraycopy(buffer, 0, btSend, 3, buffer.length);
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
	/**
	 * Returns false only when the port is closed. Buffers of up to 2000 bytes go out in one write
	 * followed by a 50 ms pause. Larger buffers first poll the printer, then go out in 2000-byte
	 * chunks (4500 bytes become 2000, 2000 and 500). After each chunk it waits up to 100 × 10 ms
	 * while isFull stays set.
	 */
	public synchronized boolean WritePackage(byte[] buffer) {
		synchronized (lock1){
		if (!mSerialPort.isOpen)
			return false;
		int sendSize = 2000;

		if (buffer.length > sendSize)
			checkPrinterAvailable();
		if (buffer.length <= sendSize){
			
			mSerialPort.WriteByteArray(buffer);
			SystemClock.sleep(50);
			return true;
		}
			
		for (int j = 0; j < buffer.length; j = j + sendSize) {
			
			byte[] btPackage = new byte[sendSize];
			if ((buffer.length - j) < sendSize)
				btPackage = new byte[buffer.length - j];						
			System.arraycopy(buffer, j, btPackage, 0, btPackage.length);						
			mSerialPort.WriteByteArray(btPackage);
			// wait while the printer reports its buffer as full
			for(int i = 0; i < 100; i++)
			{
				if(PrintService.isFull)
				{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						Log.e(TAG, e.getMessage());
					}
				}
				else
					break;
			}
		}
		}
		return true;
	}

	@Override
	public boolean checkPrinterAvailable() {

		for (int i = 0; i < 10; i++) {
			if (getPrintFree()) {
				break;
			} else {
				SystemClock.sleep(200);
			}
		}
		return true;
	}

	/**
	 * The printer counts as free only when the first byte of the status reply is 0.
	 */
	private boolean getPrintFree() {
		byte[] bt = mSerialPort.WriteGetData(new byte[] { 0x1b, 0x76 });
		if (bt != null && bt.length > 0 && bt[0] == 0)
			return true;
		return false;
	}

	@Override
	public byte[] sendRAWDataBack(byte[] buffer) {
		return mSerialPort.WriteGetData(buffer);
	}

	@Override
	public int OpenCard2(int[] fd,int slotno){
			return PSAMhelper.OpenCard(fd,slotno);
			
		}
	@Override
	public  int CloseCard(long fd,boolean isV2){
			if (isV2)
			return PSAMhelperV2.CloseCard(fd);
			else
				return	PSAMhelper.CloseCard(fd);
		}
		@Override
		public int ResetCard2(long fd,byte[] atr,int[] AtrLen){		    
			return PSAMhelper.ResetCard(fd,atr,AtrLen);
		}
	
		
		@Override
		public int CardApdu(long fd, byte[] send, int send_length, byte[] recv, int[] recv_length){
		    return PSAMhelper.CardApdu(fd, send, send_length, recv, recv_length);
		}
		@Override
		public int OpenCard3(long fd,int slotno){
			return PSAMhelperV2.OpenCard(fd,slotno);
			
		}
		
		@Override
		public byte[] ResetCard3(long fd,int slotno,int size){		    
			return PSAMhelperV2.ResetCard(fd,slotno,size);
			
		}
		@Override
		public byte[] CardApdu(long fd,byte[] send, int send_length){
			return PSAMhelperV2.CardApdu(fd,send, send_length);
		}

		@Override
		public boolean setGPIO(int JTAG, int index) {
			return EmGpio.setGPIO(JTAG, index);
		}
		@Override
		 public int  Open(){
			 return PSAMhelperV2.Open();
		 
		 	}
		@Override
		public int  Close(long fd){
			
			return PSAMhelperV2.Close(fd);
			
		}
		
		
}
