/*
 * Offers three parallel call styles: slot-based calls with no handle, calls taking a long Handle,
 * and OpenCard2, which receives the handle through an int array. ResetCard2 and the int-returning
 * CardApdu report lengths through int arrays.
 */
package com.ixrorex.provider.i;

/**
 * PSAM card: open/close, reset (ATR) and APDU exchange.
 */

public interface IPsam {

    int Open();

    int Close(long Handle);

    boolean setGPIO(int pin, int lvl);

    int OpenCard(int slot);

    int OpenCard2(int[] Handle,int slot);

    int OpenCard3(long Handle,int slot);

    int CloseCard();

    int CloseCard(long Handle, boolean isV2);

    byte[] ResetCard(int num);

    int ResetCard2(long Handle, byte[] atr,int[] atrLen);

    byte[] ResetCard3(long Handle, int slot,int size);

    byte[] CardApdu(byte[] cmd) ;

    int CardApdu(long Handle, byte[] SendBuffer, int SendLen, byte[] RecvBuffer, int[] RecvLen);

    byte[] CardApdu(long Handle, byte[] buffer, int BufferLen);
}
