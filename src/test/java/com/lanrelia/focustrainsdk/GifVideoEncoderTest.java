/*
 * Checks the MP4 files that GifVideoEncoder and SequenceEncoderMp4 write, under Robolectric with
 * native graphics. The first test encodes a red photo under a three-frame Gif and waits on a latch
 * for the listener's path. It then reads the file back with mp4parser and checks the timescale,
 * the sample durations and the frame size, and decodes each sample with jcodec to check the
 * brightness of the watermark area and the photo area. The other two tests mux two raw H.264
 * frames at 25 fps through twoFrames, to check unit durations and that the stream's parameter sets
 * survive a final frame without them.
 */
package com.lanrelia.focustrainsdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.lanrelia.focustrainsdk.helper.FileHelper;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifVideoEncoderTest {
    /**
     * The Annex B start code that the decode helper puts before each NAL unit, because H264Decoder
     * reads a start-code-delimited stream and not MP4's length-prefixed units.
     */
    private static final byte[] START_CODE = {0, 0, 0, 1};

    /**
     * Makes a width x height ARGB bitmap of one colour; VideoRecordingRulesTest.png reuses it for
     * its watermark images.
     */
    static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void photoUnderEachGifFrameIsOneSampleLastingItsDelay() throws Exception {
        Gif gif = new Gif();
        gif.addFrame(solid(20, 10, Color.BLUE), 100);
        gif.addFrame(solid(20, 10, Color.GREEN), 250);
        gif.addFrame(solid(20, 10, Color.WHITE), 40);
        // A one-element array, so the anonymous listener can hand the encoded path back out of its
        // callback.
        final String[] path = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        new GifVideoEncoder(RuntimeEnvironment.getApplication(), new GifVideoEncoder.GifToVideoEncoderListener() {
            @Override
            public void onGifEncoded(String encoded) {
                path[0] = encoded;
                done.countDown();
            }
        }).encodePictureWithGifToVideo(gif, solid(50, 50, Color.RED));
        // Encoding finishes asynchronously; if the listener is not called within 60 seconds, the
        // test fails here rather than reading a null path.
        assertTrue(done.await(60, TimeUnit.SECONDS));

        assertEquals(FileHelper.getInstance().getPixmarxVideoDir(), new File(path[0]).getParentFile());
        Track track = MovieCreator.build(path[0]).getTracks().get(0);
        // A timescale of 1000 makes each sample duration equal the frame delay in milliseconds, so
        // the next line can compare directly with 100, 250 and 40.
        assertEquals(1000, track.getTrackMetaData().getTimescale());
        assertArrayEquals(new long[]{100, 250, 40}, track.getSampleDurations());
        VisualSampleEntry entry = (VisualSampleEntry) track.getSampleDescriptionBox().getSampleEntry();
        // The video takes the photo's 50x50 size, not the 20x10 size of the Gif frames.
        assertEquals(50, entry.getWidth());
        assertEquals(50, entry.getHeight());
        // Luma of each frame: the mark scaled 2.5x covers the top 25 rows, the red photo the rest.
        int[] markLuma = {41, 145, 235};
        for (int i = 0; i < 3; i++) {
            int[] luma = decode(entry, track.getSamples().get(i).asByteBuffer()).getPlaneData(0);
            // The decoder's planes are 64 pixels wide (50 rounded up to whole 16-pixel
            // macroblocks), so 10 * 64 + 25 is row 10, column 25, which lies inside the mark's top
            // 25 rows; the tolerance of 4 absorbs JPEG-like coding error.
            assertEquals(markLuma[i], luma[10 * 64 + 25], 4);
            // Row 40 lies below the scaled mark, so it must show the red photo's luma for every
            // frame.
            assertEquals(82, luma[40 * 64 + 25], 4);
        }
    }

    @Test
    public void framesOfOneUnitLastOneFrameAtTheRate() throws Exception {
        Track track = twoFrames(true);
        // With a rate of 25 the timescale is 25, so a frame of one unit lasts one tick, i.e. 1/25
        // s.
        assertEquals(25, track.getTrackMetaData().getTimescale());
        assertArrayEquals(new long[]{1, 1}, track.getSampleDurations());
    }

    @Test
    public void parameterSetsOfAnEarlierFrameAreKeptWhenTheLastHasNone() throws Exception {
        Track track = twoFrames(false);
        // Passes if decoding does not throw: the sample entry must still carry the SPS and PPS of
        // the first frame even though the last frame brought none.
        decode((VisualSampleEntry) track.getSampleDescriptionBox().getSampleEntry(), track.getSamples().get(0).asByteBuffer());
    }

    /**
     * Two frames of one unit at 25 fps; unless idr, the second without SPS and PPS, as encoders send it.
     */
    private static Track twoFrames(boolean idr) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "two.mp4");
        SequenceEncoderMp4 muxer = new SequenceEncoderMp4(file, 25);
        Picture yuv = Picture.create(16, 16, ColorSpace.YUV420);
        muxer.encodeNativeFrame(new H264Encoder().encodeFrame(yuv, ByteBuffer.allocate(4096)));
        // The same 16x16 picture is encoded a second time; idr decides whether it is a key frame
        // with its own parameter sets, and 2 is passed as its frame order value.
        muxer.encodeNativeFrame(new H264Encoder().encodeFrame(yuv, ByteBuffer.allocate(4096), idr, 2));
        muxer.finish();
        return MovieCreator.build(file.getPath()).getTracks().get(0);
    }

    /**
     * Decodes one MP4 sample (length-prefixed NAL units) with the stream's SPS and PPS.
     */
    private static Picture decode(VisualSampleEntry entry, ByteBuffer sample) throws Exception {
        AvcConfigurationBox avcC = entry.getBoxes(AvcConfigurationBox.class).get(0);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(START_CODE);
        stream.write(avcC.getSequenceParameterSets().get(0));
        stream.write(START_CODE);
        stream.write(avcC.getPictureParameterSets().get(0));
        // Each unit is a 4-byte big-endian length followed by that many bytes; stopping once 4 or
        // fewer bytes remain skips a trailing length field that has no payload.
        while (sample.remaining() > 4) {
            byte[] nal = new byte[sample.getInt()];
            sample.get(nal);
            stream.write(START_CODE);
            stream.write(nal);
        }
        // The output buffer is 64x64 so that it can hold the macroblock-aligned 50x50 frame.
        return new H264Decoder().decodeFrame(ByteBuffer.wrap(stream.toByteArray()),
                Picture.create(64, 64, ColorSpace.YUV420).getData());
    }
}
