/*
 * Customer display operations: replacing the logo from a path or bitmap, drawing RGB565 images
 * whole or in a region, drawing two-colour dot images, and switching the backlight.
 */
package com.ixrorex.provider.i;

import android.graphics.Bitmap;

public interface ICustomerScreen {
    boolean UpdateLogo(String path);
    boolean UpdateLogo(Bitmap logoMap);
    boolean ShowRGB565Image(Bitmap image);
    boolean ShowRGB565Image(Bitmap image,int x,int y,int width,int height);
    boolean ShowDotImage(int backColor,int foreColor,Bitmap map);
    void openBackLight(byte flag);
}
