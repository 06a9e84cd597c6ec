/*
 * A single static call, forwarded with the same arguments to
 * android.media.ThumbnailUtils.extractThumbnail.
 */
package com.ixrorex.utils;

import android.graphics.Bitmap;

public class ThumbnailUtils {

    /**
     * The bitmap scaled and cropped from its centre to width x height.
     */
    public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
        return android.media.ThumbnailUtils.extractThumbnail(source, width, height);
    }
}
