/*
 * Plain stand-in for the device's I2C tool class, so that the code builds and runs off the
 * device; only its constructor is called. The device supplies the real one, and this file is left
 * out of the jar.
 */
package com.zkc.i2ctools;

public class i2c {
}
