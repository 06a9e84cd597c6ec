/*
 * Checks the card paths against a SerialLine whose far end plays the reader, with each answer call
 * pairing the bytes the far end expects with its reply. The tests cover PC900Manager and
 * PSAMhelperPC900 sending framed APDUs, and the native driver through BaseManager and both PSAM
 * helpers. They also cover an ID card read through PDA3502Manager, while a second thread feeds the
 * reader's frames.
 */
package com.ixrorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixrorex.provider.BaseManager;
import com.ixrorex.provider.PC900Manager;
import com.ixrorex.provider.PDA3502Manager;
import com.ixrorex.psam.PSAMhelper;
import com.ixrorex.psam.PSAMhelperPC900;
import com.ixrorex.psam.PSAMhelperV2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardTest {
    static final byte[] APDU = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
    /**
     * The 00 06 after the fixed prefix counts the six bytes that follow it, the 03 and the five
     * APDU bytes, before the closing 55.
     */
    static final byte[] APDU_FRAME = SerialLine.bytes(0x1B, 0x26, 0x01, 0xAA, 0x00, 0x06, 0x03, 0x00, 0x84, 0x00, 0x00, 0x08, 0x55);
    static final byte[] CHALLENGE = SerialLine.bytes(1, 2, 3, 4, 5, 6, 7, 8, 0x90, 0x00);

    @Rule
    public final SerialLine line = new SerialLine();

    @Test
    public void apduOverTheSerialPortGoesFramedAndItsReplyComesBackUnframed() throws Exception {
        byte[] atr = {0x3B, 0x68, 0x00, 0x00};
        line.answer(SerialLine.bytes(0x1B, 0x26, 0x01, 0xAA, 0, 2, 1, 1, 0x55, 0xAA, 0, 2, 1, 1, 0x55), 0x01, 0x01);
        line.answer(SerialLine.bytes(0x1B, 0x26, 0x01, 0xAA, 0, 3, 2, 1, 1, 0x55), 0x01, 0x3B, 0x68, 0x00, 0x00);
        // The reply is 01 followed by CHALLENGE; CardApdu returns CHALLENGE with the 01 removed.
        line.answer(APDU_FRAME, PrinterTest.bytes(new byte[]{0x01}, CHALLENGE));
        // The one-byte APDU 00 is framed with 00 02 counting 03 00; its reply 6A 82 lacks the
        // leading 01.
        line.answer(SerialLine.bytes(0x1B, 0x26, 0x01, 0xAA, 0x00, 0x02, 0x03, 0x00, 0x55), 0x6A, 0x82);
        PC900Manager psam = new PC900Manager(line.device, 115200);

        assertEquals(1, psam.OpenCard(1));
        assertArrayEquals(atr, psam.ResetCard(1));
        assertArrayEquals(CHALLENGE, psam.CardApdu(APDU));
        assertNull("a reply without the leading 01 is refused", psam.CardApdu(new byte[]{0x00}));
        assertEquals(1, psam.CloseCard());
        assertFalse(psam.mSerialPort.isOpen);

        PSAMhelperPC900 helper = new PSAMhelperPC900(line.device, 115200);
        assertArrayEquals(CHALLENGE, helper.CardApdu(APDU));
        helper.CloseCard();
    }

    @Test
    public void nativeDriverAnswersThroughBothHelpers() throws Exception {
        BaseManager manager = new BaseManager(line.device, 115200);
        // The driver answers an APDU with the APDU itself followed by 90 00, so one expected array
        // serves both helpers.
        byte[] echo = PrinterTest.bytes(APDU, new byte[]{(byte) 0x90, 0x00});

        int[] fd = new int[1];
        // OpenCard2 fills fd[0] for the later calls; each call returns 0 on success, and lengths
        // come back in one-element arrays.
        assertEquals(0, manager.OpenCard2(fd, 0));
        byte[] atr = new byte[64];
        int[] atrLen = new int[1];
        assertEquals(0, manager.ResetCard2(fd[0], atr, atrLen));
        // The ATR is cut to its reported length so that ResetCard3's result can be compared with
        // it.
        atr = Arrays.copyOf(atr, atrLen[0]);
        assertEquals(0x3B, atr[0]);
        byte[] recv = new byte[64];
        int[] recvLen = new int[1];
        assertEquals(0, manager.CardApdu(fd[0], APDU, APDU.length, recv, recvLen));
        assertArrayEquals(echo, Arrays.copyOf(recv, recvLen[0]));
        assertEquals(0, PSAMhelper.CheckCard(fd[0]));
        // Fresh arrays keep the first call's bytes from passing this check.
        recv = new byte[64];
        recvLen = new int[1];
        assertEquals(0, PSAMhelper.CardApduTimeOut(fd[0], APDU, APDU.length, recv, recvLen, 1000));
        assertArrayEquals(echo, Arrays.copyOf(recv, recvLen[0]));
        assertEquals(0, manager.CloseCard(fd[0], false));

        int handle = manager.Open();
        assertEquals(0, manager.OpenCard3(handle, 0));
        assertEquals(0, PSAMhelperV2.CheckCard(handle));
        assertArrayEquals(atr, manager.ResetCard3(handle, 0, 0));
        assertArrayEquals(echo, manager.CardApdu(handle, APDU, APDU.length));
        assertEquals(0, manager.CloseCard(handle, true));
        assertEquals(0, manager.Close(handle));
    }

    /** A frame in the reader's layout: AA AA AA 96 69, length, status, data, XOR checksum. */
    static byte[] readerFrame(int sw3, byte[] data) {
        // The length counts the three status bytes, the data and the checksum: empty data gives 4,
        // sent as 00 04.
        int length = 3 + data.length + 1;
        byte[] frame = PrinterTest.concat(SerialLine.bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, length >> 8, length, 0, 0, sw3), data, new byte[1]);
        // The XOR runs from the length's high byte to the byte before the checksum:
        // readerFrame(0x9F, empty) gives 00^04^00^00^9F = 9B. The command checked at the end
        // follows the same rule: 00^03^30^10 = 23.
        for (int i = 5; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    static byte[] cardText(String... fields) {
        // These are the same nine field widths as IDCardInfo's; each field is space-padded, and
        // the 110 characters (220 bytes) are padded with zero bytes to 256.
        int[] chars = {15, 1, 2, 8, 35, 18, 15, 8, 8};
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i++) {
            StringBuilder field = new StringBuilder(fields[i]);
            while (field.length() < chars[i]) {
                field.append(' ');
            }
            byte[] bytes = field.toString().getBytes(StandardCharsets.UTF_16LE);
            text.write(bytes, 0, bytes.length);
        }
        return Arrays.copyOf(text.toByteArray(), 256);
    }

    @Test
    public void idCardIsReadThroughFindSelectAndRead() throws Exception {
        // The header words give text 256, photo 16 and fingerprint 0, matching the 16 zero bytes
        // appended after the text.
        byte[] lengths = {0x01, 0x00, 0x00, 0x10, 0x00, 0x00};
        byte[] card = PrinterTest.concat(lengths, cardText("张三", "1", "01", "19900101", "北京市东城区1号",
                "11010119900101123X", "北京市公安局东城分局", "20200101", "20400101"), new byte[16]);
        byte[][] answers = {readerFrame(0x9F, new byte[0]), readerFrame(0x90, new byte[8]),
                readerFrame(0x90, card), readerFrame(0x80, new byte[0])};
        PDA3502Manager reader = new PDA3502Manager(line.device, 115200);
        reader.setModuleFlag(6);
        // The reader side waits until the received byte count reaches 10 more for each command,
        // then sends the matching frame, so the answers go out in the order the manager asks for
        // them.
        Thread readerSide = new Thread(() -> {
            try {
                for (int i = 0; i < answers.length; i++) {
                    Thread.sleep(100);
                    line.send(0x03);
                    line.await(10 * (i + 1));
                    line.send(answers[i]);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        readerSide.start();

        assertEquals("11010119900101123X张三101北京市东城区1号，签发机关：北京市公安局东城分局20200101-20400101",
                reader.getIdentifyInfo());
        // The fourth frame, with status 80, is what makes the second call return an empty string.
        assertEquals("no card found", "", reader.getIdentifyInfo());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("the card's data stays out of the log", item.msg.contains(PDA3502Manager.bytesToHexString(card)));
        }
        // Joining first ensures every command has reached the line before received is read; bytes
        // 20 to 29 are the third command.
        readerSide.join(2000);
        byte[] commands = line.received();
        assertArrayEquals(SerialLine.bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, 0x30, 0x10, 0x23),
                Arrays.copyOfRange(commands, 20, 30));
    }
}
