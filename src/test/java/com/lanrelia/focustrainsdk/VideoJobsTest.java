package com.lanrelia.focustrainsdk;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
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

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockWebServer;

import static com.lanrelia.focustrainsdk.VideoRecordingRulesTest.fragmentOf;
import static com.lanrelia.focustrainsdk.VideoRecordingRulesTest.open;
import static com.lanrelia.focustrainsdk.VideoRecordingRulesTest.pagingLocked;
import static com.lanrelia.focustrainsdk.VideoRecordingRulesTest.serve;
import static com.lanrelia.focustrainsdk.VideoRecordingRulesTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6 and 7 through the camera screen, on the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class VideoJobsTest {
    // An 8x4 GIF: blue for 100 ms, then green for 300 ms.
    static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhCAAEAIEAAAAA/wD/AAAAAP///yH/C05FVFNDQVBFMi4w"
            + "AwEAAAAh+QQECgAAACwAAAAACAAEAAACEwQIECBAgAABAgQIECBAgAABAgUAIfkEBB4AAAAsAAAAAAgABAAAAhNMmDBh"
            + "woQJEyZMmDBhwoQJEyYFADs=");
    MockWebServer server;

    @Before
    public void setUp() {
        DeviceCamera.setUp(RuntimeEnvironment.getApplication());
        MediaMuxerWrapperTest.registerCodecs();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void recordsWithPictureWatermarkUntilStopped() throws Exception {
        server = serve("mark.png", VideoRecordingRulesTest.png(Color.BLUE));
        WatermarkFragment fragment = fragmentOf(open());
        View actions = fragment.getView().findViewById(R.id.camera_action);
        startRecording(fragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        TextView timer = actions.findViewById(R.id.video_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals("00:02", timer.getText().toString());
        assertFalse(fragment.onVideoRecordingStartClick());

        actions.findViewById(R.id.btn_stop_video).performClick();
        assertFalse(pagingLocked(fragment));
        assertSavedAndCounted(fragment, "mark.png");
    }

    @Test
    public void recordsWithGifWatermarkUntilTheScreenPauses() throws Exception {
        server = serve("mark.gif", GIF);
        ActivityController<CameraActivity> screen = open();
        WatermarkFragment fragment = fragmentOf(screen);
        startRecording(fragment);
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
                return fragment.getString(R.string.video_saved).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        File video = assertSavedAndCounted(fragment, "mark.gif");
        assertArrayEquals(new long[]{100, 300},
                MovieCreator.build(video.getPath()).getTracks().get(0).getSampleDurations());
    }

    /**
     * Taps start; recording begins once the watermark has loaded, and paging locks.
     */
    static void startRecording(final WatermarkFragment fragment) throws Exception {
        fragment.getView().findViewById(R.id.btn_start_video).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pagingLocked(fragment);
            }
        });
    }

    /**
     * The saved-video toast shows, the MP4 in the video folder goes to the gallery scan, and the
     * watermark's video count goes up.
     */
    static File assertSavedAndCounted(WatermarkFragment fragment, final String watermarkId) throws Exception {
        assertEquals(fragment.getString(R.string.video_saved), ShadowToast.getTextOfLatestToast());
        final Application app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File video = new File(scan.getData().getPath());
        assertTrue(video.exists());
        assertEquals(FileHelper.getInstance().getPixmarxVideoDir(), video.getParentFile());
        assertTrue(video.getName().endsWith(".mp4"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Statistic> stats = StatPreferences.get(app).getStatisticList();
                return stats.size() == 1 && stats.get(0).id.equals(watermarkId) && stats.get(0).video_count == 1;
            }
        });
        return video;
    }
}
