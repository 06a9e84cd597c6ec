/*
 * Exercises the printer managers end to end over a SerialLine pseudo-terminal. Each test drives a
 * manager, mostly the PC701Manager built in setUp on the line's device, then checks the exact
 * bytes that reached the far end. Some tests instead have the far end answer scripted commands and
 * check what the manager makes of the reply. Static PrintService fields are reset before every
 * test because all managers share them. picture() builds the bitmaps for the image tests, and
 * decode() reads barcodes back with ZXing. Tests that switch managers close the shared printer
 * first and usually call settle, so earlier bytes don't mix into the comparison.
 */
package com.ixrorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixrorex.printer.BarcodeCreater;
import com.ixrorex.printer.PrintService;
import com.ixrorex.printer.PrinterClassSerialPort;
import com.ixrorex.printer.PrinterInfo;
import com.ixrorex.provider.BaseManager;
import com.ixrorex.provider.PC701Manager;
import com.ixrorex.provider.PC800Manager;
import com.ixrorex.provider.SunMiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterTest {
    /**
     * Answered with 0x00 in setUp and with 0x0A in printerStateIsReadFromTheStatusByte. SerialLine
     * keys replies by array identity, so reusing this one array makes the later reply replace the
     * earlier one rather than add a second.
     */
    static final byte[] STATUS = {0x1B, 0x76};
    static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    static final byte[] ALIGN_MIDDLE = {0x1B, 0x61, 0x01};
    static final byte[] FONT_NORMAL = {0x1B, 0x4D, 0x00};
    static final byte[] SIZE_NORMAL = {0x1D, 0x21, 0x00};

    @Rule
    public final SerialLine line = new SerialLine();
    private PC701Manager printer;

    @Before
    public void setUp() throws Exception {
        // PrintService keeps these in static fields shared by every manager and test; setting them
        // here keeps a paper-width, language or XOFF change made by one test out of the next.
        PrintService.imageWidth = 48;
        PrintService.isFull = false;
        PrintService.print_Language = "GBK";
        // Registered before the manager opens, so a status query sent at any point gets the ready
        // reply 0x00.
        line.answer(STATUS, 0x00);
        printer = new PC701Manager(line.device, 115200);
        printer.setModuleFlag(0);
    }

    @After
    public void tearDown() throws Exception {
        printer.closeSerialPort();
    }

    /** The parts one after another, each a byte[] or a String in GBK. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            // Strings become GBK bytes, matching print_Language set in setUp; any other part must
            // be a byte[], or the cast throws.
            byte[] data = part instanceof String ? ((String) part).getBytes(Charset.forName("GBK")) : (byte[]) part;
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        // The cast passes the arrays as the varargs list itself rather than as a single element.
        return bytes((Object[]) parts);
    }

    @Test
    public void printsTextWithFontAndAlignmentInGbk() throws Exception {
        printer.printTextAlign("收据 1", 0, 0, 1);

        // The expected bytes set centred alignment, normal font and normal size around the GBK
        // text, then put alignment, size and font back to normal, so the call leaves no formatting
        // behind for the next print.
        byte[] expected = bytes(ALIGN_MIDDLE, FONT_NORMAL, SIZE_NORMAL, "收据 1", FONT_NORMAL, SIZE_NORMAL,
                ALIGN_LEFT, SIZE_NORMAL, FONT_NORMAL);
        assertArrayEquals(expected, line.await(expected.length));
    }

    @Test
    public void textFollowsPrintLanguageAndUnicodeGoesAsUtf16() throws Exception {
        // After setPrintLanguage("UTF-8") plain text goes out as UTF-8. printUnicode_1F30 ignores
        // the language: it sends 1F 30, the byte count high byte first (00 04 for two characters),
        // then each character as UTF-16 low byte first ('A', 0).
        printer.setPrintLanguage("UTF-8");
        printer.printGBKText("收据");
        printer.printUnicode_1F30("AB");

        byte[] expected = bytes("收据".getBytes("UTF-8"), new byte[]{0x1F, 0x30, 0x00, 0x04, 'A', 0, 'B', 0});
        assertArrayEquals(expected, line.await(expected.length));
    }

    @Test
    public void rawDataGoesOutAndAnswersComeBackUntilThePortCloses() throws Exception {
        printer.closeSerialPort();
        BaseManager manager = new BaseManager(line.device, 9600);
        // sendRAWDataBack must return 0x12. The bytes from sendRAWData contain no 10 04, so they
        // get no answer.
        line.answer(new byte[]{0x10, 0x04}, 0x12);

        assertTrue(manager.sendRAWData(new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{0x12}, manager.sendRAWDataBack(new byte[]{0x10, 0x04}));
        // Both writes arrive in order with nothing else between or around them, so neither call
        // adds framing.
        assertArrayEquals(new byte[]{1, 2, 3, 0x10, 0x04}, line.await(5));
        assertTrue(manager.closeSerialPort());
        // Once the port is closed, sendRAWData returns false instead of writing; openSerialPort
        // then reopens the same device.
        assertFalse(manager.sendRAWData(new byte[]{4}));
        assertTrue(manager.openSerialPort());
    }

    @Test
    public void columnsAreLaidOutAlikeByBothPrinterInterfaces() throws Exception {
        String[] texts = {"Tea", "2", "9.50", "Long name"};
        int[] widths = {6, 3, 6, 2};
        int[] aligns = {0, 1, 2, 0};
        // Tea fills its 6 columns from the left, and the centred 2 and the right-aligned 9.50
        // follow. Long name, longer than its width of 2, is printed whole. The line ends with a
        // newline and four spaces, and both managers must produce exactly this.
        byte[] expected = bytes("Tea    2  9.50Long name\n    ");

        printer.printColumnsText(texts, widths, aligns);
        assertArrayEquals(expected, line.await(expected.length));

        printer.closeSerialPort();
        // Clears the columns printed by the PC701Manager, so the second comparison sees only
        // SunMiManager's bytes.
        line.settle();
        SunMiManager sunMi = new SunMiManager(line.device, 115200);
        // Drops anything SunMiManager sends while it starts up.
        line.settle();
        sunMi.printColumnsText(texts, widths, aligns);
        assertArrayEquals(expected, line.await(expected.length));
    }

    /**
     * Gives a white width × height bitmap with a black blackSize square whose top-left corner is
     * at (blackLeft, blackTop). The square must fit inside the bitmap, or setPixel throws.
     */
    static Bitmap picture(int width, int height, int blackLeft, int blackTop, int blackSize) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = blackTop; y < blackTop + blackSize; y++) {
            for (int x = blackLeft; x < blackLeft + blackSize; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    /** The columns of the first ESC * row that hold a dot. */
    static List<Integer> dotColumns(byte[] received) {
        // Skips anything before the first 1B 33, such as a status query, so callers can pass the
        // whole capture.
        byte[] image = Arrays.copyOfRange(received, SerialLine.indexOf(received, new byte[]{0x1B, 0x33}, 0), received.length);
        assertArrayEquals(new byte[]{0x1B, 0x33, 24, 0x1B, 0x2A, 33}, Arrays.copyOf(image, 6));
        // The column count comes low byte first: 16, 0 gives 16, and 0x80, 0x01 gives 128 + 256 =
        // 384.
        int width = (image[6] & 0xFF) | (image[7] & 0xFF) << 8;
        List<Integer> columns = new ArrayList<>();
        for (int x = 0; x < width; x++) {
            // Each column is three bytes (24 dots high), starting at byte 8. A column counts when
            // any of its three bytes is non-zero.
            if ((image[8 + 3 * x] | image[9 + 3 * x] | image[10 + 3 * x]) != 0) {
                columns.add(x);
            }
        }
        return columns;
    }

    @Test
    public void blackSquarePrintsDotsWhereItStandsAndNoneElsewhere() throws Exception {
        // A 16 × 24 picture, one band of 24 dots, with an 8-pixel square covering x 4 to 11 and y
        // 0 to 7.
        printer.printBitmap(picture(16, 24, 4, 0, 8));

        // 8 header bytes, 16 columns of 3 bytes and 3 closing bytes give 8 + 48 + 3 = 59.
        byte[] image = line.await(3 + 6 + 16 * 3 + 2);
        assertEquals(59, image.length);
        assertEquals(Arrays.asList(4, 5, 6, 7, 8, 9, 10, 11), dotColumns(image));
        for (int x = 4; x < 12; x++) {
            // Only the first byte of each column is full (0xFF): the square covers the top 8 of
            // the 24 dots, so the lower 16 stay empty.
            assertArrayEquals(new byte[]{(byte) 0xFF, 0, 0}, Arrays.copyOfRange(image, 8 + 3 * x, 11 + 3 * x));
        }
        // The line ends after the 48 column bytes, at 8 + 48 = 56, with 0A and then 1B 32.
        assertArrayEquals(new byte[]{0x0A, 0x1B, 0x32}, Arrays.copyOfRange(image, 56, 59));
    }

    @Test
    public void pictureIsPlacedOnThePaperByAlignment() throws Exception {
        // The 4 × 4 square is asked for at 8 × 8 with alignment 2. The test expects it scaled to 8
        // columns against the right edge of a 384-dot line: 384 − 8 = 376 to 383. The byte count
        // allows for a status query ahead of the image.
        printer.printBitmapAlgin(picture(4, 4, 0, 0, 4), 8, 8, 2);

        byte[] image = line.await(STATUS.length + 3 + 6 + 384 * 3 + 2);
        assertEquals(Arrays.asList(376, 377, 378, 379, 380, 381, 382, 383), dotColumns(image));

        line.settle();
        // Paper type 1 gives a 576-dot line, so the same picture lands at 576 − 8 = 568 to 575.
        // This capture has no status query in front.
        printer.setPrinterPaperType(1);
        printer.printBitmapAlgin(picture(4, 4, 0, 0, 4), 8, 8, 2);
        image = line.await(3 + 6 + 576 * 3 + 2);
        assertEquals(Arrays.asList(568, 569, 570, 571, 572, 573, 574, 575), dotColumns(image));
    }

    @Test
    public void rasterImagesFitThePaperAndGreyIsDithered() throws Exception {
        // A 16 × 2 picture with a 2 × 2 black corner. 16 dots make 2 bytes per row over 2 rows.
        // Each row's first byte is 0xC0, its two highest bits being the two leftmost black dots.
        printer.printRasterImage(picture(16, 2, 0, 0, 2));
        byte[] expected = {0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, (byte) 0xC0, 0, (byte) 0xC0, 0};
        assertArrayEquals(expected, line.await(expected.length));

        line.settle();
        printer.setPrinterPaperType(1);
        // On paper type 1, a 1152 × 20 picture is halved to fit 576 dots. That gives 72 bytes per
        // row and 10 rows: 720 data bytes after the status query and the 8-byte header.
        printer.printRasterImage(picture(1152, 20, 0, 0, 20));
        byte[] wide = line.await(STATUS.length + 8 + 72 * 10);
        assertArrayEquals(new byte[]{0x1B, 0x76, 0x1D, 0x76, 0x30, 0x00, 72, 0, 10, 0}, Arrays.copyOf(wide, 10));
        assertEquals(STATUS.length + 8 + 72 * 10, wide.length);

        line.settle();
        Bitmap grey = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        printer.printImageGray(grey);
        // 64 dots make 8 bytes per row over 64 rows. A grey of 128 must come out as a mix of dots,
        // so the count after the header must fall between 2/5 and 3/5 of 4096, that is, above 1638
        // and below 2457.
        byte[] dithered = line.await(STATUS.length + 8 + 8 * 64);
        int dots = 0;
        for (int i = STATUS.length + 8; i < dithered.length; i++) {
            dots += Integer.bitCount(dithered[i] & 0xFF);
        }
        assertTrue("dots: " + dots, dots > 64 * 64 * 2 / 5 && dots < 64 * 64 * 3 / 5);
    }

    /**
     * Reads a code back with ZXing. MultiFormatReader.decode throws NotFoundException when it
     * finds no code, which fails the test.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void barcodesAndQrCodesReadBackAndPrint() throws Exception {
        // The bitmap must decode to its text and come out taller than the requested height of 80.
        Bitmap barcode = printer.createBarCode(RuntimeEnvironment.getApplication(), "IX-2024", 8, 300, 80, true);
        assertEquals("IX-2024", decode(barcode));
        assertTrue(barcode.getHeight() > 80);
        Bitmap ean = BarcodeCreater.creatBarcode3(null, "96385074", 300, 80, 3, 3);
        assertEquals("96385074", decode(ean));
        // With 3 as the fifth argument, the EAN bitmap must be taller than the first barcode. With
        // 0 there, it must keep exactly the requested 80.
        assertTrue(ean.getHeight() > barcode.getHeight());
        assertEquals(80, BarcodeCreater.creatBarcode3(null, "96385074", 300, 80, 0, 3).getHeight());

        Bitmap qr = printer.createQRCode("票据 No.7", 200, 200);
        // The Chinese characters, the space and the punctuation must all come back unchanged from
        // the QR code.
        assertEquals("票据 No.7", decode(qr));

        printer.printQrCode("ABC");
        // 1F 11, then the length high byte first (00 03), then the text bytes.
        byte[] expected = {0x1F, 0x11, 0x00, 0x03, 'A', 'B', 'C'};
        assertArrayEquals(expected, line.await(expected.length));
    }

    @Test
    public void printerStateIsReadFromTheStatusByte() throws Exception {
        // 0x0A has bits 1 and 3 set; the test expects voltage and paper to read 1 and state and
        // temperature to read 0.
        line.answer(STATUS, 0x0A);
        // The firmware query 1B 2C is answered with four ASCII bytes, which getFirmwareVersion
        // must return as the string.
        line.answer(new byte[]{0x1B, 0x2C}, "V2.1".getBytes("US-ASCII"));

        PrinterInfo info = printer.getPrinterInfo();
        assertEquals(0, info.getState());
        assertEquals(1, info.getVoltage());
        assertEquals(0, info.getTemperature());
        assertEquals(1, info.getPaper());
        assertEquals("V2.1", printer.getFirmwareVersion());

        printer.closeSerialPort();
        PC800Manager pc800 = new PC800Manager(line.device, 115200);
        // PC800Manager queries with 1B 77 and must return the reply byte as it came.
        line.answer(new byte[]{0x1B, 0x77}, 0x04);
        assertEquals(0x04, pc800.getPrinterStatus());
    }

    @Test
    public void serialPrinterMapsItsStatusByteToAResultCode() throws Exception {
        printer.closeSerialPort();
        PrinterClassSerialPort port = new PrinterClassSerialPort(line.device, 115200, new Handler(Looper.getMainLooper()));
        // The test opens mSerialPort itself before querying.
        port.mSerialPort.open();
        line.answer(STATUS, 0x08);
        // Status byte 0x08 must map to 3.
        assertEquals(3, port.getPrinterInfo1());
        // An empty reply registers the command but sends nothing back, so the query comes back
        // empty and must map to -1.
        line.answer(STATUS, new byte[0]);
        assertEquals(-1, port.getPrinterInfo1());
    }

    @Test
    public void longWritePausesOnXoffAndGoesOnAfterXon() throws Exception {
        line.answer(STATUS, 0x00);
        // An XOFF (0x13) from the device must set PrintService.isFull; the loop gives the manager
        // up to 2 s to see it.
        line.send(0x13);
        for (int i = 0; i < 200 && !PrintService.isFull; i++) {
            Thread.sleep(10);
        }
        assertTrue(PrintService.isFull);
        Thread writer = new Thread(() -> printer.sendRAWData(new byte[1000]));
        writer.start();

        Thread.sleep(400);
        // After 400 ms only the status query and the first 100 bytes of the write may have
        // arrived: the writer must stop there while isFull is set.
        assertEquals(STATUS.length + 100, line.received().length);
        // An XON (0x11) clears isFull, and the remaining 900 bytes must follow within 2 s.
        line.send(0x11);
        assertEquals(STATUS.length + 1000, line.await(STATUS.length + 1000, 2000).length);
        writer.join(2000);
        assertFalse(PrintService.isFull);
    }

    @Test
    public void serialPrinterHandshakesPostTheirMessages() throws Exception {
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Payloads arrive either as byte[] or as other objects; both are turned into text,
                // so each entry reads as "what text".
                Object text = msg.obj instanceof byte[] ? new String((byte[]) msg.obj) : msg.obj;
                messages.add(msg.what + " " + text);
            }
        };
        // The permit command is 1E 04 00 followed by four fixed bytes and is answered OK. Forbid
        // differs only in 03 for 04 and is answered Disable.
        byte[] permit = {0x1E, 0x04, 0x00, (byte) 0xBF, (byte) 0xD8, (byte) 0xD6, (byte) 0xC6};
        byte[] forbid = {0x1E, 0x03, 0x00, (byte) 0xBF, (byte) 0xD8, (byte) 0xD6, (byte) 0xC6};
        line.answer(permit, "OK".getBytes("US-ASCII"));
        line.answer(forbid, "Disable".getBytes("US-ASCII"));
        // Plays a printer that announces Enable every 50 ms until the permit command has arrived.
        // The port therefore sees Enable before it sends permit, and may see more after.
        Thread printerSide = new Thread(() -> {
            try {
                while (!line.contains(permit)) {
                    line.send("Enable".getBytes("US-ASCII"));
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        printerSide.start();
        printer.closeSerialPort();
        PrinterClassSerialPort port = new PrinterClassSerialPort(line.device, 115200, handler);

        assertTrue(port.open());
        printerSide.join(2000);
        assertTrue(port.printText("Hi"));
        line.send((byte) 'A');
        // Robolectric's main looper runs posted messages only when idled, so the loop idles it
        // until the handler has seen the byte A as what 2.
        for (int i = 0; i < 200 && !messages.contains("2 A"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(port.close());
        shadowOf(Looper.getMainLooper()).idle();

        // The expected order: what 4 carries the first Enable, and what 5 the reply to permit,
        // with any Enables still in transit ahead of OK. Then comes what 2 with the later byte,
        // and last, what 6 with Disable, the reply to the forbid command that close sends.
        assertTrue(messages.toString(), messages.get(0).startsWith("4 Enable"));
        assertTrue(messages.toString(), messages.get(1).matches("5 (Enable)*OK"));
        assertTrue(messages.toString(), messages.contains("2 A"));
        assertEquals("6 Disable", messages.get(messages.size() - 1));
        assertTrue(line.contains("Hi".getBytes("US-ASCII")));
        assertNotNull(port.mSerialPort);
        // close leaves mSerialPort in place but closed.
        assertFalse(port.mSerialPort.isOpen);
    }
}
