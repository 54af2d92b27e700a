package com.lanrelia.focustrainsdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanrelia.focustrainsdk.handlers.PictureHandler;
import com.lanrelia.focustrainsdk.helper.FileHelper;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.RgbToYuv420p;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Turns a photo with an animated watermark into an MP4 in the app's video folder: one H.264 frame
 * per Gif frame, the photo with that frame merged over it as on photos, lasting the frame's delay.
 * Encoding runs on its own thread; the listener gets the file's path from there.
 */
public class GifVideoEncoder {

    public interface GifToVideoEncoderListener {
        void onGifEncoded(String path);
    }

    private final Context context;
    private final GifToVideoEncoderListener listener;

    public GifVideoEncoder(Context context, GifToVideoEncoderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void encodePictureWithGifToVideo(final Gif gif, final Bitmap picture) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onGifEncoded(encode(gif, picture));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private String encode(Gif gif, Bitmap picture) throws IOException {
        File file = FileHelper.getInstance(context).createVideoFile();
        // A timescale of 1000, so each frame lasts its delay in milliseconds.
        SequenceEncoderMp4 muxer = new SequenceEncoderMp4(file, 1000);
        H264Encoder encoder = new H264Encoder();
        RgbToYuv420p toYuv = new RgbToYuv420p(0, 0);
        // mergePictureAndWaterMark draws on a copy of a mutable picture, leaving this one as it is.
        Bitmap photo = picture.copy(Bitmap.Config.ARGB_8888, true);
        // YUV 4:2:0 needs even sides.
        int width = photo.getWidth() & ~1;
        int height = photo.getHeight() & ~1;
        int[] pixels = new int[width * height];
        Picture rgb = Picture.create(width, height, ColorSpace.RGB);
        Picture yuv = Picture.create(width, height, ColorSpace.YUV420);
        ByteBuffer out = ByteBuffer.allocate(width * height * 6);
        for (int i = 0; i < gif.getFrameCount(); i++) {
            // mergePictureAndWaterMark recycles the mark it is given.
            Bitmap frame = PictureHandler.mergePictureAndWaterMark(photo,
                    gif.getFrame(i).copy(Bitmap.Config.ARGB_8888, false));
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            frame.recycle();
            int[] data = rgb.getPlaneData(0);
            for (int p = 0; p < pixels.length; p++) {
                data[p * 3] = (pixels[p] >> 16) & 0xff;
                data[p * 3 + 1] = (pixels[p] >> 8) & 0xff;
                data[p * 3 + 2] = pixels[p] & 0xff;
            }
            toYuv.transform(rgb, yuv);
            out.clear();
            muxer.encodeNativeFrame(encoder.encodeFrame(yuv, out), gif.getDelay(i));
        }
        muxer.finish();
        photo.recycle();
        return file.getAbsolutePath();
    }
}
