/*
 * Drives video through CameraActivity on the DeviceCamera shadow, with the watermark list served
 * by VideoRecordingRulesTest.serve. startRecording taps start, checks the start button's slide to
 * the centre and waits until pager paging locks. The tests then end recording by the stop button
 * or by pausing the screen, or take a photo under a GIF watermark, which the app turns into a
 * video. assertSavedAndCounted checks the result: the saved toast, the last media-scan broadcast
 * pointing at an MP4 in the video folder, and a single statistic whose video count for that
 * watermark is 1.
 */
package com.lanrelia.focustrainsdk;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.lanrelia.campgladiator.ui.CameraActivity;
import com.lanrelia.focustrainsdk.encoder.MediaMuxerWrapperTest;
import com.lanrelia.focustrainsdk.helper.FileHelper;
import com.lanrelia.focustrainsdk.network.Statistic;
import com.lanrelia.focustrainsdk.preferences.StatPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockWebServer;

import static com.lanrelia.focustrainsdk.VideoRecordingRulesTest.fragmentOf;
import static com.lanrelia.focustrainsdk.VideoRecordingRulesTest.open;
import static com.lanrelia.focustrainsdk.VideoRecordingRulesTest.pagingLocked;
import static com.lanrelia.focustrainsdk.VideoRecordingRulesTest.serve;
import static com.lanrelia.focustrainsdk.VideoRecordingRulesTest.waitUntil;
import static com.lanrelia.focustrainsdk.WatermarkFragmentTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video through the camera screen, on the device stand-in: recording with a picture or GIF
 * watermark, and a photo under a GIF watermark becoming a video.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class VideoRecordingTest {
    // An 8x4 GIF: blue for 100 ms, then green for 300 ms.
    static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhCAAEAIEAAAAA/wD/AAAAAP///yH/C05FVFNDQVBFMi4w"
            + "AwEAAAAh+QQECgAAACwAAAAACAAEAAACEwQIECBAgAABAgQIECBAgAABAgUAIfkEBB4AAAAsAAAAAAgABAAAAhNMmDBh"
            + "woQJEyZMmDBhwoQJEyYFADs=");
    /**
     * Assigned by every test and shut down in tearDown.
     */
    MockWebServer server;
    /**
     * The default zone at construction, restored in tearDown, because the first test changes the
     * JVM-wide default.
     */
    final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // Must run before open so that the screen finds cameras, permissions and mounted storage
        // when it starts.
        DeviceCamera.setUp(RuntimeEnvironment.getApplication());
        MediaMuxerWrapperTest.registerCodecs();
    }

    @After
    public void tearDown() throws IOException {
        TimeZone.setDefault(zone);
        server.shutdown();
    }

    @Test
    public void recordsWithPictureWatermarkUntilStopped() throws Exception {
        // A zone half an hour off UTC leaves the timer as it is.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        server = serve("mark.png", VideoRecordingRulesTest.png(Color.BLUE));
        WatermarkFragment fragment = fragmentOf(open());
        View actions = fragment.getView().findViewById(R.id.camera_action);
        startRecording(fragment);
        // Paging is locked, yet a pinch zooms.
        fragment.getView().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // A second finger goes down at (150, 150); its pointer index 1 is shifted into the
        // action's pointer-index bits.
        fragment.getView().dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 150));
        // Both fingers move apart, from about 71 px apart to about 156 px, a pinch-out that raises
        // the zoom from 0 to the 1 asserted below.
        fragment.getView().dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 90, 200, 200));
        // The view's private camera field is the same Camera whose shared parameters record the
        // zoom.
        Camera camera = ReflectionHelpers.getField(fragment.getView().findViewById(R.id.camera_view), "camera");
        assertEquals(1, camera.getParameters().getZoom());
        // Advances the main looper's clock by 2.5 s, so the timer shows whole seconds, 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        TextView timer = actions.findViewById(R.id.video_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals("00:02", timer.getText().toString());
        // A second start while recording is already running is refused.
        assertFalse(fragment.onVideoRecordingStartClick());

        View stop = actions.findViewById(R.id.btn_stop_video);
        stop.performClick();
        // Runs the stop button's fade to its end, which is what lets the start button's slide
        // begin.
        slide(stop);
        // Once the stop button has faded, the start button slides from the centre to its place.
        View start = actions.findViewById(R.id.btn_start_video);
        // The start button moves from the centre (offset centre - x) back to offset 0, within half
        // a pixel.
        assertArrayEquals(new float[]{centre(start) - start.getX(), 0, 0, 0}, slide(start), 0.5f);
        assertFalse(pagingLocked(fragment));
        // Ending a recording with the stop button must save it and count one video for the
        // watermark.
        assertSavedAndCounted(fragment, "mark.png");
    }

    @Test
    public void recordsWithGifWatermarkUntilTheScreenPauses() throws Exception {
        server = serve("mark.gif", GIF);
        ActivityController<CameraActivity> screen = open();
        WatermarkFragment fragment = fragmentOf(screen);
        startRecording(fragment);
        // Pausing the activity ends the recording, which must then be saved and unlock paging just
        // as the stop button does.
        screen.pause();
        assertFalse(pagingLocked(fragment));
        assertSavedAndCounted(fragment, "mark.gif");
    }

    @Test
    public void photoWithGifWatermarkBecomesVideo() throws Exception {
        server = serve("mark.gif", GIF);
        final WatermarkFragment fragment = fragmentOf(open());
        fragment.getView().findViewById(R.id.btn_take_photo).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The photo is turned into a video in the background, so this polls until the
                // saved-video toast appears.
                return fragment.getString(R.string.video_saved).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        File video = assertSavedAndCounted(fragment, "mark.gif");
        // Each GIF frame becomes one sample lasting its own delay, 100 ms then 300 ms.
        assertArrayEquals(new long[]{100, 300},
                MovieCreator.build(video.getPath()).getTracks().get(0).getSampleDurations());
    }

    /**
     * Taps start; recording begins once the watermark has loaded, and paging locks.
     */
    static void startRecording(final WatermarkFragment fragment) throws Exception {
        View start = fragment.getView().findViewById(R.id.btn_start_video);
        start.performClick();
        // The start button slides from its place to the centre.
        assertArrayEquals(new float[]{0, 0, centre(start) - start.getX(), 0}, slide(start), 0.5f);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Paging locks only once recording has begun, which can come after the tap while
                // the watermark loads.
                return pagingLocked(fragment);
            }
        });
    }

    /**
     * The x and y a view's animation moves it by, at the start and at the end; the animation ends.
     */
    static float[] slide(View view) {
        Animation animation = view.getAnimation();
        // Initialising with zero sizes is enough for a translation whose offsets these tests
        // compare in pixels.
        animation.initialize(0, 0, 0, 0);
        Transformation transformation = new Transformation();
        float[] values = new float[9];
        float[] offsets = new float[4];
        for (int i = 0; i < 2; i++) {
            // Time 0 is the animation's first frame; Long.MAX_VALUE / 2 lies far past any
            // duration, so the second call yields the end values and finishes the animation.
            animation.getTransformation(i * Long.MAX_VALUE / 2, transformation);
            transformation.getMatrix().getValues(values);
            // The result holds start x, start y, end x, end y, in that order.
            offsets[2 * i] = values[Matrix.MTRANS_X];
            offsets[2 * i + 1] = values[Matrix.MTRANS_Y];
        }
        return offsets;
    }

    /** Where a button of the action bar stands when centred in it. */
    static float centre(View button) {
        // Integer division of measured widths, e.g. a parent 1080 wide and a button 200 wide give
        // 540 - 100 = 440.
        return ((View) button.getParent()).getMeasuredWidth() / 2 - button.getMeasuredWidth() / 2;
    }

    /**
     * The saved-video toast shows, the MP4 in the video folder goes to the gallery scan, and the
     * watermark's video count goes up.
     */
    static File assertSavedAndCounted(WatermarkFragment fragment, final String watermarkId) throws Exception {
        assertEquals(fragment.getString(R.string.video_saved), ShadowToast.getTextOfLatestToast());
        final Application app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The scan request is expected to be the last broadcast the app sent.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File video = new File(scan.getData().getPath());
        assertTrue(video.exists());
        assertEquals(FileHelper.getInstance().getPixmarxVideoDir(), video.getParentFile());
        assertTrue(video.getName().endsWith(".mp4"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The statistic is stored asynchronously, so this waits for exactly one entry for
                // the watermark whose video count is 1.
                List<Statistic> stats = StatPreferences.get(app).getStatisticList();
                return stats.size() == 1 && stats.get(0).id.equals(watermarkId) && stats.get(0).video_count == 1;
            }
        });
        return video;
    }
}
