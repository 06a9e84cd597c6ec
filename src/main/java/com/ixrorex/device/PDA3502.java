/*
 * PDA3502 model whose module power is GPIO 122, handed to DeviceInfo.
 */
package com.ixrorex.device;

public class PDA3502 extends DeviceInfo {
    /** the modules' power line */
    public static final int MODEL_POWER_PIN = 122;

    public PDA3502() {
        super(MODEL_POWER_PIN);
    }
}
