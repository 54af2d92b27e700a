/*
 * Loads bitmaps on new threads and reports them to Target callbacks, which run on those worker
 * threads. loadBitmap downloads a URL directly with no file cache and no sharing. load goes
 * through the Loader file cache and merges concurrent requests for the same image URL, so one
 * download serves every target waiting on it.
 */
package com.lanrelia.focustrainsdk.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanrelia.focustrainsdk.network.Watermark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader extends Loader {

    private static ImageLoader instance;

    // Targets waiting for each image URL that is currently being loaded
    private ConcurrentHashMap<String, ArrayList<Target>> loaders = new ConcurrentHashMap<>();

    public static ImageLoader getInstance(Context context) {
        if (instance == null) instance = new ImageLoader(context);
        return instance;
    }

    private ImageLoader(Context context) {
        super(context);
    }

    public void loadBitmap(final String path, final Target target) {
        Thread loader = new Thread() {
            public void run() {
                try {
                    byte[] bytes = loadInByteArray(path);
                    Bitmap bitmap = byteArrayToBitmap(bytes);
                    target.onBitmapLoaded(bitmap);
                } catch (IOException e) {
                    target.onBitmapFailed();
                }
            }
        };
        loader.start();
    }

    /**
     * Synchronized with the two notify methods, so a target is either added before its list is
     * drained or starts a new download after the key is removed; it can never join a list that has
     * already been notified.
     */
    public synchronized void load(final Watermark watermark, final Target target) {
        if (loaders.containsKey(watermark.image)) {
            loaders.get(watermark.image).add(target);
        } else {
            ArrayList<Target> targetList = new ArrayList<>();
            targetList.add(target);
            loaders.put(watermark.image, targetList);

            Thread loader = new Thread() {
                public void run() {
                    try {
                        byte[] bytes = loadWatermark(watermark);
                        // BitmapFactory.decodeByteArray returns null for bytes it cannot decode,
                        // so targets may receive a null bitmap through onBitmapLoaded.
                        Bitmap bitmap = byteArrayToBitmap(bytes);
                        notifyTargets(watermark.image, bitmap);
                    } catch (IOException e) {
                        notifyTargetsError(watermark.image);
                    }
                }
            };
            loader.start();
        }
    }

    private Bitmap byteArrayToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Runs every waiting target's callback while holding the lock, then removes the URL so the
     * next load for it starts fresh, usually served from the file cache.
     */
    private synchronized void notifyTargets(String key, Bitmap bitmap) {
        if (loaders.containsKey(key)) {
            for (Target target : loaders.get(key)) {
                if (target != null) target.onBitmapLoaded(bitmap);
            }
            loaders.remove(key);
        }
    }

    private synchronized void notifyTargetsError(String key) {
        if (loaders.containsKey(key)) {
            for (Target target : loaders.get(key)) {
                if (target != null) target.onBitmapFailed();
            }
            loaders.remove(key);
        }
    }

    public interface Target {

        void onBitmapLoaded(Bitmap bitmap);

        void onBitmapFailed();
    }
}
