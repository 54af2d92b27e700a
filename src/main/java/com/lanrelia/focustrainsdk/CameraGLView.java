package com.lanrelia.focustrainsdk;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.lanrelia.focustrainsdk.encoder.MediaVideoEncoder;

// TODO(issue 3): skeleton of the called members only; the issue fills in the real camera view.
public class CameraGLView extends GLSurfaceView {

    public CameraGLView(Context context) {
        this(context, null);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void handleFocus() {
        throw new UnsupportedOperationException("TODO");
    }

    public void handleZoom(float oldDistance, float newDistance) {
        throw new UnsupportedOperationException("TODO");
    }

    public void restart() {
        throw new UnsupportedOperationException("TODO");
    }

    public void changeCamera() {
        throw new UnsupportedOperationException("TODO");
    }

    public int changeCameraFlash() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isFaceCamera() {
        throw new UnsupportedOperationException("TODO");
    }

    public int getAngle() {
        throw new UnsupportedOperationException("TODO");
    }

    public void takePicture(Camera.PictureCallback pictureCallback, Camera.PictureCallback rawCallback) {
        throw new UnsupportedOperationException("TODO");
    }

    public int getVideoWidth() {
        throw new UnsupportedOperationException("TODO");
    }

    public int getVideoHeight() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setVideoEncoder(MediaVideoEncoder encoder) {
        throw new UnsupportedOperationException("TODO");
    }
}
