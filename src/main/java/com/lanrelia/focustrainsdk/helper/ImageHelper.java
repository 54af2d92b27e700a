/*
 * Static bitmap utilities: decoding a file with optional downsampling and EXIF rotation, resolving
 * a content Uri to a file path, making a bitmap mutable, asking the media scanner to index a file
 * and decoding a reduced preview. Decodes use a bounds-only pass to read outWidth and outHeight,
 * pick inSampleSize, then decode for real. setImageMutable relies on FileHelper having been
 * created and on its cache directory for the temp file.
 */
package com.lanrelia.focustrainsdk.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class ImageHelper {
    public static Bitmap openImage(String filePath, Integer maxSize) {

        File imgFile = new File(filePath);
        Bitmap bitmap;
        if (imgFile.exists()) {

            BitmapFactory.Options bo = new BitmapFactory.Options();

            // A null, zero or negative maxSize decodes at full size.
            if (maxSize != null && maxSize > 0) {
                bo.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, bo);
                bo.inSampleSize = calculateInSampleSize(bo, maxSize, maxSize);
                bo.inJustDecodeBounds = false;
            }

            bitmap = BitmapFactory.decodeFile(filePath, bo);

            try {
                ExifInterface exif = new ExifInterface(filePath);

                Log.d("EXIF value", String.valueOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
                // EXIF orientations 6, 8 and 3 become rotations of 90, 270 and 180 degrees; any
                // other value leaves the bitmap as decoded.
                if ("6".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                    bitmap = rotate(bitmap, 90);
                } else if ("8".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                    bitmap = rotate(bitmap, 270);
                } else if ("3".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                    bitmap = rotate(bitmap, 180);
                }
            } catch (IOException e) {
                // An unreadable EXIF block makes the whole result null even though the bitmap
                // decoded.
                return null;
            }

            return bitmap;
        } else {
            return null;
        }
    }

    private static Bitmap rotate(Bitmap source, int angle) {
        int bitmapWidth = source.getWidth();
        int bitmapHeight = source.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering smooths the rotated pixels; the source bitmap is not recycled.
        return Bitmap.createBitmap(source, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
    }

    public static String getImagePath(Uri selectedImage, Context context) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = context.getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        if (cursor == null) return null;
        String imagePath = null;
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        // An empty cursor or a provider without the DATA column yields null.
        if (cursor.moveToFirst() && columnIndex >= 0) imagePath = cursor.getString(columnIndex);
        cursor.close();
        return imagePath;
    }

    public static Bitmap setImageMutable(Bitmap bitmap) throws IOException {
        if (bitmap.isMutable()) {
            return bitmap;
        }
        // Copy the pixels of the immutable bitmap through a memory-mapped temp file into a new mutable one
        File file = new File(FileHelper.getInstance().getAppCacheDir(), "temp_bitmap");
        file.getParentFile().mkdirs();
        final RandomAccessFile accessFile = new RandomAccessFile(file, "rw");
        final FileChannel channel = accessFile.getChannel();
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Four bytes per pixel for ARGB_8888, so 1024x1024 maps 4,194,304 bytes.
            final MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, width * height * 4);
            bitmap.copyPixelsToBuffer(map);
            // The caller's bitmap is recycled here and must not be used after this call returns.
            bitmap.recycle();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ((Buffer) map).position(0);
            bitmap.copyPixelsFromBuffer(map);
        } finally {
            channel.close();
            accessFile.close();
        }
        return bitmap;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Takes the smaller rounded ratio so neither side drops far below the request:
            // 4000x3000 with 1000x1000 gives ratios 4 and 3, so 3.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    public static void galleryAddFile(Context context, String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        // A file Uri built from the path is broadcast for the media scanner to index.
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static Bitmap getBitmapForVideo(File videoFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(videoFile.getAbsolutePath(), options);
        int scale = 1;
        float maxSize = 960;
        // Doubles the sample size until it reaches the smaller side ratio: 3840x2160 gives ratios
        // 4 and 2.25, so scale goes 1, 2, 4 and decodes at 960x540.
        float minRatio = Math.min(options.outWidth / maxSize, options.outHeight / maxSize);
        while (scale < minRatio) {
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(videoFile.getAbsolutePath(), options);
    }
}
