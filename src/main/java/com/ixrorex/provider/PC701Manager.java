/*
 * Manages a printer on a serial port. Opening only logs the device, and closing acts only in
 * printer mode. WritePackage sends short buffers in one write. It splits longer ones into 100-byte
 * chunks and pauses after each until PrintService.isFull clears.
 */
package com.ixrorex.provider;

import android.util.Log;

import com.ixrorex.printer.PrintService;

public class PC701Manager extends BaseManager01
{
	private static final String TAG = PC701Manager.class.getSimpleName();

	public PC701Manager(String device,int baudrate)
	{
		super(device,baudrate);

	}

	@Override
	public boolean openSerialPort()
	{
		if (mSerialPort.open(device,baudrate))
		{
			switch (this.moduleFlag)
			{

			case PRINTER:
			{
				Log.e(TAG, device + baudrate);

			}
				break;

			}
			return true;
		}
		else
			return false;
	}

	@Override
	public boolean closeSerialPort()
	{
		switch (this.moduleFlag)
		{
		case PRINTER:
		{
			mSerialPort.closePort();
		}
			break;
		}
		return false;
	}

	@Override
	public synchronized boolean WritePackage(byte[] buffer)
	{
		// Holds both this object's monitor and lock1, so only one writer at a time is on the port.
		synchronized (lock1)
		{

			if (!mSerialPort.isOpen)
				return false;

			int sendSize = 100;

			// checkPrinterAvailable runs only for buffers longer than 100 bytes.
			if (buffer.length > sendSize)
				checkPrinterAvailable();

			if (buffer.length <= sendSize)
			{
				mSerialPort.WriteByteArray(buffer);
				android.os.SystemClock.sleep(50);
				return true;
			}
			else
			{
				// A 250-byte buffer goes out as 100, 100 and 50 bytes. After each chunk, isFull is
				// polled up to 100 times at 10 ms, about one second at most, before the next chunk
				// goes regardless.
				for (int j = 0; j < buffer.length; j += sendSize)
				{
					byte[] btPackage = new byte[sendSize];
					if ((buffer.length - j) < sendSize)
							btPackage = new byte[buffer.length - j];
					System.arraycopy(buffer, j, btPackage, 0, btPackage.length);
					mSerialPort.WriteByteArray(btPackage);
					android.os.SystemClock.sleep(10);
					for (int i = 0; i < 100; i++)
					{						
						if (PrintService.isFull)
						{
							try
							{
								Thread.sleep(10);
							}
							catch (InterruptedException e)
							{
								Log.e(TAG, e.getMessage());
							}
						}
						else
							break;
					}
				}

				return true;
			}
		}
	}
}
