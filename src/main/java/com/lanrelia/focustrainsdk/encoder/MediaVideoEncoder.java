package com.lanrelia.focustrainsdk.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import com.lanrelia.focustrainsdk.Gif;
import com.lanrelia.focustrainsdk.handlers.PictureHandler;

import java.io.IOException;

/**
 * The picture track: an H.264 codec fed through its input Surface. A render thread, with an EGL
 * context shared with the camera view's, draws each camera frame into that surface with the
 * watermark over it, placed as PictureHandler.mergePictureAndWaterMark places it on photos. A Gif
 * watermark shows each of its frames for that frame's delay, looping.
 */
public class MediaVideoEncoder extends MediaEncoder {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    private static final float BITS_PER_PIXEL = 0.25f;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    // Bitmap rows are uploaded top first, so the watermark texture is read with t flipped.
    private static final float[] FLIP_T = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};

    private final int width;
    private final int height;
    private final Bitmap watermark;
    private final Gif gif;
    private Surface inputSurface;

    // Handed from the camera view's GL thread to the render thread under renderLock.
    private final Object renderLock = new Object();
    private Thread renderThread;
    private EGLContext sharedContext;
    private int textureId;
    private final float[] texMatrix = new float[16];
    private int pendingFrames;

    // Render thread only.
    private int oesProgram;
    private int overlayProgram;
    private int overlayTexture;
    private int overlayFrame = -1;
    private long gifStartNs;
    private GlQuad quad;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height, Bitmap watermark) {
        this(muxer, listener, width, height, watermark, null);
    }

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height, Gif gif) {
        this(muxer, listener, width, height, null, gif);
    }

    private MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height,
                              Bitmap watermark, Gif gif) {
        super(muxer, listener);
        this.width = width;
        this.height = height;
        this.watermark = watermark;
        this.gif = gif;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BITS_PER_PIXEL * FRAME_RATE * width * height));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = mediaCodec.createInputSurface();
        mediaCodec.start();
        listener.onPrepared(this);
    }

    /**
     * Called by CameraGLView on its GL thread once the encoder is set: the encoder draws from this
     * context's external (camera) texture into its own input surface.
     */
    public void setEglContext(EGLContext sharedContext, int textureId) {
        synchronized (renderLock) {
            if (requestStop || renderThread != null) return;
            this.sharedContext = sharedContext;
            this.textureId = textureId;
            renderThread = new Thread(renderer, "MediaVideoRender");
            renderThread.start();
        }
    }

    /**
     * Called by CameraGLView on its GL thread after each camera frame (SurfaceTexture.updateTexImage),
     * with that frame's texture transform; the encoder draws the frame and the watermark over it.
     */
    public boolean frameAvailableSoon(float[] texMatrix) {
        if (!frameAvailableSoon()) return false;
        synchronized (renderLock) {
            System.arraycopy(texMatrix, 0, this.texMatrix, 0, 16);
            pendingFrames++;
            renderLock.notifyAll();
        }
        return true;
    }

    /**
     * No frame may follow the end of stream, so the render thread ends first.
     */
    @Override
    void signalEndOfInputStream() {
        Thread thread;
        synchronized (renderLock) {
            thread = renderThread;
            renderLock.notifyAll();
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException ignore) {
            }
        }
        mediaCodec.signalEndOfInputStream();
        isEOS = true;
    }

    @Override
    void release() {
        if (inputSurface != null) inputSurface.release();
        super.release();
    }

    private final Runnable renderer = new Runnable() {
        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] values = new int[2];
            EGL14.eglInitialize(display, values, 0, values, 1);
            int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, values, 0);
            EGLContext context = EGL14.eglCreateContext(display, configs[0], sharedContext,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            initGl();

            float[] matrix = new float[16];
            while (true) {
                synchronized (renderLock) {
                    while (pendingFrames == 0 && !requestStop) {
                        try {
                            renderLock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (requestStop) break;
                    pendingFrames = 0;
                    System.arraycopy(texMatrix, 0, matrix, 0, 16);
                }
                long now = System.nanoTime();
                drawFrame(matrix, now);
                EGLExt.eglPresentationTimeANDROID(display, surface, now);
                EGL14.eglSwapBuffers(display, surface);
            }

            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }
    };

    private void initGl() {
        oesProgram = GlQuad.createProgram(GlQuad.OES_FRAGMENT_SHADER);
        overlayProgram = GlQuad.createProgram(GlQuad.FRAGMENT_SHADER);
        quad = new GlQuad();
        overlayTexture = GlQuad.createTexture(GLES20.GL_TEXTURE_2D);
    }

    private void drawFrame(float[] matrix, long nowNs) {
        GLES20.glViewport(0, 0, width, height);
        quad.draw(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, matrix);
        if (gifStartNs == 0) gifStartNs = nowNs;
        int frame = gif == null ? 0 : gifFrameAt((nowNs - gifStartNs) / 1000000);
        if (frame < 0) return;
        if (frame != overlayFrame) {
            uploadOverlay(gif == null ? watermark : gif.getFrame(frame));
            overlayFrame = frame;
        }
        // Bitmaps are premultiplied.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        quad.draw(overlayProgram, GLES20.GL_TEXTURE_2D, overlayTexture, FLIP_T);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The Gif frame shown elapsedMs after the first video frame; -1 for a Gif without frames.
     */
    private int gifFrameAt(long elapsedMs) {
        long total = 0;
        for (int i = 0; i < gif.getFrameCount(); i++) total += gif.getDelay(i);
        if (total <= 0) return gif.getFrameCount() - 1;
        long time = elapsedMs % total;
        for (int i = 0; i < gif.getFrameCount(); i++) {
            time -= gif.getDelay(i);
            if (time < 0) return i;
        }
        return gif.getFrameCount() - 1;
    }

    /**
     * The overlay is a frame-sized transparent picture with the mark merged as on photos.
     */
    private void uploadOverlay(Bitmap mark) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // mergePictureAndWaterMark recycles the mark it is given.
        Bitmap overlay = PictureHandler.mergePictureAndWaterMark(frame, mark.copy(Bitmap.Config.ARGB_8888, false));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlay, 0);
        overlay.recycle();
        frame.recycle();
    }
}
