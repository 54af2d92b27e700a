package com.lanrelia.focustrainsdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.WindowManager;

import com.lanrelia.focustrainsdk.encoder.GlQuad;
import com.lanrelia.focustrainsdk.encoder.MediaVideoEncoder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Camera preview: the android.hardware.Camera preview goes into a SurfaceTexture that the GL
 * thread draws, filling the view from its top-left corner (the part a saved photo keeps). The
 * camera is opened in onResume and restart and released in onPause. While a video encoder is set,
 * each frame is handed to it as well.
 */
public class CameraGLView extends GLSurfaceView implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {

    private static final String[] FLASH_MODES = {Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF};

    // Main thread: the open camera and the texture it previews into.
    private Camera camera;
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private boolean useFrontCamera;
    private String flashMode = Camera.Parameters.FLASH_MODE_AUTO;
    private SurfaceTexture previewTexture;
    private volatile int previewWidth = 640;
    private volatile int previewHeight = 480;

    // GL thread.
    private SurfaceTexture glTexture;
    private int textureId;
    private int program;
    private int viewWidth;
    private int viewHeight;
    private final float[] texMatrix = new float[16];
    private GlQuad quad;

    private final Object encoderLock = new Object();
    private MediaVideoEncoder videoEncoder;
    private boolean encoderNeedsContext;

    public CameraGLView(Context context) {
        this(context, null);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        releaseCamera();
        super.onPause();
        // The GL thread has paused and its context is gone: a new texture comes on resume.
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    /**
     * Opens the camera when it is closed, else starts its preview again (a picture stops it).
     */
    public void restart() {
        if (camera == null) {
            openCamera();
        } else {
            startPreview();
        }
    }

    public void changeCamera() {
        useFrontCamera = !useFrontCamera;
        releaseCamera();
        openCamera();
    }

    /**
     * Moves to the next of auto, on and off that the camera supports and returns its icon.
     */
    public int changeCameraFlash() {
        List<String> supported = camera == null ? null : camera.getParameters().getSupportedFlashModes();
        if (supported != null) {
            int current = Arrays.asList(FLASH_MODES).indexOf(flashMode);
            for (int i = 1; i <= FLASH_MODES.length; i++) {
                String mode = FLASH_MODES[(current + i) % FLASH_MODES.length];
                if (supported.contains(mode)) {
                    flashMode = mode;
                    break;
                }
            }
            applyFlashMode();
        }
        if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) return R.drawable.ic_flash_on;
        if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) return R.drawable.ic_flash_off;
        return R.drawable.ic_flash_auto;
    }

    public void handleFocus() {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes == null || !modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) return;
        camera.cancelAutoFocus();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        camera.autoFocus(null);
    }

    /**
     * One zoom step in while the fingers move apart, one out while they close.
     */
    public void handleZoom(float oldDistance, float newDistance) {
        if (camera == null || oldDistance == newDistance) return;
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) return;
        int zoom = parameters.getZoom() + (newDistance > oldDistance ? 1 : -1);
        parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), zoom)));
        camera.setParameters(parameters);
    }

    public boolean isFaceCamera() {
        return camera != null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Clockwise turn that makes the picture upright on the current display; for the front
     * camera it is the turn after mirroring, as the preview shows it.
     */
    public int getAngle() {
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90
                : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (isFaceCamera()) {
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    public void takePicture(Camera.PictureCallback pictureCallback, Camera.PictureCallback rawCallback) {
        if (camera != null) {
            camera.takePicture(null, rawCallback, pictureCallback);
        }
    }

    /**
     * Preview width as shown upright on the display (the video frame width).
     */
    public int getVideoWidth() {
        return getAngle() % 180 == 0 ? previewWidth : previewHeight;
    }

    public int getVideoHeight() {
        return getAngle() % 180 == 0 ? previewHeight : previewWidth;
    }

    /**
     * The encoder gets this view's GL context and camera texture on the next frame, then every
     * frame until it is replaced or cleared with null.
     */
    public void setVideoEncoder(MediaVideoEncoder encoder) {
        synchronized (encoderLock) {
            videoEncoder = encoder;
            encoderNeedsContext = encoder != null;
        }
    }

    private void openCamera() {
        if (camera != null) return;
        int facing = useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int id = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                id = i;
                break;
            }
        }
        try {
            Camera.getCameraInfo(id, cameraInfo);
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            // No camera, or another app holds it: the view stays empty.
            camera = null;
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        applyFlashMode();
        camera.setDisplayOrientation(getAngle());
        startPreview();
    }

    private void applyFlashMode() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null && supported.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }

    private void startPreview() {
        if (camera == null || previewTexture == null) return;
        try {
            camera.stopPreview();
            camera.setPreviewTexture(previewTexture);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        textureId = GlQuad.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        program = GlQuad.createProgram(GlQuad.OES_FRAGMENT_SHADER);
        quad = new GlQuad();

        // The old texture died with the old GL context; the camera moves to the new one.
        final SurfaceTexture texture = new SurfaceTexture(textureId);
        texture.setOnFrameAvailableListener(this);
        glTexture = texture;
        post(new Runnable() {
            @Override
            public void run() {
                if (previewTexture != null) previewTexture.release();
                previewTexture = texture;
                startPreview();
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (glTexture == null) return;
        glTexture.updateTexImage();
        glTexture.getTransformMatrix(texMatrix);

        // Keep the preview's shape: scale it to cover the view, anchored at the top-left.
        int width = getVideoWidth();
        int height = getVideoHeight();
        float scale = Math.max(viewWidth / (float) width, viewHeight / (float) height);
        int drawnHeight = Math.round(height * scale);
        GLES20.glViewport(0, viewHeight - drawnHeight, Math.round(width * scale), drawnHeight);

        quad.draw(program, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, texMatrix);

        synchronized (encoderLock) {
            if (videoEncoder != null) {
                if (encoderNeedsContext) {
                    videoEncoder.setEglContext(EGL14.eglGetCurrentContext(), textureId);
                    encoderNeedsContext = false;
                }
                videoEncoder.frameAvailableSoon(texMatrix);
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }
}
