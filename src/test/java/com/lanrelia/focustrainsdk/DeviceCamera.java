package com.lanrelia.focustrainsdk;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the device under Robolectric, for the tests and the start command only (never main
 * code): setUp grants the permissions, adds a back camera (id 0, sensor turned 90) and a front one
 * (id 1, 270) with flash, focus and zoom, and mounts the external storage. As the Camera shadow
 * (@Config(shadows = DeviceCamera.class)) every picture hands a real 640x480 JPEG to the JPEG
 * callback, its left half blue and its right half green (ShadowCamera gives empty bytes); the raw
 * callback gets null, as on most devices. Images need @GraphicsMode(NATIVE).
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    @RealObject
    private Camera realCamera;

    public static void setUp(Application app) {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "auto,on,off");
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void addCamera(int id, int facing, int orientation, String flashModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // ShadowCamera keeps one Parameters object per camera id, shared by every open.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.remove("flash-mode");
        parameters.remove("flash-mode-values");
        if (flashModes != null) parameters.set("flash-mode-values", flashModes);
        parameters.set("focus-mode-values", "auto,continuous-picture");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        parameters.set("zoom", "0");
        camera.release();
    }

    /** A photo already on the device: a width x height JPEG of one colour, written to file. */
    public static File jpeg(File file, int width, int height, int color) throws IOException {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The gallery app's answer to a pick: a media URI that the media provider maps to the file. */
    public static Intent pickFromGallery(File image) {
        Gallery.path = image.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        return new Intent().setData(Uri.parse("content://media/external/images/media/1"));
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (raw != null) raw.onPictureTaken(null, realCamera);
        if (jpeg != null) {
            Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.GREEN);
            Paint blue = new Paint();
            blue.setColor(Color.BLUE);
            new Canvas(photo).drawRect(0, 0, 320, 480, blue);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            jpeg.onPictureTaken(out.toByteArray(), realCamera);
        }
    }

    /** The media provider's part that a gallery pick needs: the picked image's file path. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
