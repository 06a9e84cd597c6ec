/*
 * Parses a reply frame from the ID card reader and recomputes its checksum. unPacket must be
 * called first. It checks the five-byte frame header and reads a big-endian length from bytes 5
 * and 6. It then fills the three status bytes, the payload and the checksum, which the getters and
 * calcCheckSum read afterwards. preGetDataLen reads only the header and length, so a caller can
 * learn the full frame size before the whole frame has arrived.
 */
package com.ixrorex.idcard.id3502;

public class IDCardReaderRetData {
	byte len1;  //高字节
	byte len2;  //低字节
	byte sw1;
	byte sw2;
	byte sw3;
	byte data[];
	byte checksum;
	
	/**
	 * Smallest possible frame: 5 header bytes, 2 length bytes, 3 status bytes and 1 checksum byte,
	 * which is a length field of 4 with no payload.
	 */
	public static final int min_len = 11;
	
    public byte getSw1(){
    	return sw1;
    }
    
    public byte getSw2(){
    	return sw2;
    }
    
    public byte getSw3(){
    	return sw3;
    }
    
    public byte getChecksum(){
    	return checksum;
    }
	/**
	 * XOR of both length bytes, the three status bytes and the payload. The header bytes are not
	 * included, so the result is directly comparable with getChecksum.
	 */
	public byte calcCheckSum(){
		byte cs = 0;

		cs = (byte) (cs^len1);
		cs = (byte) (cs^len2);
		cs = (byte) (cs^sw1);
		cs = (byte) (cs^sw2);
		cs = (byte) (cs^sw3);
		
		if((data!=null)&&(data.length>0)){
			for(int i=0;i<data.length;i++){
				cs = (byte) (cs^data[i]);
			}
		}
		
		return cs;
	}
	
	public int getDataLen(){
		int nDataLen = 0;
		
		
        if(data!=null){
            nDataLen = data.length	;   
        }
		
        return nDataLen;
	}
	
	/**
	 * buffer must hold at least getDataLen bytes; when there is no payload it is left untouched.
	 */
	public void getData(byte[] buffer){
		if((data!=null) && (data.length>0)){
			System.arraycopy(data, 0, buffer, 0, data.length);
		}
	}
	
	public int preGetDataLen(byte[] buffer){
		int nLen = 0;
		int nDataLen = 0;
        
		if((buffer==null)||(buffer.length<min_len)){
			System.out.println("invalid buffer1");
			return 0;
		}
		
		if( (buffer[0]!=(byte) 0xAA) || (buffer[1]!=(byte) 0xAA) || (buffer[2]!=(byte) 0xAA) ||(buffer[3]!=(byte) 0x96)||(buffer[4]!=(byte) 0x69)){
			System.out.println("invalid buffer1");
			return 0;
		}
		
		byte lenHigh = buffer[5];
		byte lenLow = buffer[6];
		
		// Shift binds tighter than &, so the mask drops the sign-extension bits; the bytes
		// 0x01,0x2C give 300.
		nDataLen += lenHigh<<8&0xff00;
		nDataLen += lenLow&0xff;
		
		// The length field counts status bytes, payload and checksum, so adding the 7 header and
		// length bytes gives the whole frame size; a field of 4 yields 11.
		nLen = nDataLen + 7;

		return nLen;
	}	
	
	public boolean unPacket(byte[] buffer){
		int nLen = 0;
		
		if((buffer==null)||(buffer.length<min_len)){
			System.out.println("invalid buffer1");
			return false;
		}
		
		if( (buffer[0]!=(byte) 0xAA) || (buffer[1]!=(byte) 0xAA) || (buffer[2]!=(byte) 0xAA) ||(buffer[3]!=(byte) 0x96)||(buffer[4]!=(byte) 0x69)){
			System.out.println("invalid buffer1");
			return false;
		}
		
		len1 = buffer[5];
		len2 = buffer[6];	
		
		nLen = 0;
		nLen += len1<<8&0xff00;
		nLen += len2&0xff;
		
		if((7+nLen)>buffer.length){
			System.out.println("invalid buffer2");
			return false;
		}
		
		sw1 = buffer[7];
		sw2 = buffer[8];
		sw3 = buffer[9];
		
		int nPos = 10;
		// Of the length, 3 bytes are status and 1 is checksum and the rest is payload; a length of
		// 10 gives 6 payload bytes and puts the checksum at index 16.
		if(nLen>4){
			data = new byte[nLen-4];
			System.arraycopy(buffer, nPos, data, 0, nLen-4);
			
			nPos += (nLen-4);
		}
		checksum = buffer[nPos];
		
		return true;
	}
}
