/*
 * Drives GPIO lines through sysfs text files, which DeviceInfo and ScanGpio use for power and
 * trigger pins. sysfsPath is read on every call, so changing it redirects all later writes.
 */
package com.ixrorex.io;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EmGpio {
    private static final String TAG = EmGpio.class.getSimpleName();

    /** the Linux sysfs GPIO folder; a run off the device points it at a folder of its own */
    public static String sysfsPath = "/sys/class/gpio";

    /**
     * Sets a GPIO line: exports the pin when its folder is missing and makes it an output, then
     * writes the level to its value file.
     *
     * @return false when that fails
     */
    public static boolean setGPIO(int pin, int level) {
        File line = new File(sysfsPath, "gpio" + pin);
        try {
            if (!line.isDirectory()) {
                // Export must come first because the pin's folder, and with it the direction file,
                // exists only afterwards; a pin that is already exported keeps whatever direction
                // it has.
                write(new File(sysfsPath, "export"), String.valueOf(pin));
                write(new File(line, "direction"), "out");
            }
            write(new File(line, "value"), String.valueOf(level));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "gpio" + pin + ": " + e.getMessage());
            return false;
        }
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("US-ASCII"));
        }
    }
}
