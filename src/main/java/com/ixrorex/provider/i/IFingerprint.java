/*
 * Empty interface standing for the fingerprint module; it declares no methods.
 */
package com.ixrorex.provider.i;

public interface IFingerprint  {
}
