/*
 * Serial link contract: open and close the port, send raw bytes with or without reading a reply,
 * and poll printer readiness. ModuleFlag lists the device modules.
 */
package com.ixrorex.provider.i;

public interface ISerialPort {
    public enum ModuleFlag {
        PRINTER,
        PSAM,
        MAGNETIC_STRIPE_CARD,
        SCANNER,
        FINGERPRINT,
        IDCARD,
        CUSTOMERSCREEN,
        DEFAULT,
        SERIALPORT,
    }

    boolean openSerialPort();

    boolean closeSerialPort();

    boolean sendRAWData(byte[] data);

    byte[] sendRAWDataBack(byte[] data);

    boolean checkPrinterAvailable();
}
