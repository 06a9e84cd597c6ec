/*
 * Switches the scan engine's power (GPIO 114) and trigger (GPIO 117) through EmGpio; each setGPIO
 * result is dropped, so a failed write shows only in EmGpio's log.
 */
package com.ixrorex.scanner;

import com.ixrorex.io.EmGpio;

/**
 * The scan engine's power and trigger lines.
 */
public class ScanGpio {
    public static final int POWER_PIN = 114;
    public static final int TRIGGER_PIN = 117;

    public void openPower() {
        EmGpio.setGPIO(POWER_PIN, 1);
    }

    public void closePower() {
        EmGpio.setGPIO(POWER_PIN, 0);
    }

    public void openScan() {
        EmGpio.setGPIO(TRIGGER_PIN, 1);
    }

    public void closeScan() {
        EmGpio.setGPIO(TRIGGER_PIN, 0);
    }
}
