/*
 * Tests, under Robolectric, the cases in which the camera screen refuses to start recording a
 * video. serve starts a local HTTPS MockWebServer that answers the watermark list requests and
 * points the SDK's API host at it. open then builds CameraActivity with the permissions granted
 * and polls until the loading indicator hides. The static helpers fragmentOf, waitUntil,
 * pagingLocked and png are shared with VideoRecordingTest. Each test must assign server, because
 * tearDown shuts it down after every test.
 */
package com.lanrelia.focustrainsdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lanrelia.campgladiator.ui.CameraActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import focustrain.FocustrainApiServer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoRecordingRulesTest {
    MockWebServer server;

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Serves a watermark list holding one watermark, whose image is named image (none when null).
     */
    static MockWebServer serve(final String image, final byte[] bytes) throws IOException {
        // The dispatcher answers by request path: the private list holds one watermark with id
        // image and image "/media/" + image, the public list is always empty, the image bytes are
        // served only at "/images/" + image, and anything else gets a 404.
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/api/private-watermarks")) {
                    return new MockResponse().setBody(image == null ? "[]"
                            : "[{\"id\":\"" + image + "\",\"image\":\"/media/" + image + "\"}]");
                } else if (path.startsWith("/api/watermarks")) {
                    return new MockResponse().setBody("[]");
                } else if (image != null && path.equals("/images/" + image)) {
                    return new MockResponse().setBody(new Buffer().write(bytes));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Serves over TLS with the context that FocustrainApiServer provides; false means the
        // server does not first expect a proxy CONNECT tunnel.
        server.useHttps(FocustrainApiServer.sslContext().getSocketFactory(), false);
        // Port 0 lets the system pick a free port, which the next line reads back, so serve must
        // run before open for the screen to load its list from this server.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        FocustrainSDK.getInstance().setApiHost("127.0.0.1:" + server.getPort());
        return server;
    }

    /**
     * Opens the camera screen with camera, microphone and storage allowed, once the list has loaded.
     */
    static ActivityController<CameraActivity> open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume, so the fragment's view
        // exists when it is looked up.
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        final WatermarkFragment fragment = fragmentOf(screen);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The progress view stops being visible once the watermark list request has
                // finished and the fragment has shown its result.
                return fragment.getView().findViewById(R.id.home_progress).getVisibility() != View.VISIBLE;
            }
        });
        return screen;
    }

    static WatermarkFragment fragmentOf(ActivityController<CameraActivity> screen) {
        return (WatermarkFragment) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 1500 rounds, i.e. at least 15 seconds of 10 ms sleeps; each round first
        // runs the main-looper tasks that background network or encoding threads have posted, then
        // checks the condition.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static boolean pagingLocked(WatermarkFragment fragment) {
        // Reads the pager's private isScrollable field by reflection; locked means that field is
        // false.
        return !ReflectionHelpers.<Boolean>getField(fragment.getView().findViewById(R.id.home_watermarks), "isScrollable");
    }

    static byte[] png(int color) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A 20x10 PNG of one colour, used as the served watermark image.
        GifVideoEncoderTest.solid(20, 10, color).compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    @Test
    public void recordingIsRefusedWithoutWatermarks() throws Exception {
        server = serve(null, null);
        WatermarkFragment fragment = fragmentOf(open());
        // With an empty list, start returns false and a no-watermarks toast explains why.
        assertFalse(fragment.onVideoRecordingStartClick());
        assertEquals(fragment.getString(R.string.no_watermarks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingIsRefusedWithAnImportedPreview() throws Exception {
        server = serve("mark.png", png(Color.BLUE));
        WatermarkFragment fragment = fragmentOf(open());
        // One served watermark gives the pager exactly one page, so the refusal below has to come
        // from the visible import preview.
        assertEquals(1, ((ViewPager) fragment.getView().findViewById(R.id.home_watermarks)).getAdapter().getCount());
        // What a cropped gallery import leaves on screen.
        fragment.getView().findViewById(R.id.import_preview).setVisibility(View.VISIBLE);
        assertFalse(fragment.onVideoRecordingStartClick());
        // Gives background threads real time to post any work, which the idle then runs, so that
        // paging being unlocked is checked after such work rather than before it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pagingLocked(fragment));
    }
}
