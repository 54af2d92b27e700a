package com.lanrelia.focustrainsdk.encoder;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One track of a recording: a MediaCodec whose output its own thread drains into the muxer, each
 * time the input side reports new data and once more at the end of the stream.
 */
public abstract class MediaEncoder implements Runnable {
    static final int TIMEOUT_USEC = 10000;
    // Empty polls before a drain returns: a few while recording, more while awaiting end of stream.
    private static final int TRIES = 5;
    private static final int EOS_TRIES = 30;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    final MediaMuxerWrapper muxer;
    final MediaEncoderListener listener;
    MediaCodec mediaCodec;
    volatile boolean isCapturing;
    volatile boolean requestStop;
    volatile boolean isEOS;

    private final Object sync = new Object();
    private int requestDrain;
    private int trackIndex = -1;
    private long lastPresentationTimeUs;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        this.muxer = muxer;
        this.listener = listener;
        muxer.addEncoder(this);
    }

    /**
     * Creates and starts the codec, then tells the listener.
     */
    abstract void prepare() throws IOException;

    void startRecording() {
        isCapturing = true;
        requestStop = false;
        new Thread(this, getClass().getSimpleName()).start();
    }

    void stopRecording() {
        synchronized (sync) {
            if (!isCapturing || requestStop) return;
            requestStop = true;
            sync.notifyAll();
        }
    }

    /**
     * New input is on its way: the encoder thread drains the codec. False once stopping.
     */
    boolean frameAvailableSoon() {
        synchronized (sync) {
            if (!isCapturing || requestStop) return false;
            requestDrain++;
            sync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        while (true) {
            synchronized (sync) {
                while (!requestStop && requestDrain == 0) {
                    try {
                        sync.wait();
                    } catch (InterruptedException e) {
                        requestStop = true;
                    }
                }
                if (requestStop) break;
                requestDrain--;
            }
            drain();
        }
        drain();
        signalEndOfInputStream();
        drain();
        release();
    }

    /**
     * Writes the codec's pending output to the muxer. The first output is the format: the track is
     * added, and samples wait until the muxer has started with every encoder's track.
     */
    void drain() {
        int tries = 0;
        while (isCapturing) {
            int index = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (++tries > (isEOS ? EOS_TRIES : TRIES)) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(mediaCodec.getOutputFormat());
                if (!muxer.start()) {
                    synchronized (muxer) {
                        while (!muxer.isStarted() && !requestStop) {
                            try {
                                muxer.wait(100);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }
            } else if (index >= 0) {
                ByteBuffer data = mediaCodec.getOutputBuffer(index);
                // Codec config data reached the muxer with the format.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) bufferInfo.size = 0;
                if (bufferInfo.size != 0 && trackIndex >= 0) {
                    bufferInfo.presentationTimeUs = Math.max(bufferInfo.presentationTimeUs, lastPresentationTimeUs);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                    lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                }
                mediaCodec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        }
    }

    /**
     * Queues length bytes of buffer as input; a length of 0 queues the end of the stream.
     */
    void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        while (isCapturing) {
            int index = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                ByteBuffer input = mediaCodec.getInputBuffer(index);
                input.clear();
                if (buffer != null) input.put(buffer);
                if (length <= 0) {
                    isEOS = true;
                    mediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    mediaCodec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
                }
                return;
            }
        }
    }

    void signalEndOfInputStream() {
        encode(null, 0, getPTSUs());
    }

    /**
     * Runs on the encoder thread once the stream has ended.
     */
    void release() {
        isCapturing = false;
        try {
            mediaCodec.stop();
            mediaCodec.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        muxer.stop();
        listener.onStopped(this);
    }

    static long getPTSUs() {
        return System.nanoTime() / 1000;
    }
}
