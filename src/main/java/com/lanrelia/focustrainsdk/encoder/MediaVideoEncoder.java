package com.lanrelia.focustrainsdk.encoder;

import android.graphics.Bitmap;
import android.opengl.EGLContext;

import com.lanrelia.focustrainsdk.Gif;

// TODO(issue 4): skeleton of the called members only; the issue fills in the real encoder.
public class MediaVideoEncoder extends MediaEncoder {

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height, Bitmap watermark) {
        throw new UnsupportedOperationException("TODO");
    }

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height, Gif gif) {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * Called by CameraGLView on its GL thread once the encoder is set: the encoder draws from this
     * context's external (camera) texture into its own input surface.
     */
    public void setEglContext(EGLContext sharedContext, int textureId) {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * Called by CameraGLView on its GL thread after each camera frame (SurfaceTexture.updateTexImage),
     * with that frame's texture transform; the encoder draws the frame and the watermark over it.
     */
    public boolean frameAvailableSoon(float[] texMatrix) {
        throw new UnsupportedOperationException("TODO");
    }
}
