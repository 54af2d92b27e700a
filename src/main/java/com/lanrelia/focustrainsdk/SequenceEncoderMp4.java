package com.lanrelia.focustrainsdk;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

public class SequenceEncoderMp4 {

    private SeekableByteChannel channel;


    private MP4Muxer muxer;
    // Track where the stream goes
    private FramesMP4MuxerTrack outTrack;

    // Number of frames encoded so far
    private int frameNo;
    // Start time of the next frame, in timescale units
    private long pts;

    private ArrayList<ByteBuffer> spsList;
    private ArrayList<ByteBuffer> ppsList;

    private int timeScale;

    public SequenceEncoderMp4(File out, int fps) throws IOException {
        // fps units a second, so a frame of one unit lasts 1 / fps seconds.
        timeScale = fps;
        this.channel = NIOUtils.writableFileChannel(out);

        // Muxer that will store the encoded frames
        muxer = new MP4Muxer(channel, Brand.MP4);

        // Add video track to muxer
        outTrack = muxer.addTrack(TrackType.VIDEO, timeScale);

        spsList = new ArrayList<ByteBuffer>();
        ppsList = new ArrayList<ByteBuffer>();
    }

    public void encodeNativeFrame(ByteBuffer nativeFrame) throws IOException {
        encodeNativeFrame(nativeFrame, 1);
    }

    /**
     * Adds a frame lasting duration units of the track's timescale (fps units a second).
     */
    public void encodeNativeFrame(ByteBuffer nativeFrame, long duration) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(nativeFrame.capacity());
        ((Buffer) bb).limit(nativeFrame.limit());
        ((Buffer) nativeFrame).position(0);
        bb.put(nativeFrame);
        ((Buffer) bb).position(0);

        // A frame's parameter sets replace the earlier ones, so finish() writes those of the last
        // frame that carried any.
        ArrayList<ByteBuffer> sps = new ArrayList<ByteBuffer>();
        ArrayList<ByteBuffer> pps = new ArrayList<ByteBuffer>();
        H264Utils.wipePS(bb, sps, pps);
        if (!sps.isEmpty()) spsList = sps;
        if (!pps.isEmpty()) ppsList = pps;
        H264Utils.encodeMOVPacket(bb);

        // Add packet to video track
        outTrack.addFrame(new MP4Packet(bb, pts, timeScale, duration, frameNo, true, null, pts, 0));

        pts += duration;
        frameNo++;
    }

    /**
     * Call once, after the last frame: the header and sample entry are written only here, and the
     * channel is then closed, also when writing them fails.
     */
    public void finish() throws IOException {
        try {
            // Push saved SPS/PPS to a special storage in MP4
            outTrack.addSampleEntry(H264Utils.createMOVSampleEntry(spsList, ppsList, 4));

            // Write MP4 header and finalize recording
            muxer.writeHeader();
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }
}
