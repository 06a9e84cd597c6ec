package com.ixrorex.utils;

/**
 * What the helpers' messages to the app's Handler carry.
 */
public class HandlerMessage {
    /** a scanned code; obj holds its text */
    public static final int SCANNER_DATA_MSG = 1;
}
