/*
 * PC900 model whose module power is GPIO 118, handed to DeviceInfo.
 */
package com.ixrorex.device;

public class PC900 extends DeviceInfo {
    /** the modules' power line */
    public static final int MODEL_POWER_PIN = 118;

    public PC900() {
        super(MODEL_POWER_PIN);
    }
}
