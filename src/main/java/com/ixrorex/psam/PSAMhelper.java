/*
 * Binds card-reader calls to the native library "psamdev", which is loaded once when the class is
 * first used. Each call returns an int code and fills caller-supplied arrays, such as the ATR or
 * reply buffer and one-element length slots.
 */
package com.ixrorex.psam;

public class PSAMhelper {
    public static native   int   OpenCard(int[] fd,int port);
    public static native   int   CloseCard(long fd);
    public static native   int   ResetCard(long fd,byte[] atr,int[] atrlen);
    public static native   int   CardApdu(long fd,byte[] sendData,int sendLen,byte[]recvData,int[] recvLen);
    public static native   int   CardApduTimeOut(long fd,byte[] sendData,int sendLen,byte[]recvData,int[] recvLen,int time_out);
    public static native   int   CheckCard(long fd);
    static{
        System.loadLibrary("psamdev");
    }
}
