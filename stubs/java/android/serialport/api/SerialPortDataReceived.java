/*
 * Stand-in for the device's serial-port library (android.serialport.api), written for builds and
 * tests off the device; the device supplies the real one, and this file is left out of the jar.
 */
package android.serialport.api;

public interface SerialPortDataReceived {
    /** bytes that came in while nobody waited for an answer */
    void onDataReceivedListener(byte[] buffer, int size);
}
