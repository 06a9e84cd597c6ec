/*
 * Hex text for log lines; Arrays.copyOf pads with zero bytes when len exceeds bt's length.
 */
package com.ixrorex.utils;

import com.ixrorex.provider.PDA3502Manager;

import java.util.Arrays;

public class StringUtility {

    /**
     * The first len bytes of bt in hex, for log lines.
     */
    public static String ByteArrayToString(byte[] bt, int len) {
        return PDA3502Manager.bytesToHexString(Arrays.copyOf(bt, len));
    }
}
