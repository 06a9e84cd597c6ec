/*
 * Declares native calls into "psamdev2" and adds two Java overloads on top of them. Each overload
 * passes a 256-byte receive buffer and treats a positive native result as the reply length. It
 * returns null when that result is zero or negative.
 */
package com.ixrorex.psam;

public class PSAMhelperV2 {
	public static native   int   Open();
    public static native   int   Close(long fd);
    public static native   int   OpenCard(long fd,int cardslot);
    public static native   int   CloseCard(long fd);
    public static native   int   ResetCard(long fd,int cardslot, byte[] atr, int atrlen, int size);
    public static native   int   CardApdu(long fd,byte[] sendData,int sendLen,byte[]recvData,int recvLen);
    public static native   int   CheckCard(long fd);

    // Strips the 4-byte header and 1-byte trailer from the reply
    public static byte[] ResetCard(long fd,int cardslot,int size){
    	int len=0;
    	byte[] bt=new byte[256];
    	if((len=ResetCard(fd,cardslot, bt, bt.length, size))>0){
            // For example, a native result of 12 gives len 7, so 7 bytes are copied starting at
            // offset 4.
            len = len - 5;
            byte[] btReset=new byte[len];
            System.arraycopy(bt, 4, btReset, 0, btReset.length);
            return btReset;
        }
    	return null;
    }
    
    public static byte[] CardApdu(long fd,byte[] sendData,int sendLen){
    	int len=0;
    	byte[] bt=new byte[256];
    	// Uses the same handling as ResetCard: a positive result of n yields the n-5 bytes found
    	// at offsets 4 onward.
    	if((len=CardApdu(fd,sendData, sendLen, bt, bt.length))>0){
            len = len - 5;
            byte[] btReply=new byte[len];
            System.arraycopy(bt, 4, btReply, 0, btReply.length);
            return btReply;
        }
    	return null;
    }
    
   
    static{
        System.loadLibrary("psamdev2");
    }
}
