/*
 * Stand-in for the device's serial-port library (android.serialport.api), written for builds and
 * tests off the device; the device supplies the real one, and this file is left out of the jar.
 */
package android.serialport.api;

public class SerialPortParam {
    /** the device path that a SerialPort made without one opens */
    public static String Path = "";
}
