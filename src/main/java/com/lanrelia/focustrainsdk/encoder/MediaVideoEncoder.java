package com.lanrelia.focustrainsdk.encoder;

import android.graphics.Bitmap;

import com.lanrelia.focustrainsdk.Gif;

// TODO(issue 4): skeleton of the called members only; the issue fills in the real encoder.
public class MediaVideoEncoder extends MediaEncoder {

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height, Bitmap watermark) {
        throw new UnsupportedOperationException("TODO");
    }

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height, Gif gif) {
        throw new UnsupportedOperationException("TODO");
    }
}
