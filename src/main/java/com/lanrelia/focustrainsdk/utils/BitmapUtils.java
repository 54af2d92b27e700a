package com.lanrelia.focustrainsdk.utils;

import android.graphics.Bitmap;

/**
 * Contains a bunch of utility methods related to bitmaps
 *
 */
public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Returns a new mutable bitmap, which is the provided source cropped in the center
     * by the given width and height.
     * If the source is smaller than the provided width and height in either dimension,
     * it is scaled up first. The source bitmap is recycled.
     *
     * @param source - a non-null, valid Bitmap object
     * @param width  - for the new bitmap
     * @param height for the new bitmap
     * @return a crop of the provided bitmap
     */
    static Bitmap cropBitmapCentered(Bitmap source, int width, int height) {
        // scale up when the source is smaller than the target in either dimension
        if (source.getWidth() < width || source.getHeight() < height) {
            // Scale by the larger ratio so both sides reach at least the target. For example, a
            // 500x800 source cropped to 1024x1024 gives a scale of 2.048 and a 1024x1638 result.
            float scaleX = (float) width / source.getWidth();
            float scaleY = (float) height / source.getHeight();
            float scale = Math.max(scaleX, scaleY);

            // The cast truncates, so float rounding can leave a side one pixel short of the
            // target. The bounds check below clamps that case.
            int scaleWidth = (int) (source.getWidth() * scale);
            int scaleHeight = (int) (source.getHeight() * scale);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, scaleWidth, scaleHeight, false);
            // createScaledBitmap may return the source itself, so the source is recycled only when
            // a new bitmap was made.
            if (source != scaledBitmap) {
                source.recycle();
            }
            source = scaledBitmap;
        }
        // check bounds
        if (source.getWidth() < width) {
            width = source.getWidth();
        }
        if (source.getHeight() < height) {
            height = source.getHeight();
        }
        // Integer division centres the crop and puts an odd leftover pixel on the right or bottom
        // edge.
        int offsetX = (source.getWidth() - width) / 2;
        int offsetY = (source.getHeight() - height) / 2;
        // create bitmap
        Bitmap croppedBitmap = Bitmap.createBitmap(source, offsetX, offsetY, width, height);
        // createBitmap may also hand back the source, for example when the crop covers the whole
        // image.
        if (source != croppedBitmap) {
            source.recycle();
        }
        // The result is always a mutable ARGB_8888 copy, whatever config the crop had.
        // croppedBitmap itself is not recycled here.
        return croppedBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
