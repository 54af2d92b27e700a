/*
 * Loads a watermark's GIF bytes through the shared Loader cache-or-download path, either
 * synchronously as an in-memory stream or on a new thread that decodes them with GifDecoder and
 * reports to a Target. The asynchronous path allows one load at a time through the isLoading flag,
 * and because the class is a singleton, that flag is shared by all callers.
 */
package com.lanrelia.focustrainsdk.loaders;

import android.content.Context;

import com.lanrelia.focustrainsdk.Gif;
import com.lanrelia.focustrainsdk.GifDecoder;
import com.lanrelia.focustrainsdk.network.Watermark;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifLoader extends Loader {

    private static GifLoader instance;
    private volatile boolean isLoading = false;

    public static GifLoader getInstance(Context context) {
        if (instance == null) instance = new GifLoader(context);
        return instance;
    }

    private GifLoader(Context context) {
        super(context);
    }

    /**
     * Blocks the calling thread; any failure, whether from the cache or the network, returns null
     * instead of throwing.
     */
    public InputStream load(Watermark watermark) {
        try {
            byte[] bytes = loadWatermark(watermark);
            return new ByteArrayInputStream(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    public void load(final Watermark watermark, final Target target) {
        // A call made while another load is in flight is refused at once with onGifFailed rather
        // than queued.
        if (isLoading) {
            target.onGifFailed();
            return;
        }
        isLoading = true;
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = loadWatermark(watermark);
                    target.onGifLoaded(bytesToGif(bytes));
                    isLoading = false;
                } catch (IOException | RuntimeException e) {
                    isLoading = false;
                    target.onGifFailed();
                }
            }
        });
        loader.start();
    }

    private Gif bytesToGif(byte[] bytes) {
        GifDecoder decoder = new GifDecoder();
        decoder.read(bytes);
        return decoder.getParsedGif();
    }

    public interface Target {
        void onGifLoaded(Gif gif);

        void onGifFailed();
    }
}
