/*
 * Tests MediaMuxerWrapper with one video and one audio encoder on Robolectric's ShadowMediaCodec.
 * registerCodecs installs pass-through encoders for both MIME types. The test then prepares,
 * records, feeds frames until the output file has data, and stops. The listener lists record which
 * encoders were prepared and which stopped. The CountDownLatch lets the test wait for both stops,
 * which arrive on other threads.
 */
package com.lanrelia.focustrainsdk.encoder;

import android.graphics.Bitmap;
import android.opengl.EGL14;

import com.lanrelia.focustrainsdk.helper.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapperTest {

    /**
     * The device stand-ins: codecs that pass their input through, and the shadow microphone.
     */
    public static void registerCodecs() {
        // Copies each input buffer into the output unchanged, so no real compression happens.
        ShadowMediaCodec.CodecConfig.Codec copy = new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }
        };
        // Input and output buffers of 4096 bytes each, for video and for audio alike.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
    }

    @Test
    public void encodersPrepareRecordIntoTheVideoFolderAndStop() throws Exception {
        registerCodecs();
        final List<MediaEncoder> prepared = Collections.synchronizedList(new ArrayList<MediaEncoder>());
        final List<MediaEncoder> stopped = Collections.synchronizedList(new ArrayList<MediaEncoder>());
        final CountDownLatch allStopped = new CountDownLatch(2);
        MediaEncoder.MediaEncoderListener listener = new MediaEncoder.MediaEncoderListener() {
            @Override
            public void onPrepared(MediaEncoder encoder) {
                prepared.add(encoder);
            }

            @Override
            public void onStopped(MediaEncoder encoder) {
                stopped.add(encoder);
                allStopped.countDown();
            }
        };
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(RuntimeEnvironment.getApplication());
        Bitmap watermark = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        MediaVideoEncoder video = new MediaVideoEncoder(muxer, listener, 64, 48, watermark);
        MediaAudioEncoder audio = new MediaAudioEncoder(muxer, listener);
        muxer.prepare();
        // The order follows construction: video first, then audio.
        assertEquals(Arrays.asList(video, audio), prepared);

        muxer.startRecording();
        // What CameraGLView does on its GL thread: hands its context once, then each frame.
        video.setEglContext(EGL14.EGL_NO_CONTEXT, 1);
        float[] texMatrix = new float[16];
        File file = new File(muxer.getOutputPath());
        // Samples reach the file once both encoders have added their tracks and the muxer started.
        for (int i = 0; i < 500 && file.length() == 0; i++) {
            // Returns true while recording, so a frame is accepted on every pass.
            assertTrue(video.frameAvailableSoon(texMatrix));
            Thread.sleep(10);
        }
        assertTrue(file.length() > 0);

        muxer.stopRecording();
        assertTrue(allStopped.await(10, TimeUnit.SECONDS));
        assertEquals(2, stopped.size());
        // After stopping, frames are refused.
        assertFalse(video.frameAvailableSoon(texMatrix));
        // The file goes in the video folder of the FileHelper singleton.
        assertEquals(FileHelper.getInstance().getPixmarxVideoDir(), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp4"));
    }
}
