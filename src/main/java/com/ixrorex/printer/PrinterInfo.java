/*
 * A plain holder for four status values: whoever decodes the printer's status sets them, and
 * callers such as PrintExample read them back through the getters. The setters store any byte
 * without checking it, and each value starts at 0.
 */
package com.ixrorex.printer;

/**
 * The printer's status bits, each 0 or 1, as the status byte (ESC v) gives them.
 */
public class PrinterInfo {
    private byte state;
    private byte voltage;
    private byte temperature;
    private byte paper;

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public byte getVoltage() {
        return voltage;
    }

    public void setVoltage(byte voltage) {
        this.voltage = voltage;
    }

    public byte getTemperature() {
        return temperature;
    }

    public void setTemperature(byte temperature) {
        this.temperature = temperature;
    }

    public byte getPaper() {
        return paper;
    }

    public void setPaper(byte paper) {
        this.paper = paper;
    }
}
