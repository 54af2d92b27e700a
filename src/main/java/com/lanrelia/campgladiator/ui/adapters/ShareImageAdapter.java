/*
 * Backs a grid of files and builds each thumbnail the first time its cell is shown. Up to 60
 * thumbnails are kept in an LruCache keyed by absolute path, so scrolling back does not decode
 * again. Photos are opened through ImageHelper at 110 dp in pixels, while videos get the
 * platform's mini video thumbnail and a visible video marker.
 */
package com.lanrelia.campgladiator.ui.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanrelia.campgladiator.R;
import com.lanrelia.campgladiator.utils.AndroidUtils;
import com.lanrelia.focustrainsdk.helper.ImageHelper;

import java.io.File;
import java.util.List;

/**
 * Grid cells over photo or video files, showing a small thumbnail of each. A checked cell is
 * activated by its grid, and the cell's background marks it as selected.
 */
public class ShareImageAdapter extends BaseAdapter {
    private static final int THUMBNAIL_DP = 110;

    private final Activity activity;
    private final List<File> files;
    private final boolean isPhoto;
    /**
     * sizeOf is not overridden, so the cache counts entries, not bytes: it holds at most 60
     * bitmaps, whatever their size.
     */
    private final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(60);

    public ShareImageAdapter(Activity activity, List<File> files, boolean isPhoto) {
        this.activity = activity;
        this.files = files;
        this.isPhoto = isPhoto;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public File getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.share_grid_item, parent, false);
        ((ImageView) view.findViewById(R.id.share_item_image)).setImageBitmap(getThumbnail(getItem(position)));
        view.findViewById(R.id.share_item_video).setVisibility(isPhoto ? View.GONE : View.VISIBLE);
        return view;
    }

    private Bitmap getThumbnail(File file) {
        String path = file.getAbsolutePath();
        Bitmap bitmap = thumbnails.get(path);
        // A failed decode gives null, which LruCache does not accept. It is left uncached, so the
        // cell shows no image and the next display tries again.
        if (bitmap == null) {
            // dipTopx turns 110 dp into pixels, so on a display density of 2.0 the photo is opened
            // at 220.
            bitmap = isPhoto ? ImageHelper.openImage(path, AndroidUtils.dipTopx(THUMBNAIL_DP, activity))
                    : ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap != null) {
                thumbnails.put(path, bitmap);
            }
        }
        return bitmap;
    }
}
