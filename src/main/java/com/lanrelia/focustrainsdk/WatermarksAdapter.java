/*
 * Builds one pager page per watermark, a GIF view or a still image view, and opens the watermark's
 * hashtag3 text as a web link when a page that has one is tapped. The list is copied on
 * construction and in setWatermarks, and notifyDataSetChanged then makes the pager rebuild every
 * page, because getItemPosition never keeps an old page. Each page view is its own key object and
 * is removed from the container when destroyed.
 */
package com.lanrelia.focustrainsdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrelia.focustrainsdk.loaders.ImageLoader;
import com.lanrelia.focustrainsdk.network.Watermark;
import com.lanrelia.focustrainsdk.ui.views.GifView;

import java.util.ArrayList;
import java.util.List;

class WatermarksAdapter extends PagerAdapter {

    private List<Watermark> watermarks;

    protected final Context context;

    WatermarksAdapter(Context context, List<Watermark> watermarks) {
        super();

        // The ArrayList copy means later changes to the caller's list do not change getCount while
        // pages are shown; only setWatermarks replaces the list.
        this.watermarks = new ArrayList<>(watermarks);
        this.context = context;
    }

    void setWatermarks(List<Watermark> watermarks) {
        this.watermarks = new ArrayList<>(watermarks);
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Watermark watermark = watermarks.get(position);

        View view;

        if (watermark.isGif()) {
            view = inflateGifView(container, watermark);
        } else {
            view = inflatePictureView(container, watermark);
        }

        container.addView(view);

        // Only a page with a link takes clicks; taps on the others reach the pager (tap to focus).
        if (!TextUtils.isEmpty(watermark.hashtag3)) view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(watermark.hashtag3)) {
                    return;
                }

                try {
                    String url = watermark.hashtag3;

                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // Any exception from starting the activity, for example when no app handles
                    // the Uri, is caught and ignored, so the tap does nothing.
                    context.startActivity(intent);
                } catch (Exception ignore) {

                }
            }
        });

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and recreate
        // all pages rather than reuse them.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return watermarks.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the key and the view are the same
        // object.
        return view == object;
    }

    private View inflatePictureView(ViewGroup container, Watermark watermark) {
        final ImageView watermarkView = (ImageView) LayoutInflater
                .from(context).inflate(R.layout.watermarks_pager_picture_item, container, false);

        ImageLoader.getInstance(context).load(watermark, new ImageLoader.Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap) {
                if (watermarkView == null) {
                    return;
                }

                // Posting to the view runs setImageBitmap on the UI thread, whichever thread the
                // loader calls back on.
                watermarkView.post(new Runnable() {
                    @Override
                    public void run() {
                        watermarkView.setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            public void onBitmapFailed() { }
        });

        watermarkView.setTag(watermark.id);

        return watermarkView;
    }

    private View inflateGifView(final ViewGroup container, final Watermark watermark) {
        final GifView view = (GifView) LayoutInflater
                .from(context).inflate(R.layout.watermarks_pager_gif_item, container, false);

        view.setWatermark(watermark);
        // loadGif is called after setWatermark, so the view already holds the watermark it shows.
        view.loadGif();

        view.setTag(watermark.id);

        return view;
    }
}
