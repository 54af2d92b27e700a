/*
 * Loads the watermarks offered for a location and keeps them in a list for the UI, announcing
 * success or failure on the main thread. loadWatermarks can first fetch public watermarks, sort
 * them by distance and keep the five nearest, then always fetches private ones for the token and
 * appends them. A loading flag drops overlapping calls until watermarkLoaded or loadingFailed
 * clears it. Image URLs are rebuilt against the SDK's API host, and the list can be stored in and
 * restored from a Bundle.
 */
package com.lanrelia.focustrainsdk.handlers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanrelia.focustrainsdk.FocustrainSDK;
import com.lanrelia.focustrainsdk.network.ApiClient;
import com.lanrelia.focustrainsdk.network.Watermark;
import com.lanrelia.focustrainsdk.network.WatermarkRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WatermarkHandler {
    /**
     * The radius is multiplied by this factor before it goes into the request.
     */
    private static final double ML_TO_KM_COEF = 1.609344;
    private static final String WATERMARK_LIST = "watermark_list";
    private static final int PUBLIC_WATERMARK_COUNT = 5;

    private Context context;
    private double radius;
    private String token;
    private String hashtag;
    private WatermarkLoadListener listener;
    /**
     * Replaced in place on success, so a list taken from getWatermarks sees new results;
     * restoreWatermarks swaps the object itself.
     */
    private ArrayList<Watermark> watermarks;
    /**
     * Set for the whole public-then-private chain and cleared only by watermarkLoaded or
     * loadingFailed.
     */
    private boolean watermarkLoading;
    private boolean loadPublicWatermarks = true;

    public WatermarkHandler(Context context, String token, String hashtag, double radius,
                            boolean loadPublicWatermarks, WatermarkLoadListener listener) {
        this.context = context;
        this.token = token;
        this.hashtag = hashtag;
        this.listener = listener;
        this.radius = radius;
        this.loadPublicWatermarks = loadPublicWatermarks;
        watermarks = new ArrayList<>();
    }

    public ArrayList<Watermark> getWatermarks() {
        return watermarks;
    }

    public interface WatermarkLoadListener {
        void watermarkLoaded();

        void watermarkLoadingFailed();
    }

    public void storeWatermarks(Bundle outState) {
        outState.putParcelableArrayList(WATERMARK_LIST, watermarks);
    }

    public void restoreWatermarks(Bundle savedInstanceState) {
        // Replaces the list object, so lists obtained earlier from getWatermarks stop tracking it.
        watermarks = savedInstanceState.getParcelableArrayList(WATERMARK_LIST);
    }

    public void loadWatermarks(final double latitude, final double longitude) {
        // A call made while a load is in flight is ignored and gets no listener callback.
        if (watermarkLoading) return;
        watermarkLoading = true;
        final WatermarkRequest request = buildWaterMarkRequest(latitude, longitude);
        if (loadPublicWatermarks) {
            ApiClient.publicWatermarks(request, new ApiClient.Callback<List<Watermark>>() {
                @Override
                public void onResponse(List<Watermark> response) {
                    // A public failure ends the chain, and private watermarks are not requested.
                    requestPrivateWaterMarks(filterPublicWaterMark(response), request);
                }

                @Override
                public void onError() {
                    loadingFailed();
                }
            });
        } else {
            // A fresh mutable list, because the private response is appended to it.
            requestPrivateWaterMarks(new ArrayList<Watermark>(), request);
        }
    }

    private WatermarkRequest buildWaterMarkRequest(double latitude, double longitude) {
        return new WatermarkRequest(latitude, longitude, radius * ML_TO_KM_COEF,
                "", 0, 10, hashtag, context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    private void requestPrivateWaterMarks(final List<Watermark> wms, WatermarkRequest request) {
        watermarkLoading = true;
        ApiClient.privateWatermarks(request, token, new ApiClient.Callback<List<Watermark>>() {
            @Override
            public void onResponse(List<Watermark> response) {
                // Public entries come first, then private ones, in response order.
                wms.addAll(response);
                setImagePathToWatermarks(wms);
                // The list is cleared only on success, so a failed load keeps the previous
                // watermarks.
                watermarks.clear();
                watermarks.addAll(wms);
                watermarkLoaded();
            }

            @Override
            public void onError() {
                loadingFailed();
            }
        });
    }

    private void setImagePathToWatermarks(List<Watermark> wms) {
        String[] paths;
        for (Watermark wm : wms) {
            paths = wm.image.split("/");
            if (paths.length == 0) continue;
            wm.image = String.format("https://%s/images/%s", FocustrainSDK.getInstance().getApiHost(), paths[paths.length - 1]);
        }
    }

    private void loadingFailed() {
        // Cleared before posting, on the callback's thread, so a new load can start before the
        // listener runs.
        watermarkLoading = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.watermarkLoadingFailed();
            }
        });
    }

    private void watermarkLoaded() {
        watermarkLoading = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.watermarkLoaded();
            }
        });
    }

    private void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private List<Watermark> filterPublicWaterMark(List<Watermark> watermarks) {
        // Sorts the response list in place, nearest distance first.
        Collections.sort(watermarks, new Comparator<Watermark>() {
            @Override
            public int compare(Watermark lhs, Watermark rhs) {
                return Double.compare(lhs.distance, rhs.distance);
            }
        });

        if (watermarks.size() > PUBLIC_WATERMARK_COUNT) {
            // subList is a view on the response list, so later appends go into that list.
            watermarks = watermarks.subList(0, PUBLIC_WATERMARK_COUNT);
        }
        return watermarks;
    }
}
