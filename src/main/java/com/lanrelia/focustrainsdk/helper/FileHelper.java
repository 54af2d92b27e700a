/*
 * Singleton that decides where pictures and videos go on external storage and what they are named.
 * getInstance(Context) must run before the no-argument getInstance, which returns null until then;
 * destroy drops the instance so the next getInstance(Context) builds a new one. The picture
 * directory is resolved on first use and cached, while the video directory is recomputed and
 * created on each call. Names are timestamps or, when an image base name is set, the next free
 * sequence number among existing files.
 */
package com.lanrelia.focustrainsdk.helper;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lanrelia.focustrainsdk.R;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileHelper {
    private static FileHelper instance;
    /**
     * Static, so every construction overwrites it with the current context's app name.
     */
    private static String appName;
    private String imageName;
    private String imagePath;
    private String videoName;
    private String videoPath;
    private File pixmarxDir;
    private File cacheDir;

    public static FileHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FileHelper(context);
        }
        return instance;
    }

    public static FileHelper getInstance() {
        return instance;
    }

    public FileHelper(Context context) {
        // Null when external storage is not mounted; ImageHelper.setImageMutable uses it as the
        // parent of its temp file.
        cacheDir = getExternalCacheDir(context);
        appName = context.getString(R.string.app_name);
    }

    File getAppCacheDir() {
        return cacheDir;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    /**
     * Resolved once and cached, so setImagePath after the first call has no effect; mkdirs also
     * creates the missing parents of a nested path.
     */
    public File getPixmarxDir() {
        if (pixmarxDir == null) {
            if (TextUtils.isEmpty(imagePath)) {
                pixmarxDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES) + "/" + appName);
            } else {
                // A custom path is relative to the root of external storage, not to the pictures
                // directory.
                pixmarxDir = new File(Environment.getExternalStorageDirectory() + "/" + imagePath);
            }
            pixmarxDir.mkdirs();
        }
        return pixmarxDir;
    }

    public File getPixmarxVideoDir() {
        File videoDir;
        if (TextUtils.isEmpty(videoPath)) {
            videoDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES) + "/" + appName);
        } else {
            videoDir = new File(Environment.getExternalStorageDirectory() + "/" + videoPath);
        }
        videoDir.mkdirs();
        return videoDir;
    }

    public File createPictureFile() {
        // The name comes from files already on disk and nothing is created here, so two calls
        // before anything is written return the same name.
        return new File(getPixmarxDir(), getPictureName(getPixmarxDir()));
    }

    public File createVideoFile() {
        return new File(getPixmarxVideoDir(), getVideoName(getPixmarxDir()));
    }

    private File getExternalCacheDir(Context context) {
        if (!isSDPresent()) {
            return null;
        }
        // For package "x.y" this gives "<external root>/Android/data/x.y/cache/"; the directory is
        // not created here.
        String cachePath = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cachePath);
    }

    private boolean isSDPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private String getPictureName(File directory) {
        if (TextUtils.isEmpty(imageName)) {
            // Pattern yyyyMMdd_HHmmss in the US locale, so two pictures in the same second share a
            // name.
            return String.format("%s.jpg", genTimestampName());
        } else {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Counts only files named like imageName_<digits>.jpg.
                    return name.matches(imageName + "_[0-9]+.jpg");
                }
            };

            String[] children = directory.list(filter);
            if (children == null || children.length == 0) {
                return imageName + "_1.jpg";
            }
            // Directory listing order is unspecified, so take the highest existing number
            int number = 0;
            for (String name : children) {
                // Strips the base name, the underscore and the four-character ".jpg":
                // "shot_12.jpg" with base "shot" gives substring(5, 7) = "12".
                String numberInString = name.substring(imageName.length() + 1, name.length() - 4);
                number = Math.max(number, Integer.parseInt(numberInString));
            }
            // With shot_1.jpg and shot_3.jpg present the result is shot_4.jpg, so gaps are never
            // refilled.
            return String.format("%s_%s.jpg", imageName, number + 1);
        }
    }

    private String getVideoName(File directory) {
        if (TextUtils.isEmpty(videoName)) {
            return String.format("%s.mp4", genTimestampName());
        } else {
            return null;
        }
    }

    private String genTimestampName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public void destroy() {
        instance = null;
    }
}
