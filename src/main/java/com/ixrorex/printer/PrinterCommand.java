package com.ixrorex.printer;

/**
 * ESC/POS commands that the printers share.
 */
public interface PrinterCommand {
    /** ESC a 0 */
    byte[] CMD_ALIGN_LEFT = {0x1B, 0x61, 0x00};
    /** ESC a 1 */
    byte[] CMD_ALIGN_MIDDLE = {0x1B, 0x61, 0x01};
    /** ESC a 2 */
    byte[] CMD_ALIGN_RIGHT = {0x1B, 0x61, 0x02};
}
