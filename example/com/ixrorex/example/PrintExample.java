/*
 * Drives PC701Manager end to end against a simulated printer. The far end is first given its reply
 * to the status query. The manager then prints text and a QR code, reads the printer's status and
 * closes its port. Finally the bytes the far end received are printed in hex.
 */
package com.ixrorex.example;

import com.ixrorex.SerialLine;
import com.ixrorex.printer.PrinterInfo;
import com.ixrorex.provider.PC701Manager;
import com.ixrorex.utils.StringUtility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part, under Robolectric as the Android host: it prints on a PC701 printer whose far end
 * of the line (a socat pseudo-terminal pair, see the tests' SerialLine) plays the printer, then
 * shows in hex what reached the printer. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Rule
    public final SerialLine line = new SerialLine();

    @Test
    public void run() throws Exception {
        line.answer(new byte[]{0x1B, 0x76}, 0x00); // the printer is ready

        PC701Manager printer = new PC701Manager(line.device, 115200);
        printer.setModuleFlag(0);
        printer.printGBKText("Receipt No. 42\n");
        printer.printQrCode("https://example.com/r/42");
        // getPrinterInfo runs before closeSerialPort because the ESC v exchange it depends on
        // needs the open port.
        PrinterInfo info = printer.getPrinterInfo();
        printer.closeSerialPort();

        System.out.println("printer state " + info.getState() + ", voltage " + info.getVoltage()
                + ", temperature " + info.getTemperature() + ", paper " + info.getPaper());
        byte[] received = line.await(45);
        System.out.println("bytes at the printer: " + StringUtility.ByteArrayToString(received, received.length));
    }
}
