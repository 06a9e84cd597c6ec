/*
 * Identity card reading, which returns all card information as one string.
 */
package com.ixrorex.provider.i;

/*
* 二代证
 */
public interface IIdCard {

    String getIdentifyInfo();
}
