package com.lanrelia.focustrainsdk;

import android.content.Context;
import android.graphics.Bitmap;

// TODO(issue 4): skeleton of the called members only; the issue fills in the real encoder.
public class GifVideoEncoder {

    public interface GifToVideoEncoderListener {
        void onGifEncoded(String path);
    }

    public GifVideoEncoder(Context context, GifToVideoEncoderListener listener) {
        throw new UnsupportedOperationException("TODO");
    }

    public void encodePictureWithGifToVideo(Gif gif, Bitmap picture) {
        throw new UnsupportedOperationException("TODO");
    }
}
