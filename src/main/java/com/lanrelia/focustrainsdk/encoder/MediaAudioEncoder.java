/*
 * Records the microphone into the AAC track of a recording shared with the video encoder through
 * MediaMuxerWrapper. prepare configures a mono 44.1 kHz AAC codec and starts it; startRecording
 * starts the base class's drain thread and then a capture thread. The capture thread queues each
 * PCM chunk into the codec and wakes the drain thread. On stop, the drain thread waits for capture
 * to finish before queuing the end of stream.
 */
package com.lanrelia.focustrainsdk.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The sound track: microphone PCM from AudioRecord, read on a capture thread, encoded to AAC.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    // One AAC frame: 1024 mono 16-bit samples.
    private static final int BYTES_PER_READ = 2048;

    /**
     * Set by startRecording; signalEndOfInputStream waits on it, so recording must have started
     * before the stream ends.
     */
    private Thread captureThread;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        // The listener hears of this only after the codec is running.
        listener.onPrepared(this);
    }

    @Override
    void startRecording() {
        super.startRecording();
        // Started after super.startRecording has set isCapturing and cleared requestStop;
        // otherwise the capture loop would exit at once.
        captureThread = new Thread(capture, "MediaAudioCapture");
        captureThread.start();
    }

    /**
     * The capture thread ends on the stop request; draining meanwhile keeps its input flowing.
     */
    @Override
    void signalEndOfInputStream() {
        // Draining frees codec buffers, so a pending encode call on the capture thread can get an
        // input buffer and return.
        while (captureThread.isAlive()) {
            drain();
        }
        // Queued only after the last PCM chunk, so no sample follows the end of stream.
        super.signalEndOfInputStream();
    }

    private final Runnable capture = new Runnable() {
        @Override
        public void run() {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // For example, a minimum size of 1024 gives max(1024, 2048) × 4 = 8192 bytes.
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, BYTES_PER_READ) * 4);
            ByteBuffer buffer = ByteBuffer.allocateDirect(BYTES_PER_READ);
            try {
                record.startRecording();
                while (isCapturing && !requestStop) {
                    buffer.clear();
                    int read = record.read(buffer, BYTES_PER_READ);
                    if (read > 0) {
                        // A short read of 1000 bytes queues exactly 1000.
                        buffer.limit(read);
                        encode(buffer, read, getPTSUs());
                        frameAvailableSoon();
                    }
                }
                record.stop();
            } catch (IllegalStateException e) {
                // No microphone, or another app holds it: nothing is captured.
                e.printStackTrace();
            }
            record.release();
        }
    };
}
