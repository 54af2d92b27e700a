/*
 * Plays an animated GIF for a Watermark by decoding it into an android.graphics.Movie and drawing
 * the current frame on each pass, stretched to fill the view. The caller sets the watermark and
 * then calls loadGif. That method fetches the stream from GifLoader on a new thread and posts the
 * decode to the UI thread. The first draw after that starts the clock.
 */
package com.lanrelia.focustrainsdk.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lanrelia.focustrainsdk.loaders.GifLoader;
import com.lanrelia.focustrainsdk.network.Watermark;

import java.io.InputStream;

public class GifView extends View {

    private Watermark watermark;
    private Movie movie;
    /**
     * Uptime of the first drawn frame; 0 means not yet started, so the next draw sets it.
     */
    private long start;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            float scaleWidth = (float) getWidth() / (float) movie.width();
            float scaleHeight = (float) getHeight() / (float) movie.height();
            // x and y are scaled separately, so the GIF is stretched to the view without keeping
            // its ratio.
            canvas.scale(scaleWidth, scaleHeight);

            long now = SystemClock.uptimeMillis();
            if (start == 0) {
                start = now;
            }
            int duration = movie.duration();
            // A duration of 0 would make the modulo below divide by zero, so a 1000 ms cycle is
            // used instead.
            if (duration == 0) {
                duration = 1000;
            }
            // With 2500 ms since start and a 1000 ms GIF, the frame time is 500.
            int relTime = (int) ((now - start) % duration);
            movie.setTime(relTime);
            movie.draw(canvas, 0, 0);
            // Asks for the next draw at once, so the animation keeps running while the view is
            // drawn.
            this.invalidate();
        }
    }

    public void setWatermark(Watermark watermark) {
        this.watermark = watermark;
    }

    public void loadGif() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream stream = GifLoader.getInstance(getContext()).load(watermark);
                initMovie(stream);
            }
        }).start();
    }

    /**
     * The next draw takes a new start time, so playback begins again at frame time 0.
     */
    public void restart() {
        start = 0;
    }

    private void initMovie(final InputStream stream) {
        post(new Runnable() {
            @Override
            public void run() {
                // Decoded on the UI thread after the post; invalidate then triggers the first
                // animated draw.
                movie = Movie.decodeStream(stream);
                invalidate();
            }
        });
    }
}
