/*
 * Decodes one ID card read into seven text fields. The header size picks the basic layout (two
 * length words) or the extended one (three). The fixed-width UTF-16LE fields are cut from the text
 * block, and the header's length words are summed into the parsed length. A successful parse
 * overwrites every field; a rejected one keeps the earlier values, which start as empty strings.
 */
package com.ixrorex.idcard.id3502;

import java.nio.charset.StandardCharsets;

/**
 * A resident ID card's text, as the reader's read command gives it: the text length and the photo
 * length, two bytes each, high byte first (the extended read adds the fingerprint length), then
 * 256 bytes of UCS-2 little-endian text, then the photo and the fingerprint, which are skipped.
 */
public class IDCardInfo {
    private static final int TEXT_BYTES = 256;
    /** name, sex, nation, birth date, address, ID number, issuing office, valid from, valid to */
    private static final int[] FIELD_CHARS = {15, 1, 2, 8, 35, 18, 15, 8, 8};

    private String name = "";
    private String sex = "";
    private String nation = "";
    private String address = "";
    private String id = "";
    private String depart = "";
    private String validityTime = "";

    /** Parses the basic read; the length it parsed, 0 when the data is too short. */
    public int unPacket(byte[] data, int length) {
        return unPacket(data, length, 4);
    }

    /** Parses the extended read, which adds the fingerprint; the length it parsed, 0 when too short. */
    public int unPacketExt(byte[] data, int length) {
        return unPacket(data, length, 6);
    }

    private int unPacket(byte[] data, int length, int header) {
        // The check covers only the header and the text block.
        if (length < header + TEXT_BYTES) {
            return 0;
        }
        String[] fields = new String[FIELD_CHARS.length];
        int at = header;
        for (int i = 0; i < fields.length; i++) {
            // trim drops both the space padding and any NUL characters, since both are at or below
            // U+0020; the nine fields fill 220 of the 256 bytes.
            fields[i] = new String(data, at, FIELD_CHARS[i] * 2, StandardCharsets.UTF_16LE).trim();
            at += FIELD_CHARS[i] * 2;
        }
        name = fields[0];
        sex = fields[1];
        nation = fields[2];
        address = fields[4];
        id = fields[5];
        depart = fields[6];
        validityTime = fields[7] + "-" + fields[8];
        int parsed = header;
        // Adds each big-endian length word to the header size: the extended header 01 00 00 10 00
        // 00 gives 6 + 256 + 16 + 0 = 278.
        for (int i = 0; i < header; i += 2) {
            parsed += (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF;
        }
        return parsed;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getNation() {
        return nation;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getDepart() {
        return depart;
    }

    /** valid from and valid to, joined by "-" */
    public String getValidityTime() {
        return validityTime;
    }
}
