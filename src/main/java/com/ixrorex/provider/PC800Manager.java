/*
 * Drives one serial-port unit that acts as a receipt printer, card reader or customer display,
 * depending on the inherited moduleFlag. Opening the port runs setup for that module: the printer
 * needs a reply handshake, and the screen is sent a fixed command. Display calls fit bitmaps to
 * the 480x272 panel, turn them into raw RGB_565 bytes and queue the writes on one worker thread,
 * so frames go out one at a time in the order they were asked for. Card commands are framed byte
 * arrays passed to SendData, and ResetCard reuses the slot saved by OpenCard, so OpenCard must run
 * first.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;

import com.ixrorex.cscreen.BitmapLib;
import com.ixrorex.printer.BarcodeCreater;
import com.ixrorex.printer.PrintService;
import com.ixrorex.provider.i.ICustomerScreen;
import com.ixrorex.utils.StringUtility;
import com.ixrorex.utils.ThumbnailUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PC800Manager extends BaseManager01 implements ICustomerScreen{
	private static final String TAG = PC800Manager.class.getSimpleName();
	/**
	 * Panel size in pixels; centring, padding and shrinking in the display methods all work
	 * against these two values.
	 */
	int screenWidth = 480;
	int screenHeight = 272;
	/** sends the pictures one after another, away from the caller's thread */
	private final ExecutorService screenWorker = Executors.newSingleThreadExecutor();
	
	public PC800Manager(String device, int baudrate) {
		super(device, baudrate);
	}

	@Override
	public boolean openSerialPort() {
		// If the open fails, no module setup is sent.
		if (!mSerialPort.open(device, baudrate))
			return false;
		//每个模块自己初始化逻辑
		switch (moduleFlag) {
		case PRINTER:
			permitPrint();
			Log.e(TAG, device+baudrate);
			break;
		case CUSTOMERSCREEN:
			mSerialPort.WriteByteArray(new byte[] { 0x1E, 0x02, 0x00 });
			mSerialPort.WriteByteArray(new byte[] { 0x1E, 0x02, 0x00 });
			mSerialPort.WriteByteArray(new byte[] { 0x1E, 0x02, 0x00 });
			break;
		default:break;
		}
		return true;
	}
	@Override
	public boolean closeSerialPort() {
		switch (moduleFlag) {
		case PRINTER:
			closePrinter();
			break;
		default:
			break;
		}
		// closePrinter may already have closed the port, and then this returns true without
		// calling the base close; otherwise the base class does the close.
		return !mSerialPort.isOpen || super.closeSerialPort();
	}
	
	public byte getPrinterStatus(){
		// Returns the first reply byte, or 0 when nothing came back, so a real status of 0 looks
		// the same as no reply; a null reply also triggers getPrinterInfo.
		byte[] recv = mSerialPort.WriteGetData(new byte[] { 0x1B , 0x77 });
		if (recv == null || recv.length<0) {
			getPrinterInfo();
			}
		return  (recv != null && recv.length>0)?  recv[0]:0;
	}
	
	@Override
	public int OpenCard(int _cardLocation) {
		cardLocation=_cardLocation;
		// Each frame is 0xAA, a two-byte payload length, the payload and then 0x55; here the same
		// 6-byte frame (length 2, payload 01 01) is sent twice in one 12-byte write.
		byte[] PowerOnBytes =new byte[12];
		PowerOnBytes[0]= (byte) 0xAA;
		PowerOnBytes[1]=0x00;
		PowerOnBytes[2]=0x02;
		PowerOnBytes[3]=0x01;
		PowerOnBytes[4]=0x01;
		PowerOnBytes[5]= 0x55;
		PowerOnBytes[6]= (byte) 0xAA;
		PowerOnBytes[7]=0x00;
		PowerOnBytes[8]=0x02;
		PowerOnBytes[9]=0x01;
		PowerOnBytes[10]=0x01;
		PowerOnBytes[11]=0x55;
		byte[] rec=SendData(PowerOnBytes);
		if (rec != null && rec.length > 0) {
			Log.e(TAG, "OpenCard:" +StringUtility.ByteArrayToString(rec, rec.length));
			// The first reply byte is returned as the status; no reply gives 0.
			return rec[0];
		}
		return 0;
	}

	@Override
	public int CloseCard() {
		if (mSerialPort != null) {
			byte[] PowerOffBytes = new byte[6];
			PowerOffBytes[0] = (byte) 0xAA;
			PowerOffBytes[1] = 0x00;
			PowerOffBytes[2] = 0x02;
			PowerOffBytes[3] = 0x01;
			PowerOffBytes[4] = 0x00;
			PowerOffBytes[5] = 0x55;
			byte[] rec = SendData(PowerOffBytes);
			if (rec != null && rec.length > 0) {
				Log.e(TAG, "CloseCard:"+StringUtility.ByteArrayToString(rec, rec.length));
			}
			// The port is closed whatever the reply was, and 1 is returned whenever the port
			// object exists.
			mSerialPort.closePort();
			return 1;
		}
		return 0;
	}

	@Override
	public byte[] ResetCard(int power) {
		byte[] btInit = new byte[7];
		btInit[0] = (byte) 0xAA;
		btInit[1] = 0x00;
		btInit[2] = 0x03;
		btInit[3] = 0x02;
		// Length 0x03 covers the three payload bytes; location and power are cut to one byte each,
		// so a power of 300 is sent as 44.
		btInit[4] = (byte) cardLocation;
		btInit[5] = (byte) power;
		btInit[6] = 0x55;
		return SendData(btInit);
	}

	    @Override
	    public void openBackLight(byte btFlg) {  
	    	if (mSerialPort != null&&mSerialPort.isOpen) {
            	byte[] btBackLight = { 0x1B , 0x70 , btFlg };
                mSerialPort.WriteNoSleep(btBackLight);
			}else {
				Log.e(TAG,"device is null or closed");
			}
	    }
	
	public boolean ShowRGB565ImageCenter(Bitmap bitmapSrc) {
		// The offsets centre the image, for example 200x100 is placed at x=(480-200)/2=140,
		// y=(272-100)/2=86.
		ShowRGB565Image(bitmapSrc, (screenWidth - bitmapSrc.getWidth()) / 2, (screenHeight - bitmapSrc.getHeight()) / 2,bitmapSrc.getWidth(),bitmapSrc.getHeight());
		return true;
	}
	
	@Override
	public boolean ShowRGB565Image(final Bitmap bitmapSrc) {
		// adjustBitmap pads or shrinks the image; the window is always the full panel, 0,0 to
		// 479,271.
		Bitmap bitmap=adjustBitmap(bitmapSrc);
		ShowRGB565Image(bitmap, 0, 0,screenWidth,screenHeight);
		return true;
	}

	@Override
	public boolean ShowRGB565Image(final Bitmap bitmapSrc, final int x, final int y, final int width, final int height) {
		// The work is only queued, so true is returned before any byte is written and says nothing
		// about delivery.
		screenWorker.execute(new Runnable() {	
			@Override
			public void run() {
				openBackLight((byte)1);//亮屏
				Bitmap bitmap = null;
				if (mSerialPort == null || !mSerialPort.isOpen) {
					Log.e(TAG,"device is null or closed");
				}
		
					 Matrix matrix = new Matrix();
					 bitmap = Bitmap.createBitmap(bitmapSrc, 0, 0, bitmapSrc.getWidth(),bitmapSrc.getHeight(), matrix,true);
				// copy() makes a new bitmap, so the recycle below frees only that copy and not the
				// caller's source.
				bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
				byte[] imageArray = Bitmap2Bytes(bitmap);
				bitmap.recycle();
				bitmap = null;

				final int x0 = x;
				final int y0 = y;
				// The corners are inclusive: x=0 with width=480 gives x1=479.
				final int x1 = width + x - 1;
				final int y1 = height + y - 1;
				// Each coordinate is sent high byte first: 300 becomes 0x01, 0x2C.
				final byte[] x0Array = new byte[] { (byte) (x0 >>> 8), (byte) (x0 & 0x00FF) };
				final byte[] x1Array = new byte[] { (byte) (x1 >>> 8), (byte) (x1 & 0x00FF) };
				final byte[] y0Array = new byte[] { (byte) (y0 >>> 8), (byte) (y0 & 0x00FF) };
				final byte[] y1Array = new byte[] { (byte) (y1 >>> 8), (byte) (y1 & 0x00FF) };

				mSerialPort.WriteNoSleep(new byte[] {});

				// 左上角X、右下角X、左上角Y、右下角Y坐标
				mSerialPort.WriteNoSleep(x0Array);
				mSerialPort.WriteNoSleep(x1Array);
				mSerialPort.WriteNoSleep(y0Array);
				mSerialPort.WriteNoSleep(y1Array);

				// For a 480-wide RGB_565 frame that is 960 bytes per row times 272 rows, 261,120
				// bytes.
				mSerialPort.WriteNoSleep(imageArray);
			}
		});
		return true;
	}

	@Override
	public boolean UpdateLogo(final String path) {
		screenWorker.execute(new Runnable() {
			@Override
			public void run() {
				openBackLight((byte)1);//亮屏
				Bitmap mBitmap=BitmapFactory.decodeFile(path);
				// A file that is missing or cannot be decoded stops the update with only a log
				// line.
				if (mBitmap == null) {
					Log.e(TAG, "cannot decode " + path);
					return;
				}
				Bitmap bitmap = adjustBitmap(mBitmap);
				if (mSerialPort != null&&mSerialPort.isOpen) {
					bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
					byte[] imageArray = Bitmap2Bytes(bitmap);
					bitmap.recycle();
					bitmap = null;
					// A fixed 5-byte logo header comes before the whole-frame pixels; no window
					// coordinates are sent.
					mSerialPort.WriteNoSleep(new byte[]{0x1b,0x74,0x03,(byte)0xfc,0x00});
					mSerialPort.WriteNoSleep(imageArray);
				}else {
					Log.e(TAG,"device is null or closed");
				}
			}
		});
		return true;
	}

	@Override
	public boolean ShowDotImage(final int BackColor, final int ForeColor, final Bitmap bitmapSrc) {
		screenWorker.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmapTMP = null;
				openBackLight((byte)1);//亮屏
				if (mSerialPort == null || !mSerialPort.isOpen) {
					Log.e(TAG,"device is null or closed");
				}
				// Images that fit are kept at their own size with no padding; only larger ones are
				// shrunk to the panel.
				if (bitmapSrc.getWidth() <= screenWidth && bitmapSrc.getHeight() <= screenHeight) {
					bitmapTMP = bitmapSrc.copy(Bitmap.Config.RGB_565, true);
				} else {
					bitmapTMP = ThumbnailUtils.extractThumbnail(bitmapSrc, screenWidth,
							screenHeight);		//会自动缩放到480*272
				}
				// A second copy is made so the temporary one can be recycled; the caller's source
				// is never recycled here.
				Bitmap bitmap = bitmapTMP.copy(Bitmap.Config.RGB_565, true);
				bitmapTMP.recycle();
				
				// Only the low 16 bits of each colour are sent, high byte first: 0xF800 becomes F8
				// 00.
				final byte[] BackColorArray = new byte[] {  (byte) (BackColor >>> 8), (byte) (BackColor & 0x00FF) };
				final byte[] FrontColorArray = new byte[] {(byte) (ForeColor >>> 8), (byte) (ForeColor & 0x00FF)};
				byte[] imageArray = BitmapLib.getBitmapData(bitmap);
				
				bitmap.recycle();
				bitmap = null;
				
				// The order is an empty write, the background colour, the foreground colour, then
				// the data from BitmapLib.
				mSerialPort.WriteNoSleep(new byte[] {});
				mSerialPort.WriteNoSleep(BackColorArray);
				mSerialPort.WriteNoSleep(FrontColorArray);
				mSerialPort.WriteNoSleep(imageArray);
			}
		});
		return true;
	}

	@Override
	public boolean UpdateLogo(final Bitmap mBitmap) {
			screenWorker.execute(new Runnable() {
				@Override
				public void run() {
					openBackLight((byte)1);//亮屏
					// Like the path version, but with the caller's bitmap; when it is already
					// panel size, adjustBitmap returns it as is, and only the copy below is
					// recycled.
					Bitmap bitmap=adjustBitmap(mBitmap);
					
					if (mSerialPort != null&&mSerialPort.isOpen) {
						bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
						byte[] imageArray = Bitmap2Bytes(bitmap);
						bitmap.recycle();
						bitmap = null;
						mSerialPort.WriteNoSleep(new byte[]{0x1b,0x74,0x03,(byte)0xfc,0x00});
						mSerialPort.WriteNoSleep(imageArray);
					}else {
						Log.e(TAG,"device is null or closed");
					}
				}
			});
		return true;
	}

	
	public void permitPrint() {
		byte[] result = null;
		// Polls up to five times, 100 ms apart, for a UTF-8 reply that contains "Enable", then
		// sends the fixed command up to five times. If every try fails it returns without
		// reporting the failure.
		for (int i = 0; i < 5; i++) {
			result = mSerialPort.WriteGetData(new byte[] { });
			if (result != null) {
				String resultStr = null;
				try {
					resultStr = new String(result, "utf-8");
					if (resultStr.contains("Enable")) {
						SystemClock.sleep(100);
						for (int j = 0; j < 5; j++) {
							result = mSerialPort.WriteGetData(new byte[] { 0x1E, 0x04, 0x00, (byte) 0xbf, (byte) 0xd8, (byte) 0xd6, (byte) 0xc6 });
							if (result != null) {
								resultStr = new String(result, "utf-8");
								// A reply that contains "second" makes the loop send the command
								// again; any other non-null reply ends the handshake.
								if (!resultStr.contains("second")) {
									return;
								}
							}
						}
					}
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}
			// Reached after a missing reply or five failed sends, so the outer poll starts again.
			SystemClock.sleep(100);
		}
	}
	
	public  boolean closePrinter(){
		if (mSerialPort.isOpen) {
			byte[] result = null;
			for (int i = 0; i < 5; i++) {
				// The port is closed only when a reply contains "Disable", and closePort's result
				// is returned; otherwise the result is false and the port stays open for
				// closeSerialPort to close.
				result = mSerialPort.WriteGetData(new byte[] { 0x1E, 0x03, 0x00, (byte) 0xBF, (byte) 0xD8, (byte) 0xD6, (byte) 0xC6 });// 返回："Disable"
				if (result != null) {
					String resultStr = null;
					try {
						resultStr = new String(result, "utf-8");
						if (resultStr.contains("Disable")) {
							return mSerialPort.closePort();
						}else {
							continue;
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}
	
	private static byte [] Bitmap2Bytes(Bitmap bm) {
		 // The buffer holds rowBytes times height bytes, and its backing array is returned with no
		 // copy.
		 int size = bm.getRowBytes() * bm.getHeight();
		 ByteBuffer byteBuffer = ByteBuffer.allocate(size);
		 bm.copyPixelsToBuffer(byteBuffer);
		 return byteBuffer.array();
		 }
		
	private Bitmap adjustBitmap(Bitmap bitmapSrc){
		Bitmap bitmap=null;
		// A bitmap of exactly 480x272 is returned as the same object. A smaller one is centred on
		// a new black 480x272 canvas, so 400x200 is drawn at (40,36). Anything wider or taller is
		// shrunk by extractThumbnail.
		if (bitmapSrc.getWidth()<= screenWidth	&&bitmapSrc.getHeight()<=screenHeight) {			//如果小于界面宽度的背景色为黑色；大于的话，自动缩放
			if (bitmapSrc.getWidth()>= screenWidth	&&bitmapSrc.getHeight()>=screenHeight) {
				bitmap = bitmapSrc;
			}else {
				 bitmap = Bitmap.createBitmap(screenWidth,screenHeight, Bitmap.Config.RGB_565); 
				   Canvas canvas = new Canvas(bitmap); 
				   Paint mPaint = new Paint(); 
				   canvas.drawColor(Color.BLACK); 
				   canvas.drawBitmap(bitmapSrc, (screenWidth-bitmapSrc.getWidth())/2, (screenHeight-bitmapSrc.getHeight())/2, mPaint); 
			}
		}else {
			bitmap = ThumbnailUtils
					.extractThumbnail(bitmapSrc, screenWidth, screenHeight);		//会自动缩放到480*272
		}
		 return bitmap;
		 
	}
	
	@Override
	public boolean printBitmap(Bitmap bitmap) {
		// PrintService.imageWidth is static, so this value also holds for every later PrintService
		// user.
		PrintService.imageWidth = 72;
		return sendRAWData(printservice.getImage(bitmap));
	}

	@Override
	public boolean printBitmapAlgin(Bitmap bitmap	,int width    , int height   ,int position  ) {
		PrintService.imageWidth = 72;
		// The width argument is always replaced with 576 before the picture is positioned.
		width = 576;
		Bitmap mBitmap = PrintService.adjustPicturePosion(bitmap	,width    ,height   ,position  );
		return sendRAWData(printservice.getImage(mBitmap));
	}

	@Override
	public Bitmap createBarCode(Context context, String data, int codeFormat, int width, int height, boolean displyText) {
		// The same static width is set here even though only a barcode bitmap is made.
		PrintService.imageWidth = 72;
		return BarcodeCreater.creatBarcode2(context, data,width, height, displyText, codeFormat);

	}

	@Override
	public Bitmap createQRCode(String data, int width, int height) {
		PrintService.imageWidth = 72;
		return BarcodeCreater.encode2dAsBitmap(data, width, height);

	}
	
}
