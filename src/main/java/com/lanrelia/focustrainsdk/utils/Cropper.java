/*
 * Loads an image from a Uri, center-crops it to a size chosen by the current screen orientation,
 * and passes the result to the listener. doCrop runs synchronously on the calling thread. Failures
 * while opening or cropping are reported through error() rather than thrown, but the path lookup
 * runs before the try block.
 */
package com.lanrelia.focustrainsdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanrelia.focustrainsdk.helper.ImageHelper;

/**
 * @brief Cropper class used for cropping image
 */
public class Cropper {

    private Context mContext;
    private Uri mCropImageUri;
    private CropListener mCropListener;

    /**
     * Interface for cropped image callback
     */
    public interface CropListener {
        void cropped(Bitmap image);

        void error();
    }

    /**
     * @param context
     * @param imageUri
     * @param listener
     * @brief Constructor
     */
    public Cropper(Context context, Uri imageUri, CropListener listener) {
        mContext = context;
        mCropImageUri = imageUri;
        mCropListener = listener;
    }

    /**
     * @brief Crops the image
     */
    public void doCrop() {
        String path = ImageHelper.getImagePath(mCropImageUri, mContext);
        try {
            Bitmap bitmap = ImageHelper.openImage(path, 0);
            //Check whether portrait or landscape
            int orientation = mContext.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape targets 1440x1080; a 4000x3000 source is cut at offset (1280, 960),
                // while an 800x600 source is first scaled by 1.8 to exactly 1440x1080.
                int croppingWidth = 1080 + 360;
                int croppingHeight = 1080;
                Bitmap mutableBitmap = BitmapUtils.cropBitmapCentered(ImageHelper.setImageMutable(bitmap), croppingWidth, croppingHeight);
                // A null listener still lets the crop run; the bitmap is then simply dropped.
                if (mCropListener != null)
                    mCropListener.cropped(mutableBitmap);
                return;
            }
            //Crop 1024*1024 square
            int croppingWidth = 1024;
            int croppingHeight = 1024;
            // For an 800x600 source the scale is max(1.28, 1.71), giving 1365x1024, which is
            // cropped at offset (170, 0).
            Bitmap mutableBitmap = BitmapUtils.cropBitmapCentered(ImageHelper.setImageMutable(bitmap), croppingWidth, croppingHeight);
            if (mCropListener != null) {
                mCropListener.cropped(mutableBitmap);
            }
        } catch (Exception e) {
            if (mCropListener != null) {
                mCropListener.error();
            }
        }

    }
}
