package com.lanrelia.focustrainsdk;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * Decodes GIF bytes into a {@link Gif}, handing the LZW and frame composition work to Glide's
 * decoder. Each frame gets a bitmap of its own.
 */
public class GifDecoder {
    private Gif gif;

    public void read(byte[] bytes) {
        StandardGifDecoder decoder = new StandardGifDecoder(new com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(Bitmap bitmap) {
            }

            @Override
            public byte[] obtainByteArray(int size) {
                return new byte[size];
            }

            @Override
            public void release(byte[] bytes) {
            }

            @Override
            public int[] obtainIntArray(int size) {
                return new int[size];
            }

            @Override
            public void release(int[] array) {
            }
        });
        gif = new Gif();
        if (decoder.read(bytes) != com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK) {
            return;
        }
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            if (frame != null) gif.addFrame(frame, decoder.getDelay(i));
        }
    }

    /**
     * The frames read so far; empty when the bytes were not a readable GIF.
     */
    public Gif getParsedGif() {
        return gif;
    }
}
