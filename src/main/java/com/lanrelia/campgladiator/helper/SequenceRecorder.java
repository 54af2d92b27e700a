/*
 * Turns a list of image files into an MP4 and repeats the tracks of an existing MP4. recordVideo
 * returns an Observable whose work runs on subscribe: it reads every frame's size, picks one
 * output size, then scales and centers each frame into it, converts it to an RGB Picture and
 * encodes it, emitting how many frames are done. If the subscription is unsubscribed before
 * encoding finished, the registered cleanup finishes the encoder, recycles the current bitmap and
 * deletes the partial file. loopVideo independently writes a new file in which each track plays
 * VIDEO_LOOPS_COUNT times in a row.
 */
package com.lanrelia.campgladiator.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.lanrelia.focustrainsdk.helper.ImageHelper;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class SequenceRecorder {

    /**
     * Number of back-to-back copies of each track that loopVideo writes, so a 3-second clip
     * becomes 30 seconds.
     */
    public static final int VIDEO_LOOPS_COUNT = 10;

    public static Observable<Integer> recordVideo(final List<File> frameFiles, final File destFile, final long frameDuration) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            // These fields belong to the single OnSubscribe, so every subscription to the returned
            // Observable shares them.
            private boolean finished = false;
            private Bitmap bitmap;
            private SequenceEncoder encoder;

            @Override
            public void call(final Subscriber<? super Integer> subscriber) {

                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        // Cleanup runs only while finished is false, so a completed video is kept
                        // while an abandoned one is closed and its file removed; each step
                        // swallows its own exception so the later steps still run.
                        if (!finished) {
                            try {
                                if (encoder != null) {
                                    encoder.finish();
                                    Log.d("Video Recorder", "Encoder finished");
                                }
                            } catch (Exception ignored) {
                            }
                            try {
                                if (bitmap != null) {
                                    bitmap.recycle();
                                    Log.d("Video Recorder", "Bitmap recycled");
                                }
                            } catch (Exception ignored) {
                            }
                            try {
                                if (destFile != null) {
                                    destFile.delete();
                                    Log.d("Video Recorder", "File deleted");
                                }
                            } catch (Exception ignored) {
                            }

                            Log.d("Video Recorder", "Terminated");
                        }
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return false;
                    }
                });

                try {
                    float maxWidth = 0, maxHeight = 0;
                    // With inJustDecodeBounds only the dimensions are read and no pixels are
                    // allocated; the widest and tallest values may come from different files.
                    for (File file : frameFiles) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                        if (maxWidth < options.outWidth) {
                            maxWidth = options.outWidth;
                        }
                        if (maxHeight < options.outHeight) {
                            maxHeight = options.outHeight;
                        }
                    }

                    float desiredMinSize = 960;
                    // Worked example: largest sizes 4000 and 3000 give scale min(4.17, 3.125) =
                    // 3.125, sampleSize doubles 1, 2, 4, and the output becomes 1000 by 750; if
                    // the largest width or height is at most 960, sampleSize stays 1.
                    float scale = Math.min(maxWidth / desiredMinSize, maxHeight / desiredMinSize);
                    int sampleSize = 1;
                    while (sampleSize < scale) {
                        sampleSize *= 2;
                    }
                    maxWidth /= sampleSize;
                    maxHeight /= sampleSize;
                    encoder = new SequenceEncoder(destFile, Math.round(maxWidth), Math.round(maxHeight));
                    int frameCount = frameFiles.size();

                    for (int i = 0; i < frameCount; i++) {
                        Log.d("Video Recorder", "Cycle" + i);
                        // The bitmap field holds the current decoded frame so unsubscribe cleanup
                        // can recycle it; it is recycled here as soon as the scaled copy exists.
                        bitmap = ImageHelper.getBitmapForVideo(frameFiles.get(i));
                        Bitmap scaledBitmap = scaleBitmap(bitmap, maxWidth, maxHeight);
                        bitmap.recycle();

                        Picture picture = fromBitmap(scaledBitmap);
                        encoder.encodeNativeFrame(picture, frameDuration);
                        subscriber.onNext(i + 1);

                        // The last frame is encoded a second time and its count emitted again, so
                        // three frames yield 1, 2, 3, 3.
                        if (i == frameCount - 1) {
                            encoder.encodeNativeFrame(picture, frameDuration);
                            subscriber.onNext(i + 1);
                        }
                    }
                    // finished is set only after finish returns, so if finish throws, the error
                    // goes to onError and cleanup still treats the file as unfinished.
                    encoder.finish();
                    finished = true;
                    subscriber.onCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }


    /**
     * Fits the bitmap inside xSize by ySize keeping its aspect ratio and centers it on a new ARGB
     * canvas of exactly that size. For a 600 by 800 frame in 1000 by 750, scale is min(1.667,
     * 0.9375) = 0.9375, giving 563 by 750 drawn at x offset 218.5. The uncovered area stays
     * transparent, which fromBitmap turns into black since it drops alpha.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, float xSize, float ySize) {
        float scale = Math.min(xSize / bitmap.getWidth(),
                ySize / bitmap.getHeight());

        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);

        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        Bitmap scaledBitmap = Bitmap.createBitmap(Math.round(xSize), Math.round(ySize), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        Matrix transformation = new Matrix();
        transformation.setTranslate((xSize - newBitmap.getWidth()) / 2f, (ySize - newBitmap.getHeight()) / 2f);

        canvas.drawBitmap(newBitmap, transformation, new Paint());
        return scaledBitmap;
    }


    /**
     * Returns true once the output is written and false on an IOException; the input source is
     * closed in the finally block, and the output channel and stream are closed after the write
     * even if it fails.
     */
    public static boolean loopVideo(File inputFile, File outputFile) {
        FileDataSourceImpl inputSource = null;
        try {
            inputSource = new FileDataSourceImpl(inputFile);
            Movie inputMovie = MovieCreator.build(inputSource);

            List<Track> inputTracks = inputMovie.getTracks();

            // The original tracks are kept in inputTracks before the movie's list is emptied, then
            // each is re-added as one AppendTrack made of VIDEO_LOOPS_COUNT references to itself.
            inputMovie.setTracks(new LinkedList<Track>());

            for (Track track : inputTracks) {
                final Track[] tracks = new Track[VIDEO_LOOPS_COUNT];

                for (int i = 0; i < tracks.length; i++) {
                    tracks[i] = track;
                }

                inputMovie.addTrack(new AppendTrack(tracks));
            }

            Container outputMovieContainer = new DefaultMp4Builder().build(inputMovie);
            FileOutputStream fos = new FileOutputStream(outputFile);
            FileChannel fc = fos.getChannel();
            try {
                outputMovieContainer.writeContainer(fc);
            } finally {
                fc.close();
                fos.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (inputSource != null) {
                try {
                    inputSource.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static Picture fromBitmap(Bitmap src) {
        Picture dst = Picture.create(src.getWidth(), src.getHeight(),
                ColorSpace.RGB);
        fromBitmap(src, dst);
        return dst;
    }

    private static void fromBitmap(Bitmap src, Picture dst) {
        // Plane 0 holds interleaved R, G, B values, three ints per pixel, so dstOff steps by 3
        // while srcOff steps by 1 through the row-major pixel array; alpha is dropped, e.g.
        // 0xFF336699 becomes 0x33, 0x66, 0x99.
        int[] dstData = dst.getPlaneData(0);
        int[] packed = new int[src.getWidth() * src.getHeight()];

        src.getPixels(packed, 0, src.getWidth(), 0, 0, src.getWidth(),
                src.getHeight());

        for (int i = 0, srcOff = 0, dstOff = 0; i < src.getHeight(); i++) {
            for (int j = 0; j < src.getWidth(); j++, srcOff++, dstOff += 3) {
                int rgb = packed[srcOff];
                dstData[dstOff] = ((rgb >> 16) & 0xff);
                dstData[dstOff + 1] = ((rgb >> 8) & 0xff);
                dstData[dstOff + 2] = (rgb & 0xff);
            }
        }
    }
}
