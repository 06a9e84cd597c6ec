/*
 * Builds a command frame for the ID card reader. setCmd, setPara and optionally setData fill the
 * fields, and getPacketLen tells how big a buffer packet needs. packet writes the fixed five-byte
 * header, a big-endian length, command, parameter, payload and an XOR checksum into that buffer.
 */
package com.ixrorex.idcard.id3502;

public class IDCardReaderSendData {
	byte len1;  //高字节
	byte len2;  //低字节
	byte cmd;
	byte para;
	byte data[];
	byte checksum;
	
	public void setCmd(byte cmdData){
		cmd = cmdData;
	}
	
	public void setPara(byte paraData){
		para = paraData;
	}

	/**
	 * Copies the array, so later changes by the caller do not alter the frame; null or empty input
	 * leaves any earlier payload in place.
	 */
	public void setData(byte[] dataData){
		if((dataData!=null)&&(dataData.length>0)){
			data = new byte[dataData.length];
			System.arraycopy(dataData, 0, data, 0, dataData.length);
		}
	}
	
	public int getPacketLen(){
		int nLen = 0;
		// The 3 counts the command, parameter and checksum bytes; header and length add 7 more, so
		// an empty payload gives a 10-byte frame.
		int nDataLen = 3;
		
		if((data!=null) && (data.length>0)){
			nDataLen += data.length;
		}
		
		nLen = nDataLen + 4 +  3;
		System.out.println("IDCardReader SendData getPacketLen length ="  + nLen);
		return nLen;
	}
	
	public boolean packet(byte[] buffer){
		int nLen, nPos, nDataLen;
		
		// The checksum covers length, command, parameter and payload but not the header.
		nLen = nDataLen = 3;
		checksum = 0;

	
		if((data!=null) && (data.length>0)){
			nDataLen += data.length;
		}
		
		len1 = (byte)((nDataLen&0xff00)>>8);
		len2 = (byte)(nDataLen&0xff);
		
		checksum = (byte) (checksum^len1);
		checksum = (byte) (checksum^len2);
		checksum = (byte) (checksum^cmd);
		checksum = (byte) (checksum^para);

		if((data!=null) && (data.length>0)){
			for(int i=0;i<data.length;i++){
				checksum = (byte) (checksum^data[i]);
			}
		}
		
		nLen = nDataLen + 4 +  3;
		// len1, len2 and checksum are already updated even when this check fails.
		if((buffer==null) || (buffer.length<nLen)){
			System.out.println("IDCardReaderSendData unPacket fail, buffer length not enough, length="+nLen);
			return false;
		}
		
		
		buffer[0] = (byte)0xAA;
		buffer[1] = (byte)0xAA;
		buffer[2] = (byte)0xAA;
		buffer[3] = (byte)0x96;
		buffer[4] = (byte)0x69;

		buffer[5] = len1;
		buffer[6] = len2;
		
		buffer[7] = cmd;
		buffer[8] = para;
		
		nPos = 9;
		
		if((data!=null) && (data.length>0)){
			System.arraycopy(data, 0, buffer, nPos, data.length);
			nPos += data.length;
		}
		
		// With no payload the checksum lands at index 9.
		buffer[nPos] = checksum;
		
		return true;
	}
}
