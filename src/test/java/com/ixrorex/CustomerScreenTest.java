/*
 * Checks the bytes that three customer-screen managers write to a SerialLine. Robolectric's native
 * graphics mode is used so that bitmaps hold real pixels and PNG files decode. Each test sends
 * UpdateLogo on a missing file first, then makes a picture call, and compares the whole byte run.
 * Uncaught exceptions on any thread are collected during a test, and there must be none
 * afterwards.
 */
package com.ixrorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixrorex.provider.PC5501Manager;
import com.ixrorex.provider.PC800Manager;
import com.ixrorex.provider.PC900Manager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerScreenTest {
    static final byte[] SCREEN_ON = {0x1E, 0x02, 0x00, 0x1E, 0x02, 0x00, 0x1E, 0x02, 0x00};
    static final byte[] BACKLIGHT_ON = {0x1B, 0x70, 0x01};
    /** red in RGB565, low byte first */
    static final byte[] RED = {0x00, (byte) 0xF8};
    /** a logo path that holds no picture: only the backlight goes out for it */
    static final String MISSING = "/nonexistent/logo.png";

    @Rule
    public final SerialLine line = new SerialLine();
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void catchCrashes() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // JUnit fails a test only for the test thread's own exceptions, so a failure on another
        // thread would otherwise go unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void noThreadCrashed() {
        // The previous handler is restored before the assert, so a failing check does not leave
        // this test's handler installed.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void pictureInAWindowGoesAsCornersThenRgb565Pixels() throws Exception {
        PC900Manager screen = new PC900Manager(line.device, 115200);
        screen.setModuleFlag(3);

        screen.UpdateLogo(MISSING);
        screen.ShowRGB565Image(filled(2, 2, Color.RED), 10, 20, 2, 2);

        // The window goes as 10, 11, 20, 21: each start followed by start + 2 - 1, two bytes each,
        // high byte first. Then come four RED pixels, since red is 31 << 11 = 0xF800.
        byte[] expected = PrinterTest.bytes(SCREEN_ON, BACKLIGHT_ON, BACKLIGHT_ON, new byte[]{0, 10, 0, 11, 0, 20, 0, 21},
                RED, RED, RED, RED);
        assertArrayEquals(expected, line.await(expected.length));
        assertTrue(screen.closeSerialPort());
        assertFalse(screen.mSerialPort.isOpen);
    }

    @Test
    public void largeLogoFromAFileIsScaledToTheScreen() throws Exception {
        File file = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 960 x 544 is exactly twice 480 x 272, so an all-red source stays all red after
            // scaling, which the pixel loop checks.
            filled(960, 544, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PC800Manager screen = new PC800Manager(line.device, 115200);
        screen.setModuleFlag(3);
        line.settle();

        screen.UpdateLogo(MISSING);
        screen.UpdateLogo(file.getPath());

        // The header is two backlight commands plus a 5-byte command, 11 bytes in all; then come
        // 480 x 272 pixels at 2 bytes each, 261120 bytes.
        int header = 2 * BACKLIGHT_ON.length + 5;
        byte[] got = line.await(header + 480 * 272 * 2);
        assertEquals(header + 480 * 272 * 2, got.length);
        assertArrayEquals(PrinterTest.bytes(BACKLIGHT_ON, BACKLIGHT_ON, new byte[]{0x1B, 0x74, 0x03, (byte) 0xFC, 0x00}),
                Arrays.copyOf(got, header));
        for (int i = header; i < got.length; i += 2) {
            assertArrayEquals("pixel " + (i - header) / 2, RED, Arrays.copyOfRange(got, i, i + 2));
        }
        assertTrue(screen.closeSerialPort());
        assertFalse(screen.mSerialPort.isOpen);
    }

    @Test
    public void dotImageGoesAsBackAndForeColoursThenPackedBits() throws Exception {
        PC5501Manager screen = new PC5501Manager(line.device, 115200);
        screen.setModuleFlag(3);
        line.settle();
        Bitmap bitmap = filled(16, 2, Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
            bitmap.setPixel(x + 8, 1, Color.BLACK);
        }

        screen.UpdateLogo(MISSING);
        screen.ShowDotImage(0x001F, 0xF800, bitmap);

        // The colours go as given, two bytes each, high byte first: 0x001F, then 0xF800. Row 0's
        // black left half gives FF 00 and row 1's black right half gives 00 FF, the layout
        // BitmapLib.getBitmapData gives for this bitmap.
        byte[] expected = PrinterTest.bytes(BACKLIGHT_ON, BACKLIGHT_ON, new byte[]{0x00, 0x1F, (byte) 0xF8, 0x00},
                new byte[]{(byte) 0xFF, 0x00, 0x00, (byte) 0xFF});
        assertArrayEquals(expected, line.await(expected.length));
        assertTrue(screen.closeSerialPort());
        assertFalse(screen.mSerialPort.isOpen);
    }
}
