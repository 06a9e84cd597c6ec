/*
 * Checks that the scanner and module managers drive GPIO lines and the scan engine's serial line.
 * EmGpio.sysfsPath is pointed at a temporary directory that holds one gpioN folder per pin, so
 * every level written lands in a plain file that level() reads back. SerialLine plays the scan
 * engine on the far end. setUp must create the folders before any manager runs, and tearDown
 * restores the path because it is static and shared by later tests.
 */
package com.ixrorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.ixrorex.device.PC900;
import com.ixrorex.device.PDA3502;
import com.ixrorex.io.EmGpio;
import com.ixrorex.provider.BaseManager;
import com.ixrorex.provider.PC900Manager;
import com.ixrorex.provider.PDA3501Manager;
import com.ixrorex.provider.PDA3502Manager;
import com.ixrorex.scanner.BaseScannerHelper;
import com.ixrorex.scanner.ScanGpio;
import com.ixrorex.scanner.ScannerHelper3502;
import com.ixrorex.scanner.ScannerHelper3505;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * The bytes that both PDA3502Manager and ScannerHelper3502 must send for one scan, compared
     * whole.
     */
    static final byte[] SCAN = {0, 0, 0, 0x04, (byte) 0xE4, 0x04, 0x00, (byte) 0xFF, 0x14};

    @Rule
    public final SerialLine line = new SerialLine();
    private File gpio;
    /**
     * Saved so tearDown can put back the static path after setUp, or a test, points it elsewhere.
     */
    private final String sysfsPath = EmGpio.sysfsPath;

    @Before
    public void setUp() throws Exception {
        gpio = Files.createTempDirectory("gpio").toFile();
        for (int pin : new int[]{ScanGpio.POWER_PIN, ScanGpio.TRIGGER_PIN, PC900.MODEL_POWER_PIN, PDA3502.MODEL_POWER_PIN}) {
            assertTrue(new File(gpio, "gpio" + pin).mkdir());
        }
        EmGpio.sysfsPath = gpio.getPath();
    }

    @After
    public void tearDown() throws Exception {
        EmGpio.sysfsPath = sysfsPath;
    }

    /**
     * Reads the text a pin's value file holds, such as "1"; the file exists only once something
     * has written that pin.
     */
    private String level(int pin) throws Exception {
        return new String(Files.readAllBytes(new File(gpio, "gpio" + pin + "/value").toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void scanEngineLinesFollowOpenScanScanAndCloseScan() throws Exception {
        PDA3501Manager scanner = new PDA3501Manager(line.device, 9600);

        scanner.openScan(true);
        // Opening powers the engine and leaves the trigger low.
        assertEquals("1", level(ScanGpio.POWER_PIN));
        assertEquals("0", level(ScanGpio.TRIGGER_PIN));
        scanner.scan();
        assertEquals("1", level(ScanGpio.TRIGGER_PIN));
        scanner.closeScan();
        assertEquals("0", level(ScanGpio.TRIGGER_PIN));
        scanner.scan();
        assertEquals("a second trigger within 200 ms is skipped", "0", level(ScanGpio.TRIGGER_PIN));
        scanner.openScan(false);
        // openScan(false) switches the power line back off.
        assertEquals("0", level(ScanGpio.POWER_PIN));
    }

    @Test
    public void scanCommandReachesTheScanEngine() throws Exception {
        PDA3502Manager manager = new PDA3502Manager(line.device, 9600);
        manager.scan();
        assertArrayEquals(SCAN, line.await(SCAN.length));
        manager.closeSerialPort();
        line.settle();

        ScannerHelper3502 helper = new ScannerHelper3502(line.device, 9600, new Handler(Looper.getMainLooper()));
        // Constructing the helper already powers the scan engine.
        assertEquals("1", level(ScanGpio.POWER_PIN));
        helper.scan();
        assertArrayEquals(SCAN, line.await(SCAN.length));
        // Set by the test so it can watch the helper clear it once a reading ending in CR LF comes
        // in. The flag is static and shared by every helper.
        BaseScannerHelper.beginScanning = true;
        line.send("6901234567892\r\n".getBytes(StandardCharsets.US_ASCII));
        // Waits up to 1 s in 10 ms steps.
        for (int i = 0; i < 100 && BaseScannerHelper.beginScanning; i++) {
            Thread.sleep(10);
        }
        assertFalse("the reading reached the helper's collector", BaseScannerHelper.beginScanning);
        helper.close();
    }

    @Test
    public void sendCommandReturnsTheScanEnginesReply() throws Exception {
        byte[] command = {0x16, 0x4D, 0x0D, 0x3F, 0x2E};
        // The far end answers the command with 06 2E, which sendCommand must return as it came.
        line.answer(command, 0x06, 0x2E);
        ScannerHelper3505 helper = new ScannerHelper3505(line.device, 9600, new Handler(Looper.getMainLooper()));

        assertArrayEquals(new byte[]{0x06, 0x2E}, helper.sendCommand(command));
        // The line must hold nothing but three zero bytes followed by the command.
        assertArrayEquals(PrinterTest.bytes(new byte[3], command), line.received());
        helper.close();
    }

    @Test
    public void moduleFlagsEightAndNineSwitchTheModulePower() throws Exception {
        PC900Manager pc900 = new PC900Manager(line.device, 115200);
        // Flag 8 must set the model's power pin to 1 and flag 9 set it back to 0, each on the
        // device's own pin.
        pc900.setModuleFlag(8);
        assertEquals("1", level(PC900.MODEL_POWER_PIN));
        pc900.setModuleFlag(9);
        assertEquals("0", level(PC900.MODEL_POWER_PIN));
        pc900.closeSerialPort();

        PDA3502Manager pda = new PDA3502Manager(line.device, 115200);
        pda.setModuleFlag(8);
        assertEquals("1", level(PDA3502.MODEL_POWER_PIN));
        pda.setModuleFlag(9);
        assertEquals("0", level(PDA3502.MODEL_POWER_PIN));
    }

    @Test
    public void setGpioExportsAMissingLineAndFailsWhereItCannotWrite() throws Exception {
        BaseManager manager = new BaseManager(line.device, 115200);

        // The pin's folder exists, so the value is written and setGPIO returns true.
        assertTrue(manager.setGPIO(ScanGpio.POWER_PIN, 1));
        assertEquals("1", level(ScanGpio.POWER_PIN));
        // Pin 5 has no folder: setGPIO must write 5 to the export file, yet still return false,
        // since no gpio5 folder appears in the temporary directory.
        assertFalse(manager.setGPIO(5, 1));
        assertEquals("5", new String(Files.readAllBytes(new File(gpio, "export").toPath()), StandardCharsets.US_ASCII));
        // With the root pointed at a directory that doesn't exist, even a pin that worked before
        // must fail.
        EmGpio.sysfsPath = new File(gpio, "missing").getPath();
        assertFalse(manager.setGPIO(ScanGpio.POWER_PIN, 0));
    }
}
