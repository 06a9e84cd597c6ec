/*
 * Switches a model's shared module power line on or off through EmGpio; subclasses only supply the
 * pin, and each call returns setGPIO's success flag.
 */
package com.ixrorex.device;

import com.ixrorex.io.EmGpio;

/**
 * A device model whose modules share one power line.
 */
public abstract class DeviceInfo {
    private final int modelPowerPin;

    protected DeviceInfo(int modelPowerPin) {
        this.modelPowerPin = modelPowerPin;
    }

    public boolean openModel() {
        return EmGpio.setGPIO(modelPowerPin, 1);
    }

    public boolean closeModel() {
        return EmGpio.setGPIO(modelPowerPin, 0);
    }
}
