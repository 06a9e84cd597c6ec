/*
 * Adds printer operations on top of BaseManager. Most methods either build a short command or get
 * encoded bytes from the shared PrintService instance, then send them through sendRAWData, so all
 * output gets WritePackage's chunking and full-buffer waits. Status and firmware queries instead
 * call WriteGetData directly to read a reply. Methods that combine text with styling send the
 * style commands, then the text, then reset typeface, size and sometimes alignment, so later
 * prints start from defaults.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixrorex.printer.BarcodeCreater;
import com.ixrorex.printer.PrintService;
import com.ixrorex.printer.PrinterCommand;
import com.ixrorex.printer.PrinterInfo;
import com.ixrorex.provider.i.IPrinter;

public class BaseManager01 extends BaseManager implements IPrinter {

	public BaseManager01(String device, int baudrate) {
		super(device, baudrate);
	}

	@Override
	public PrinterInfo getPrinterInfo() {

		/*
		 * 1B 76: query printer status
		 */
		
		PrinterInfo piInfo = new PrinterInfo();
		byte[] bt = mSerialPort.WriteGetData(new byte[] { 0x1b, 0x76 });
		if (bt == null || bt.length == 0) {
			bt = mSerialPort.WriteGetData(new byte[] { 0x1b, 0x76 });
		}
		if (bt != null && bt.length > 0) {
			byte b = bt[0];
			byte state = (byte) ((b >> 0) & 0x01);
			byte voltage = (byte) ((b >> 1) & 0x01);
			byte temperature = (byte) ((b >> 2) & 0x01);
			byte paper = (byte) ((b >> 3) & 0x01);
			piInfo.setState(state);
			piInfo.setVoltage(voltage);
			piInfo.setTemperature(temperature);
			piInfo.setPaper(paper);
		}
		return piInfo;
	}

	@Override
	public String getFirmwareVersion() {
		byte[] bt = mSerialPort.WriteGetData(new byte[] { 0x1b, 0x2c });
		if (bt == null)
			return "";
		return new String(bt, 0, bt.length);
	}

	@Override
	public void printerInit() {
		sendRAWData(new byte[] {});
	}

	@Override
	public void printerSelfChecking() {
		sendRAWData(new byte[] { 0x1b, 0x29, 0x09, 0x00, 0x41, 0x0A, 0x41, 0x42, 0x0A, 0x41, 0x42, 0x43, 0x0A });
	}

	@Override
	public void setAlignment(int alignment) {
		switch (alignment) {
		case 0:
			sendRAWData(PrinterCommand.CMD_ALIGN_LEFT);
			break;
		
		case 1:
			sendRAWData(PrinterCommand.CMD_ALIGN_MIDDLE);
			break;
		case 2:
			sendRAWData(PrinterCommand.CMD_ALIGN_RIGHT);
			break;		
		}
	}

	@Override
	public void setTypeface(int type) {
		// Only 0 and 1 are passed through as the command's parameter byte. Other values are
		// ignored.
		if (type == 0 || type==1)
			sendRAWData(new byte[] { 0x1B, 0x4D, (byte) type });
	}

	@Override
	public void setFontSize(int type) {
		if (type == 0 || type==1)
			sendRAWData(new byte[] { 0x1D, 0x21, (byte) type });

		if (type == 2)
			sendRAWData(new byte[] {});

		if (type == 3)
			sendRAWData(new byte[] {});
	}

	@Override
	public boolean printGBKText(String text) {
		byte[] buffer = printservice.getText(text);


	
		return sendRAWData(buffer);
	}

	@Override
	public boolean printUnicodeText(String text) {
	return	sendRAWData(printservice.getTextUnicode(text));
	}

	@Override
	public void printTextWithFont(String text, int typeface, int fontsize) {
		if (typeface == 0) {
			sendRAWData(new byte[] { 0x1B, 0x4D, 0x00 });
			switch (fontsize) {
			case 0:
				sendRAWData(new byte[] { 0x1D, 0x21, 0x00 });
				break;
			case 1:
				sendRAWData(new byte[] {});
				break;
			case 2:
				sendRAWData(new byte[] {});
				break;
			case 3:
				sendRAWData(new byte[] {});
				break;
			default:
				sendRAWData(new byte[] { 0x1D, 0x21, 0x00 });
				break;
			}
		} else if (typeface == 1) {
			sendRAWData(new byte[] {});
			switch (fontsize) {
			case 0:
				sendRAWData(new byte[] { 0x1D, 0x21, 0x00 });
				break;
			case 1:
				sendRAWData(new byte[] {});
				break;
			case 2:
				sendRAWData(new byte[] {});
				break;
			case 3:
				sendRAWData(new byte[] {});
				break;
			default:
				sendRAWData(new byte[] { 0x1D, 0x21, 0x00 });
				break;
			}
		}
		// The text is sent after the style commands so it prints in that style, and the resets
		// that follow keep the style from carrying over to later text.
		sendRAWData(printservice.getText(text));
		setTypeface(0);//恢复默认样式
		setFontSize(0);		
	}

	@Override
	public void printTextAlign(String text, int typeface, int fontsize,int alignment) {
		switch (alignment) {
		case 0: // 居左
			sendRAWData(PrinterCommand.CMD_ALIGN_LEFT);
			break;
		case 1: // 居中
			sendRAWData(PrinterCommand.CMD_ALIGN_MIDDLE);
			break;
		case 2: // 居右
			sendRAWData(PrinterCommand.CMD_ALIGN_RIGHT);
			break;
		}
		
		printTextWithFont(text,typeface,fontsize);
		
		// Alignment is set back to left after the text so later prints are not aligned like this
		// one.
		sendRAWData(PrinterCommand.CMD_ALIGN_LEFT);
		setFontSize(0);
		setTypeface(0);
		
		
	}

	@Override
	public void printColumnsText(String[] colsTextArr, int[] colsWidthArr,int[] colsAlign) {
		// PrintService lays the columns out as one string, which is then printed through the GBK
		// text path.
		printGBKText(printservice.getColumnsText(colsTextArr, colsWidthArr, colsAlign));
	}

	@Override
	public void setPrinterPaperType(int type) {
		// Stored in the static PrintService.imageWidth, so the setting applies to every instance.
		// Values other than 0 and 1 keep the previous width.
		if(type ==0 )
			PrintService.imageWidth = 48 ;		
		else if(type ==1 )
			PrintService.imageWidth = 72 ;		
	}

	@Override
	public boolean printBitmapAlgin(Bitmap bitmap, int desiredWidth,int desiredHeigh, int scaleAlign) {
		// The bitmap is scaled and positioned to the requested size before it is encoded.
		Bitmap mBitmap = PrintService.adjustPicturePosion(bitmap, desiredWidth, desiredHeigh, scaleAlign);// 按位置调整
		return sendRAWData(printservice.getImage(mBitmap)); 
	}

	@Override
	public boolean printBitmap(Bitmap bitmap) {
        return   sendRAWData(printservice.getImage(bitmap)); 
	}

	@Override
	public Bitmap createBarCode(Context c, String strBarcode,int CodeType, int barCodeWidth, int barCodeHeight,boolean isDisplay) {
		return BarcodeCreater.creatBarcode2(c, strBarcode, barCodeWidth, barCodeHeight, isDisplay, CodeType);
	}

	@Override
	public Bitmap createQRCode(String strQrcode, int qrcodeWidth,int qrcodeHeight) {
		return BarcodeCreater.encode2dAsBitmap(strQrcode, qrcodeWidth, qrcodeHeight);
	}

	@Override
	public boolean printImageGray(Bitmap bitmap) {
		return sendRAWData(printservice.getImageGray(bitmap));
	
	}

	@Override
	public boolean printRasterImage(Bitmap bitmap) {
		return sendRAWData(printservice.getImageRaster(bitmap));
	}

	@Override
	public boolean printUnicode_1F30(String textStr) {
		byte[] byteText = printservice.getTextUnicode(textStr);
		
		// The size goes into two big-endian bytes, so 300 bytes becomes 0x01 0x2C. Only the low 16
		// bits of the size are sent.
		int msgSize = byteText.length;
		byte[] btcmd = new byte[4];
		btcmd[0] = 0x1F;
		btcmd[1] = 0x30;
		btcmd[2] = (byte) (msgSize >>> 8);
		btcmd[3] = (byte) (msgSize & 255);
		sendRAWData(btcmd);
		return sendRAWData(byteText);
		
		
	}

	@Override
	public void setPrintLanguage(String lang) {
		PrintService.print_Language = lang;
	}

	
	@Override
	public String getFirmwareVersion2() {
		byte[] bt = mSerialPort.WriteGetData(new byte[] { 0x1e,0x20 });
		if (bt == null)
			return "";
		return new String(bt, 0, bt.length);
	}

	@Override
	public String getFirmwareVersion1() {
		byte[] bt = mSerialPort.WriteGetData(new byte[] { 0x1b, 0x2c });
		if (bt == null)
			return "";
		return new String(bt, 0, bt.length);
	}
	@Override
	public boolean printBarCode(String content) {
		try {
			// Byte 3 is filled with the content length before sending. Only content that encodes
			// to fewer than 9 bytes is printed; longer content, or any exception, returns false.
			byte[] cmd_head = new byte[] { 0x1d, 0x6b, 0x49, 0x00 };
			byte[] context;
			
				context = content.getBytes("");
				if (context.length < 9) {
					cmd_head[3] = (byte) context.length;
					sendRAWData(cmd_head);
					return sendRAWData(context);
				}
			
		} catch (Exception e) {
		}
		return false;	
	}

	@Override
	public boolean printQrCode(String content) {
		byte[] byteText = printservice.getText(content);
		int msgSize =byteText.length;
		// The 1F 11 header with the two-byte length is sent only when there is text, but the text
		// bytes are sent in every case, and their result is what the method returns.
		if (msgSize > 0) {
			byte[] btcmd = new byte[4];
			btcmd[0] = 0x1F;
			btcmd[1] = 0x11;
			btcmd[2] = (byte)(msgSize >>> 8);
			btcmd[3] = (byte)(msgSize & 255);
			sendRAWData(btcmd);
		}
		return sendRAWData(byteText);
	}
	
}
