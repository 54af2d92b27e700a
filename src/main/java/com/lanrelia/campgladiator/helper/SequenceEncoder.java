package com.lanrelia.campgladiator.helper;

import com.lanrelia.focustrainsdk.SequenceEncoderMp4;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes RGB pictures of one size to H.264 and writes them, through the SDK's MP4 muxer, as a
 * video track with a timescale of 25, each frame lasting the duration it is given.
 */
public class SequenceEncoder {
    // The muxer's timescale: 25 units a second.
    private static final int MUXER_FPS = 25;

    private SequenceEncoderMp4 muxer;
    private H264Encoder encoder;
    private Transform transform;
    private Picture yuv;
    private ByteBuffer buffer;

    public SequenceEncoder(File out, int width, int height) throws IOException {
        muxer = new SequenceEncoderMp4(out, MUXER_FPS);
        encoder = new H264Encoder();
        transform = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420);
        yuv = Picture.create(width, height, ColorSpace.YUV420);
        buffer = ByteBuffer.allocate(Math.max(width * height * 6, 1024));
    }

    public void encodeNativeFrame(Picture rgb, long frameDuration) throws IOException {
        transform.transform(rgb, yuv);
        buffer.clear();
        muxer.encodeNativeFrame(encoder.encodeFrame(yuv, buffer), frameDuration);
    }

    /** Writes the sample entry and the MP4 header, then closes the file. */
    public void finish() throws IOException {
        muxer.finish();
    }
}
