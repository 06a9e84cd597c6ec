/*
 * Scanner control: power, starting and stopping scans, toggles for appended enter, ring tone,
 * continuous scan and repeat hints, factory reset, and sending raw commands that return a reply.
 */
package com.ixrorex.provider.i;

public interface IScanner {
    public void openScan(boolean isOpen);

    public void openPower();

    public void closePower();

    public void scan();

    public void closeScan();

    public void dataAppendEnter(boolean isAdd);

    public void appendRingTone(boolean isAdd);

    public void continueScan(boolean isContinue);

    public void scanRepeatHint(boolean isAdd);

    public void recoveryFactorySet(boolean isDefault);

    public byte[] sendCommand(byte[] cmd);
}
