package com.lanrelia.campgladiator.helper;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Encodes RGB pictures of one size to H.264 and writes them as an MP4 video track with a
 * timescale of 25, each frame lasting the duration it is given.
 */
public class SequenceEncoder {
    private static final int TIMESCALE = 25;

    private SeekableByteChannel channel;
    private MP4Muxer muxer;
    private FramesMP4MuxerTrack outTrack;
    private H264Encoder encoder;
    private Transform transform;
    private Picture yuv;
    private ByteBuffer buffer;
    private ArrayList<ByteBuffer> spsList = new ArrayList<ByteBuffer>();
    private ArrayList<ByteBuffer> ppsList = new ArrayList<ByteBuffer>();
    private int frameNo;
    private long pts;

    public SequenceEncoder(File out, int width, int height) throws IOException {
        channel = NIOUtils.writableFileChannel(out);
        muxer = new MP4Muxer(channel, Brand.MP4);
        outTrack = muxer.addTrack(TrackType.VIDEO, TIMESCALE);
        encoder = new H264Encoder();
        transform = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420);
        yuv = Picture.create(width, height, ColorSpace.YUV420);
        buffer = ByteBuffer.allocate(Math.max(width * height * 6, 1024));
    }

    public void encodeNativeFrame(Picture rgb, long frameDuration) throws IOException {
        transform.transform(rgb, yuv);
        buffer.clear();
        ByteBuffer frame = encoder.encodeFrame(yuv, buffer);
        // Each frame is an IDR frame carrying its own parameter sets; the last ones go to the header.
        spsList.clear();
        ppsList.clear();
        H264Utils.wipePS(frame, spsList, ppsList);
        H264Utils.encodeMOVPacket(frame);
        outTrack.addFrame(new MP4Packet(frame, pts, TIMESCALE, frameDuration, frameNo, true, null, pts, 0));
        pts += frameDuration;
        frameNo++;
    }

    /** Writes the sample entry and the MP4 header, then closes the file. */
    public void finish() throws IOException {
        try {
            outTrack.addSampleEntry(H264Utils.createMOVSampleEntry(spsList, ppsList, 4));
            muxer.writeHeader();
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }
}
