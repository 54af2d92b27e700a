/*
 * Turns captured or imported image bytes into a square bitmap no larger than 1024 pixels a side,
 * draws a watermark over it and writes it as a PNG file. The path or a failure goes to a listener
 * on the main thread. savePicture starts a worker thread that decodes with downsampling, mirrors
 * and rotates, crops, scales, makes the bitmap mutable through ImageHelper, merges the watermark
 * and writes to a file named by FileHelper. FileHelper.getInstance(Context) must have run first.
 * Each intermediate bitmap is recycled once a new one replaces it, and the watermark passed in is
 * recycled after drawing.
 */
package com.lanrelia.focustrainsdk.handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.lanrelia.focustrainsdk.helper.FileHelper;
import com.lanrelia.focustrainsdk.helper.ImageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureHandler {
    /**
     * Receives both outcomes through posts to the main looper, never on the worker thread.
     */
    private SavePictureListener listener;

    public interface SavePictureListener {
        void pictureSaved(String result);
        void pictureSavingFailed();
    }

    public static class Picture {
        private byte[] pictureArray;
        private boolean isImport;
        /**
         * When true the image is mirrored horizontally before rotating.
         */
        private boolean isFaceCamera;
        private Bitmap watermarkBitmap;
        /**
         * Degrees of rotation, applied only when isImport is false.
         */
        private int angle;

        public Picture(byte[] pictureArray, Bitmap watermarkBitmap, boolean isImport, boolean isFaceCamera, int angle) {
            this.pictureArray = pictureArray;
            this.watermarkBitmap = watermarkBitmap;
            this.isImport = isImport;
            this.isFaceCamera = isFaceCamera;
            this.angle = angle;
        }
    }

    public PictureHandler(SavePictureListener listener) {
        this.listener = listener;
    }

    public void savePicture(Picture picture) {
        // Every call gets its own thread with no queue, so several saves can run at once.
        new Thread(getPictureSavingRunnable(picture)).start();
    }

    private Runnable getPictureSavingRunnable(final Picture picture) {
        return new Runnable() {
            @Override
            public void run() {
                buildAndSavePicture(picture);
            }
        };
    }

    /**
     * Bytes that cannot be decoded and an IOException while writing become pictureSavingFailed; an
     * exception thrown while transforming is not caught here.
     */
    private void buildAndSavePicture(Picture picture) {
        Bitmap newBitmap = buildBitmapFromByteArray(picture);
        if (newBitmap == null) {
            pictureSavingFailed();
            return;
        }
        try {
            pictureSaved(savePicture(newBitmap, picture.watermarkBitmap));
        } catch (IOException e) {
            pictureSavingFailed();
        }
    }

    /**
     * Returns null when the bytes cannot be decoded.
     */
    public static Bitmap buildBitmapFromByteArray(Picture picture) {
        // Two passes: a bounds-only decode picks the sample size, then the real decode uses it.
        BitmapFactory.Options options = getOptimalOptions(picture.pictureArray);
        Bitmap resultBitmap = BitmapFactory.decodeByteArray(picture.pictureArray,
                0, picture.pictureArray.length, options);
        if (resultBitmap == null) {
            return null;
        }
        // Imported pictures skip rotation but are still mirrored if isFaceCamera is set.
        resultBitmap = rotateBitmap(resultBitmap, picture.isImport ? 0 : picture.angle, picture.isFaceCamera);
        return createSquaredBitmap(resultBitmap);
    }

    private static BitmapFactory.Options getOptimalOptions(byte[] pictureArray) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(pictureArray, 0, pictureArray.length, options);
        options.inJustDecodeBounds = false;

        // Halves both sides only when the shorter side exceeds 1024: 3000x4000 gives 1500x2000,
        // while 1024x768 decodes at full size.
        final int minSize = options.outHeight < options.outWidth ? options.outHeight : options.outWidth;
        if (minSize > 1024) {
            options.inSampleSize = 2;
        } else {
            options.inSampleSize = 1;
        }
        return options;
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int angle, boolean isFaceCamera) {
        Matrix matrix = new Matrix();
        if (isFaceCamera) {
            // preScale puts the flip before the postRotate rotation, so the mirror happens in the
            // image's own axes.
            matrix.preScale(-1, 1);
        }
        matrix.postRotate(angle);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        // createBitmap can hand back the same instance, for example with an identity matrix, and
        // recycling it then would destroy the result.
        if (bitmap != newBitmap) {
            bitmap.recycle();
        }
        return newBitmap;
    }

    private static Bitmap createSquaredBitmap(Bitmap bitmap) {
        // The square side is the shorter side, so 1500x2000 gives 1500.
        final int size = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();
        return cropBitmap(bitmap, size);
    }

    private static Bitmap cropBitmap(Bitmap bitmap, int size) {
        // The crop is anchored at the top-left corner, so 1500x2000 keeps the top 1500 rows rather
        // than the centre.
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, size, size);
        if (bitmap != croppedBitmap) {
            bitmap.recycle();
        }
        Bitmap resultBitmap;
        // 1500 is scaled down to 1024 while 900 stays at 900, so the result never exceeds 1024; at
        // exactly 1024 the scaled bitmap may be the same object, which the guard below allows for.
        if (croppedBitmap.getWidth() >= 1024) {
            resultBitmap = Bitmap.createScaledBitmap(croppedBitmap, 1024, 1024, false);
            if (croppedBitmap != resultBitmap) {
                croppedBitmap.recycle();
            }
        } else {
            resultBitmap = croppedBitmap;
        }
        return resultBitmap;
    }

    private String savePicture(Bitmap bitmap, Bitmap waterMark) throws IOException {
        // May recycle the bitmap passed in and return a new one, so only mutableBitmap is used
        // after this.
        Bitmap mutableBitmap = ImageHelper.setImageMutable(bitmap);

        File imageFile = FileHelper.getInstance().createPictureFile();
        FileOutputStream fos = new FileOutputStream(imageFile);
        Bitmap resultBitmap = mergePictureAndWaterMark(mutableBitmap, waterMark);
        resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
        mutableBitmap.recycle();
        return imageFile.getAbsolutePath();
    }

    public static Bitmap mergePictureAndWaterMark(Bitmap bitmap, Bitmap waterMark) {
        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap);
        Canvas canvas = new Canvas(mutableBitmap);

        Matrix matrix = new Matrix();

        // Fits the watermark inside the picture by the smaller ratio: a 512x256 mark on 1024x1024
        // gives ratios 2 and 4, so it is drawn 1024x512.
        float widthProportion = mutableBitmap.getWidth() * 1.0f / waterMark.getWidth();
        float heightProportion = mutableBitmap.getHeight() * 1.0f / waterMark.getHeight();
        float scaleRatio = Math.min(widthProportion, heightProportion);
        matrix.setScale(scaleRatio, scaleRatio);

        // Center watermark horizontally
        float dx = (mutableBitmap.getWidth() - scaleRatio * waterMark.getWidth()) * 0.5f;
        // Only x is shifted, so the mark stays at the top: a 256x512 mark scales by 2 to 512x1024
        // and gets dx = (1024 - 512) / 2 = 256.
        matrix.postTranslate(dx, 0);
        Paint paint = new Paint();
        canvas.drawBitmap(waterMark, matrix, paint);
        // Recycles the caller's watermark, which cannot be drawn again afterwards.
        waterMark.recycle();
        return mutableBitmap;
    }

    private void pictureSaved(final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.pictureSaved(path);
            }
        });
    }

    private void pictureSavingFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.pictureSavingFailed();
            }
        });
    }

    private void runOnUiThread(Runnable runnable) {
        // Posts to the main thread so listener code can touch views.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
