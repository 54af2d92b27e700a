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

import com.lanrelia.focustrainsdk.encoder.MediaVideoEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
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
    private static final String VERTEX_SHADER = "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\nattribute vec4 aTexCoord;\nvarying vec2 vTexCoord;\n"
            + "void main() {\n gl_Position = aPosition;\n vTexCoord = (uTexMatrix * aTexCoord).xy;\n}\n";
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\nuniform samplerExternalOES sTexture;\nvarying vec2 vTexCoord;\n"
            + "void main() {\n gl_FragColor = texture2D(sTexture, vTexCoord);\n}\n";
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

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
    private FloatBuffer quad;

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
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD);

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

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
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

        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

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
