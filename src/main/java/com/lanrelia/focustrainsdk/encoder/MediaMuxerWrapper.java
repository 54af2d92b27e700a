package com.lanrelia.focustrainsdk.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lanrelia.focustrainsdk.helper.FileHelper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MP4 file in the app's video folder, written by the video and audio encoders that add
 * themselves here. The muxer starts once every encoder has added its track and stops once every
 * encoder has stopped.
 */
public class MediaMuxerWrapper {
    private final String outputPath;
    private final MediaMuxer mediaMuxer;
    private MediaEncoder videoEncoder;
    private MediaEncoder audioEncoder;
    private int encoderCount;
    private int startedCount;
    private int stoppedCount;
    private boolean isStarted;

    public MediaMuxerWrapper(Context context) throws IOException {
        outputPath = FileHelper.getInstance(context).createVideoFile().getAbsolutePath();
        mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void prepare() throws IOException {
        if (videoEncoder != null) videoEncoder.prepare();
        if (audioEncoder != null) audioEncoder.prepare();
    }

    public void startRecording() {
        if (videoEncoder != null) videoEncoder.startRecording();
        if (audioEncoder != null) audioEncoder.startRecording();
    }

    /**
     * Asks the encoders to stop; they finish on their own threads, and the last one closes the file.
     */
    public void stopRecording() {
        if (videoEncoder != null) videoEncoder.stopRecording();
        if (audioEncoder != null) audioEncoder.stopRecording();
    }

    synchronized boolean isStarted() {
        return isStarted;
    }

    void addEncoder(MediaEncoder encoder) {
        if (encoder instanceof MediaVideoEncoder) {
            videoEncoder = encoder;
        } else {
            audioEncoder = encoder;
        }
        encoderCount = (videoEncoder != null ? 1 : 0) + (audioEncoder != null ? 1 : 0);
    }

    synchronized int addTrack(MediaFormat format) {
        return mediaMuxer.addTrack(format);
    }

    /**
     * Called by each encoder once its track is added; true once all of them have.
     */
    synchronized boolean start() {
        startedCount++;
        if (startedCount == encoderCount) {
            mediaMuxer.start();
            isStarted = true;
            notifyAll();
        }
        return isStarted;
    }

    /**
     * Called by each encoder when it has finished.
     */
    synchronized void stop() {
        if (++stoppedCount < encoderCount) return;
        if (isStarted) mediaMuxer.stop();
        mediaMuxer.release();
        isStarted = false;
        notifyAll();
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (isStarted) mediaMuxer.writeSampleData(trackIndex, data, info);
    }
}
