/*
 * Drives a printer, a card reader and a 480x272 customer screen over one serial port, choosing the
 * module with a numeric flag. setModuleFlag sets moduleFlag and then always calls openSerialPort,
 * which runs the printer handshake (permitPrint) or the screen wake-up writes for that module. The
 * image methods only queue a Runnable on one worker thread and return true at once, so pictures
 * reach the port in the order they were submitted. The card methods build short packets that start
 * with 0xAA and end with 0x55, and hand them to SendData.
 */
package com.ixrorex.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;

import com.ixrorex.cscreen.BitmapLib;
import com.ixrorex.device.DeviceInfo;
import com.ixrorex.device.PC900;
import com.ixrorex.provider.i.ICustomerScreen;
import com.ixrorex.provider.i.ISerialPort;
import com.ixrorex.utils.StringUtility;
import com.ixrorex.utils.ThumbnailUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PC5501Manager extends BaseManager01 implements ICustomerScreen
{

	/**
	 * Static, so every instance shares it; setModuleFlag cases 8 and 9 and closeSerialPort's
	 * printer branch act on it.
	 */
	public static DeviceInfo devInfo = new PC900();

	private static final String TAG = PC5501Manager.class.getSimpleName();

	/**
	 * Screen size in pixels, used for centering and fitting; ShowRGB565ImageCenter places a
	 * 200x100 image at (140, 86).
	 */
	int screenWidth = 480;
	int screenHeight = 272;
	boolean linkToPrinter = true;
	/** sends the pictures one after another, away from the caller's thread */
	private final ExecutorService screenWorker = Executors.newSingleThreadExecutor();
	
	/**
	 * Selecting flag 0 here makes construction open the port and run permitPrint.
	 */
	public PC5501Manager(String device,int baudrate) {
		super(device,baudrate);
		this.setModuleFlag(0);
	}


    @Override
    public void setModuleFlag(int flag)
    {
        // Flags 8 and 9, and any flag not listed, leave moduleFlag as it was, so the
        // openSerialPort call below reopens the port under the previous module.
        switch (flag)
        {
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
            	moduleFlag = ISerialPort.ModuleFlag.SERIALPORT;
                break;
           case 8:
               devInfo.openModel();
               break;
           case 9:
               devInfo.closeModel();
               break;
        }
        openSerialPort();


    }
	
	@Override
	public boolean sendRAWData(byte[] buffer)
	{
		// An empty write and a 50 ms pause come before the payload, and after it comes the same
		// frame that permitPrint and closePrinter send first.
		mSerialPort.WriteNoSleep(new byte[]{});
		SystemClock.sleep(50);
		boolean sent = super.sendRAWData(buffer);
		mSerialPort.WriteNoSleep(new byte[]{0x1E,0x03,0x00,(byte)0xbf,(byte)0xd8,(byte)0xd6,(byte)0xc6});
		return sent;
	}

	@Override
	public boolean openSerialPort()
	{
		// If the open fails, no module handshake runs and false is returned.
		if (mSerialPort.open(device,baudrate))
		{
			switch (moduleFlag)
			{

			case PRINTER:
				{
					permitPrint();
					Log.e(TAG, device + baudrate);

				}
				break;

			case CUSTOMERSCREEN:
				{
					// In screen mode the same three-byte command is written three times in a row.
					mSerialPort.WriteByteArray(new byte[] {0X1E,0X02,0X00});
					mSerialPort.WriteByteArray(new byte[] {0X1E,0X02,0X00});
					mSerialPort.WriteByteArray(new byte[] {0X1E,0X02,0X00});
				}
				
				break;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean closeSerialPort()
	{
		switch (moduleFlag)
		{
		case PRINTER:
			{
				devInfo.closeModel();
				closePrinter();
			}
			break;
		}
		// Short-circuits: when the port is already closed, true is returned and the base close is
		// skipped.
		return !mSerialPort.isOpen || super.closeSerialPort();
	}

	@Override
	public int OpenCard(int _cardLocation)
	{
		// Kept in a field because ResetCard puts it into its packet.
		cardLocation = _cardLocation;
		// the same packet is sent twice
		byte[] btInit = new byte[] { (byte) 0xAA, 0x00, 0x02, 0x01, 0x01, 0x55,
				(byte) 0xAA, 0x00, 0x02, 0x01, 0x01, 0x55
		};
          // The first reply byte is returned sign-extended, so a reply of 0x90 gives -112; a
          // missing or empty reply gives 0.
          byte[] rec= SendData(btInit);
		  if(rec!=null && rec.length >0)
		  {
			  Log.e(TAG, "OpenCard:" + StringUtility.ByteArrayToString(rec, rec.length));
			  return rec[0];
		  }
		  else
		  {
			  return 0;
		  }
          
	}

	@Override
	public int CloseCard()
	{
		if (mSerialPort != null)
		{
			// Unlike OpenCard, this packet is sent once, with 0x00 in place of the second 0x01;
			// the port is closed whether or not a reply comes.
			byte[] btInit = new byte[] { (byte) 0xAA, 0x00, 0x02, 0x01, 0x0, 0x55 };
		  byte[] rec= SendData(btInit);
		  if(rec!=null && rec.length >0)
		  {
			  Log.e(TAG, "CloseCard:" + StringUtility.ByteArrayToString(rec, rec.length));
		  }
			mSerialPort.closePort();
			return 1;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public byte[] ResetCard(int power)
	{
		// The third byte counts the bytes between it and the closing 0x55: here three (0x02,
		// location, power), and two in OpenCard. Location and power are cut to their low 8 bits.
		byte[] btInit = new byte[] { (byte) 0xAA, 0x00, 0x03, 0x02, (byte) cardLocation, (byte) power, 0x55 };
		return SendData(btInit);
	}

	@Override
	public void openBackLight(byte btFlg)
	{
		if (mSerialPort != null && mSerialPort.isOpen)
		{

			// Written without a pause; when the port is closed, only an error is logged.
			byte[] btBackLight = { 0x1B, 0x70, btFlg };
			mSerialPort.WriteNoSleep(btBackLight);
		}
		else
		{
			Log.e(TAG, "device is null or closed");
		}
	}

	public boolean ShowRGB565ImageCenter(Bitmap bitmapSrc)
	{
		// Offsets are half the spare room on each axis; an image wider than 480 gets a negative x.
		ShowRGB565Image(bitmapSrc, (screenWidth - bitmapSrc.getWidth()) / 2, (screenHeight - bitmapSrc.getHeight()) / 2, bitmapSrc.getWidth(), bitmapSrc.getHeight());
		return true;
	}

	@Override
	public boolean ShowRGB565Image(Bitmap bitmapSrc)
	{
		// adjustBitmap makes smaller images exactly 480x272, so the full-screen window below
		// matches the pixel data.
		Bitmap bitmap = adjustBitmap(bitmapSrc);

		ShowRGB565Image(bitmap, 0, 0, screenWidth, screenHeight);
		return true;
	}

	@Override
	public boolean ShowRGB565Image(final Bitmap bitmapSrc, final int x, final int y, final int width, final int height)
	{
		// The work runs later on screenWorker, so the returned true does not report whether the
		// write worked.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				openBackLight((byte) 0x01);
				Bitmap bitmap = null;
				if (mSerialPort == null || !mSerialPort.isOpen)
				{
					Log.e(TAG, "device is null or closed");
				}
				Matrix matrix = new Matrix();
				// After the RGB_565 copy each pixel takes two bytes, so a full 480x272 frame is
				// 261,120 bytes.
				bitmap = Bitmap.createBitmap(bitmapSrc, 0, 0, bitmapSrc.getWidth(), bitmapSrc.getHeight(), matrix, true);
				bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
				byte[] imageArray = Bitmap2Bytes(bitmap);
				bitmap.recycle();
				bitmap = null;

				int x0 = x;
				int y0 = y;
				// The end corners are inclusive: a full-screen window runs from (0,0) to
				// (479,271).
				int x1 = width + x - 1 ;
				int y1 = height + y - 1;
				byte[] x0Array = new byte[2];
				// Each coordinate is sent as two bytes, high byte first; 271 becomes {0x01, 0x0F}.
				x0Array[1] = (byte) (x0 & 0xFF);
				x0Array[0] = (byte) (x0 >>> 8);

				byte[] x1Array = new byte[2];
				x1Array[1] = (byte) (x1 & 0xFF);
				x1Array[0] = (byte) (x1 >>> 8);

				byte[] y0Array = new byte[2];
				y0Array[1] = (byte) (y0 & 0xFF);
				y0Array[0] = (byte) (y0 >>> 8);

				byte[] y1Array = new byte[2];
				y1Array[1] = (byte) (y1 & 0xFF);
				y1Array[0] = (byte) (y1 >>> 8);
				
				mSerialPort.WriteNoSleep(new byte[] {});
				mSerialPort.WriteNoSleep(x0Array);
				mSerialPort.WriteNoSleep(x1Array);
				mSerialPort.WriteNoSleep(y0Array);
				mSerialPort.WriteNoSleep(y1Array);
				mSerialPort.WriteNoSleep(imageArray);
			}
		};
		screenWorker.execute(runnable);
		return true;
	}

	@Override
	public boolean UpdateLogo(final String path)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				openBackLight((byte) 0x01);
				// decodeFile gives null for a missing or undecodable file, and the task then ends
				// after only switching on the backlight.
				Bitmap mBitmap = BitmapFactory.decodeFile(path);
				if (mBitmap == null)
				{
					Log.e(TAG, "cannot decode " + path);
					return;
				}
				Bitmap bitmap = adjustBitmap(mBitmap);

				if (mSerialPort != null && mSerialPort.isOpen)
				{
					bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
					byte[] imageArray = Bitmap2Bytes(bitmap);
					bitmap.recycle();
					bitmap = null;
					// No window coordinates are sent here, unlike ShowRGB565Image; a five-byte
					// header goes straight before the pixels.
					mSerialPort.WriteNoSleep(new byte[] { 0x1B, 0x74, 0x03, (byte) 0xFC, 0x00 });
					mSerialPort.WriteNoSleep(imageArray);
				}
				else
				{
					Log.e(TAG, "device is null or closed");
				}
			}
		};
		screenWorker.execute(runnable);
		return true;
	}

	@Override
	public boolean ShowDotImage(final int BackColor, final int ForeColor, final Bitmap bitmapSrc)
	{

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap bitmapTMP = null;
				openBackLight((byte) 0x01);
				if (mSerialPort == null || !mSerialPort.isOpen)
					Log.e(TAG, "device is null or closed");

				// Images larger than the screen in either direction are thumbnailed; the rest are
				// copied as they are, without padding.
				if (bitmapSrc.getWidth() > screenWidth || bitmapSrc.getHeight() > screenHeight)
				{
					bitmapTMP = ThumbnailUtils.extractThumbnail(bitmapSrc, screenWidth, screenHeight);
				}
				else
					bitmapTMP = bitmapSrc.copy(Bitmap.Config.RGB_565, true);

				Bitmap bitmap = bitmapTMP.copy(Bitmap.Config.RGB_565, true);
				// In the copy branch bitmapTMP is a private copy, so recycling it leaves the
				// caller's bitmap usable.
				bitmapTMP.recycle();

				byte[] backColorArray = new byte[2];
				// Colours go as 16-bit values, high byte first, and higher bits are dropped;
				// 0xF800 becomes {0xF8, 0x00}.
				backColorArray[1] = (byte) (BackColor & 0xFF);
				backColorArray[0] = (byte) (BackColor >>> 8);

				byte[] foreColorArray = new byte[2];
				foreColorArray[1] = (byte) (ForeColor & 0xFF);
				foreColorArray[0] = (byte) (ForeColor >>> 8);

				byte[] imageArray = BitmapLib.getBitmapData(bitmap);
				bitmap.recycle();
				bitmap = null;

				mSerialPort.WriteNoSleep(new byte[] {});
				mSerialPort.WriteNoSleep(backColorArray);
				mSerialPort.WriteNoSleep(foreColorArray);
				mSerialPort.WriteNoSleep(imageArray);
			}
		};
		screenWorker.execute(runnable);
		return true;
	}

	@Override
	public boolean UpdateLogo(final Bitmap mBitmap)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				openBackLight((byte) 0x01);
				Bitmap bitmap = adjustBitmap(mBitmap);

				if (mSerialPort != null && mSerialPort.isOpen)
				{
					// adjustBitmap may return the caller's own bitmap, but only this copy is
					// recycled, so the caller's object stays valid.
					bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
					byte[] imageArray = Bitmap2Bytes(bitmap);
					bitmap.recycle();
					bitmap = null;
					mSerialPort.WriteNoSleep(new byte[] { 0x1B, 0x74, 0x03, (byte) 0xFC, 0x00 });
					mSerialPort.WriteNoSleep(imageArray);
				}
				else
				{
					Log.e(TAG, "device is null or closed");
				}
			}
		};
		screenWorker.execute(runnable);
		return true;
	}

	/**
	 * Makes up to five attempts with the first frame. After any reply it waits 100 ms and sends
	 * the second frame up to five times. It returns once an empty write also gets a reply. If all
	 * five outer attempts fail, it gives up silently after a 100 ms pause each time.
	 */
	public void permitPrint()
	{
		byte[] btRet = null;
		String s = null;
		for (int i = 0; i < 5; i++)
		{
			btRet = mSerialPort.WriteGetData(new byte[] { 0x1E, 0x03,0x00, (byte) 0xbf, (byte) 0xd8, (byte) 0xd6, (byte) 0xc6});
			if (btRet != null)
			{
				try
				{
					s = new String(btRet, "utf-8");
					SystemClock.sleep(100);
					for (int j = 0; j < 5; j++)
					{
						byte[] btRet1 = mSerialPort.WriteGetData(new byte[] { 0x1E, 0x04, 0x00, (byte) 0xbf, (byte) 0xd8, (byte) 0xd6, (byte) 0xc6});
						if (btRet1 != null)
						{
							s = new String(btRet1, "utf-8");
							btRet = mSerialPort.WriteGetData(new byte[] {});
							if (btRet != null)
								return;
						}
					}
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
			SystemClock.sleep(100);
		}
	}

	public boolean closePrinter()
	{
		// The port is closed only when one of up to five replies contains "Disable"; otherwise, or
		// when the port is already closed, false is returned.
		if (mSerialPort.isOpen)
		{
			boolean isOK = false;
			byte[] btRet = null;
			for (int i = 0; i < 5; i++)
			{
				btRet = mSerialPort.WriteGetData(new byte[] { 0x1E, 0x03, 0x00, (byte) 0xbf, (byte) 0xd8, (byte) 0xd6, (byte) 0xc6 });
				if (btRet != null)
				{
					String s = null;
					try
					{
						s = new String(btRet, "utf-8");
						if (s.contains("Disable"))
						{
							isOK = true;
							break;
						}
						else
						{
							isOK = false;
						}
					}
					catch (UnsupportedEncodingException ex)
					{
						ex.printStackTrace();
					}
				}
			}

			if (isOK)
			{
				return mSerialPort.closePort();
			}
		}
		return false;
	}

	private static byte[] Bitmap2Bytes(Bitmap bitmap)
	{
		// Copies the raw pixels in the bitmap's own layout, row by row, and returns the buffer's
		// whole backing array.
		int size = bitmap.getRowBytes() * bitmap.getHeight();
		ByteBuffer byteBuffer = ByteBuffer.allocate(size);
		bitmap.copyPixelsToBuffer(byteBuffer);
		return byteBuffer.array();
	}

	/**
	 * Fits the bitmap to the screen: larger images are thumbnailed, smaller ones are centered on black.
	 * 
	 * @param bitmapSrc
	 * @return
	 */
	private Bitmap adjustBitmap(Bitmap bitmapSrc)
	{
		Bitmap bitmap = null;
		// A 480x300 image goes to the thumbnail branch, and a 400x272 one is drawn on black at
		// left 40, top 0. An exact 480x272 bitmap comes back as the same object.
		if (bitmapSrc.getWidth() > screenWidth || bitmapSrc.getHeight() > screenHeight)
		{
			bitmap = ThumbnailUtils.extractThumbnail(bitmapSrc, screenWidth, screenHeight);
		}
		else if (bitmapSrc.getWidth() < screenWidth || bitmapSrc.getHeight() < screenHeight)
		{
			bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			canvas.drawColor(Color.BLACK);
			int left = (screenWidth - bitmapSrc.getWidth()) / 2;
			int top = (screenHeight - bitmapSrc.getHeight()) / 2;
			canvas.drawBitmap(bitmapSrc, left, top, paint);
		}
		else
		{
			return bitmapSrc;
		}
		return bitmap;
	}
}
