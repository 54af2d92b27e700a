/*
 * Robolectric tests that drive the camera screen of CameraActivity against an HTTPS MockWebServer,
 * plus a few direct checks of PictureHandler, StatPreferences, GifLoader and FileHelper. The
 * dispatcher logs every request path, answers the watermark and private lists with the fixed JSON
 * below, and serves every other path from files under stubs/data/focustrain. setUp clears the SDK
 * singletons and points FocustrainSDK at the server. Tests then build the activity through start
 * or startLoaded and poll with pump until the asynchronous work shows up. The test thread and the
 * server threads share requests, sentStats, failing and publicGate. tearDown opens the gate before
 * it shuts the server down.
 */
package com.lanrelia.focustrainsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.design.widget.TabLayout;
import android.widget.ImageView;

import com.lanrelia.campgladiator.WatermarkHashtagsPreferences;
import com.lanrelia.campgladiator.ui.CameraActivity;
import com.lanrelia.campgladiator.ui.MainActivity;
import com.lanrelia.focustrainsdk.handlers.PictureHandler;
import com.lanrelia.focustrainsdk.handlers.WatermarkHandler;
import com.lanrelia.focustrainsdk.helper.FileHelper;
import com.lanrelia.focustrainsdk.helper.LocationWorker;
import com.lanrelia.focustrainsdk.loaders.GifLoader;
import com.lanrelia.focustrainsdk.loaders.ImageLoader;
import com.lanrelia.focustrainsdk.network.Statistic;
import com.lanrelia.focustrainsdk.network.Watermark;
import com.lanrelia.focustrainsdk.preferences.StatPreferences;
import com.lanrelia.focustrainsdk.ui.views.GifView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import focustrain.FocustrainApiServer;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen (WatermarkFragment in CameraActivity) against a MockWebServer serving the
 * stand-in's images, on the DeviceCamera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class WatermarkFragmentTest {
    /**
     * Expected colour of the red watermark pixels; it matches the 0xE53935 fill that MakeImages
     * uses for red.png. assertColor ignores the 0xFF alpha byte.
     */
    private static final int RED = 0xFFE53935;
    // Six public watermarks (the nearest five are kept, nearest first) and one private one.
    private static final String PUBLIC = ("[{'id':'p6','distance':6,'image':'/images/red.png'},"
            + "{'id':'p2','distance':2,'image':'/images/pulse.gif','hashtag_3':'example.com/p2'},"
            + "{'id':'p4','distance':4,'image':'/images/red.png'},{'id':'p1','distance':1,'image':'/images/red.png'},"
            + "{'id':'p5','distance':5,'image':'/images/red.png'},{'id':'p3','distance':3,'image':'/images/red.png'}]")
            .replace('\'', '"');
    /**
     * Written with escaped quotes, while PUBLIC uses single quotes that replace turns into JSON
     * double quotes. It has no distance, and the tests expect it after the five public watermarks
     * as k1.
     */
    private static final String PRIVATE = "[{\"id\":\"k1\",\"image\":\"/images/red.png\"}]";

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server on a
     * fresh port.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Paths in arrival order, including the query string, appended from server threads; that is
     * why the list is synchronized and count reads it through toArray.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Raw bodies of /analytics requests, compared as exact JSON text in the statistics test.
     */
    private final List<String> sentStats = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile because server threads read it. While true, every request is answered by dropping
     * the connection after the request is read, so the client sees an I/O failure.
     */
    private volatile boolean failing;
    /**
     * A count of 0 makes await return at once. A test swaps in a latch of 1 to hold
     * /api/watermarks answers until it counts down, and the 10 s await bound keeps a forgotten
     * gate from blocking a server thread forever.
     */
    private volatile CountDownLatch publicGate = new CountDownLatch(0);
    /**
     * Set by start or by backReturnsTheSavedPhotosToTheLauncher; needed for recreate, pause and
     * resume, and for get after a recreate.
     */
    private ActivityController<CameraActivity> controller;
    /**
     * Wall-clock limit 60 s after setUp. pump fails once it passes, which bounds every polling
     * loop in a test.
     */
    private long deadline;

    @Before
    public void setUp() throws IOException {
        // A new process: no singleton left from an earlier test.
        for (Class<?> type : new Class<?>[]{FileHelper.class, LocationWorker.class, ImageLoader.class, GifLoader.class}) {
            // Each of the four classes must declare a static field named instance; otherwise
            // ReflectionHelpers throws and setUp fails.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        DeviceCamera.setUp(RuntimeEnvironment.getApplication());
        // Runs on MockWebServer's threads, once per request. The order is: log the path, wait on
        // the gate, check failure, return fixed bodies, then fall back to files.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                requests.add(path);
                // The gate comes before the failing check, so held watermark requests also wait
                // when failing. startsWith still matches because getPath keeps the query, for
                // example /api/watermarks?latitude=40.5&longitude=-73.5.
                if (path.startsWith("/api/watermarks")) publicGate.await(10, TimeUnit.SECONDS);
                // Checked before every path, so images, sponsor and analytics requests fail too.
                if (failing) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                if (path.startsWith("/api/watermarks")) return new MockResponse().setBody(PUBLIC);
                if (path.startsWith("/api/private")) return new MockResponse().setBody(PRIVATE);
                if (path.startsWith("/sponsor_image")) return new MockResponse().setBody("{\"name\":\"sponsor.png\"}");
                // There is no return here: after logging the body, the request falls through to
                // the file lookup below.
                if (path.startsWith("/analytics")) sentStats.add(request.getBody().readUtf8());
                try {
                    // A path such as /images/red.png is read from
                    // stubs/data/focustrain/images/red.png, relative to the working directory;
                    // MakeImages writes its images folder there. A missing file gives 404.
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(new File("stubs/data/focustrain" + path).toPath())));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Serves TLS with FocustrainApiServer's SSL context; false means TLS is served directly,
        // not behind a CONNECT tunnel.
        server.useHttps(FocustrainApiServer.sslContext().getSocketFactory(), false);
        // Limiting to HTTP/1.1 keeps TLS negotiation from picking HTTP/2.
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.start();
        // Host and port only, with no scheme. aGifLoadWhileOneIsInFlightIsAnswered builds its own
        // https URL from the same port.
        FocustrainSDK.getInstance().setApiHost("127.0.0.1:" + server.getPort());
        deadline = System.currentTimeMillis() + 60000;
    }

    @After
    public void tearDown() throws IOException {
        // Opened first so any dispatcher thread held on the gate returns, instead of waiting up to
        // 10 s while the server shuts down.
        publicGate.countDown();
        server.shutdown();
    }

    @Test
    public void loadsNearestFivePublicThenPrivateWatermarksIntoThePager() throws Exception {
        CameraActivity activity = startLoaded();
        // p1..p5 sorted by distance, p6 (distance 6) dropped as the sixth-nearest, then the
        // private k1 appended: six pages, hence six tabs in the dots.
        assertEquals("[p1, p2, p3, p4, p5, k1]", ids(activity).toString());
        assertEquals(6, ((TabLayout) activity.findViewById(R.id.dots)).getTabCount());
        // Pages are tagged with the watermark id. The loop waits for the asynchronous image load
        // to set a drawable.
        ImageView first = activity.findViewById(R.id.home_watermarks).findViewWithTag("p1");
        while (first.getDrawable() == null) pump();
        View gif = activity.findViewById(R.id.home_watermarks).findViewWithTag("p2");
        // p2's image is /images/pulse.gif, so its page is a GifView, not a plain ImageView.
        assertTrue(gif instanceof GifView);

        gif.performClick();
        assertEquals("http://example.com/p2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLoadInFlightDropsNewOnes_refreshAndALocationFixLoadAgain() throws Exception {
        // Keeps the first watermark request in flight until the gate is opened.
        publicGate = new CountDownLatch(1);
        CameraActivity activity = start();
        while (count("/api/watermarks") == 0) pump();
        // This refresh arrives while a load is in flight. The single count after release shows it
        // was dropped, not queued.
        activity.findViewById(R.id.btn_refresh_pixmarx).performClick();
        publicGate.countDown();
        waitLoaded(activity);
        assertEquals(1, count("/api/watermarks"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-73.5);
        // The location fix must start a new load. The loop waits for two logged paths carrying
        // these coordinates, since the private list may be requested with them too.
        shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
        while (count("latitude=40.5&longitude=-73.5") < 2) pump();
        waitLoaded(activity);
        // Once loading has finished, a refresh is no longer dropped and makes a third watermark
        // request.
        activity.findViewById(R.id.btn_refresh_pixmarx).performClick();
        while (count("/api/watermarks") < 3) pump();
    }

    @Test
    public void aFailedLoadShowsTheNetworkErrorAndTheShutterSaysNoWatermarks() throws Exception {
        // Set before start, so the very first load already fails.
        failing = true;
        CameraActivity activity = start();
        waitForToast(activity.getString(R.string.network_error));
        // The progress indicator must be hidden again after a failure, not left spinning.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.home_progress).getVisibility());
        activity.findViewById(R.id.btn_take_photo).performClick();
        // With an empty list the shutter shows the no_watermarks toast instead of saving.
        assertEquals(activity.getString(R.string.no_watermarks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedScreenRestoresTheListWithoutARequest() throws Exception {
        startLoaded();
        controller.recreate();
        // About 300 ms of pumping gives any new request time to reach the server before the count
        // is checked.
        for (int i = 0; i < 30; i++) pump();
        assertEquals("[p1, p2, p3, p4, p5, k1]", ids(controller.get()).toString());
        // Still one request, so the list came back from saved state, not from the network.
        assertEquals(1, count("/api/watermarks"));
    }

    @Test
    public void sponsorImageShowsOverTheCamera() throws Exception {
        ImageView sponsor = start().findViewById(R.id.sponsor_image);
        while (sponsor.getVisibility() != View.VISIBLE) pump();
        // 96 is the width of sponsor.png as drawn by MakeImages (96x48).
        assertEquals(96, ((BitmapDrawable) sponsor.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void photoIsTurnedSquaredWatermarkedSavedAndCounted() throws Exception {
        CameraActivity activity = startLoaded();
        String path = takePhoto(activity);
        // The photo is saved in the app's folder under the public Pictures directory.
        assertTrue(path, path.contains(Environment.DIRECTORY_PICTURES + "/JDRFCam/"));
        Bitmap photo = BitmapFactory.decodeFile(path);
        // The 640x480 picture turned upright (its left half, blue, on top), squared from the top.
        assertEquals(480, photo.getWidth());
        assertEquals(480, photo.getHeight());
        // The 200x100 watermark scaled to the width (480x240) at the top.
        assertColor(RED, photo, 240, 200);
        // Scaling by 480/200 = 2.4 maps the rounded rectangle's x range 4..196 to about
        // 9.6..470.4, so x 460 is inside; y 120 maps back to 50, mid-height, away from the rounded
        // corners.
        assertColor(RED, photo, 460, 120);
        // The upright 480x640 image has its 320 blue rows on top, then green; squared from the top
        // to 480x480, y 280 is blue and y 440 is green, both below the 240-row watermark.
        assertColor(Color.BLUE, photo, 240, 280);
        assertColor(Color.GREEN, photo, 240, 440);
        while (StatPreferences.get(activity).getStatisticList().isEmpty()) pump();
        Statistic stat = StatPreferences.get(activity).getStatisticList().get(0);
        assertEquals("p1", stat.id);
        assertEquals(1, stat.photo_count);
    }

    @Test
    public void picturesThatCannotBeDecodedFailTheSave() throws Exception {
        // A one-element array, so the anonymous listener can set a flag the test thread polls.
        final boolean[] failed = new boolean[1];
        // Sixteen zero bytes do not decode as an image, so the only expected outcome is
        // pictureSavingFailed.
        new PictureHandler(new PictureHandler.SavePictureListener() {
            @Override
            public void pictureSaved(String result) {
            }

            @Override
            public void pictureSavingFailed() {
                failed[0] = true;
            }
        }).savePicture(new PictureHandler.Picture(new byte[16], null, false, false, 90));
        while (!failed[0]) pump();
    }

    @Test
    public void importedPhotoIsCroppedPreviewedAndSavedWithTheWatermark() throws Exception {
        CameraActivity activity = startLoaded();
        importPhoto(activity);
        ImageView preview = activity.findViewById(R.id.import_preview);
        Bitmap cropped = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // Portrait crops to a 1024 square; landscapeCropIsFourToThree expects 1440x1080 for the
        // same 800x600 source.
        assertEquals(1024, cropped.getWidth());
        assertEquals(1024, cropped.getHeight());
        // The live camera view is hidden while the imported preview is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.camera_view).getVisibility());

        Bitmap photo = BitmapFactory.decodeFile(takePhoto(activity));
        assertEquals(1024, photo.getWidth());
        // The 200x100 watermark scaled to 1024 wide covers rows 0..511, so y 300 is red and y 800
        // is the blue imported photo.
        assertColor(RED, photo, 512, 300);
        assertColor(Color.BLUE, photo, 512, 800);
        // Saving the imported photo closes the preview.
        assertEquals(View.GONE, preview.getVisibility());

        importPhoto(activity);
        // Back while a preview is open only closes it and returns to the camera; the activity must
        // not finish.
        activity.onBackPressed();
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_view).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeCropIsFourToThree() throws Exception {
        CameraActivity activity = start();
        importPhoto(activity);
        Bitmap cropped = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.import_preview)).getDrawable()).getBitmap();
        // 1440:1080 reduces to 4:3.
        assertEquals(1440, cropped.getWidth());
        assertEquals(1080, cropped.getHeight());
    }

    @Test
    public void flashFrontCameraFocusAndZoom() throws Exception {
        CameraActivity activity = startLoaded();
        CameraGLView view = activity.findViewById(R.id.camera_view);
        // Read by reflection because the view does not expose its Camera.
        Camera camera = ReflectionHelpers.getField(view, "camera");
        ImageView flash = activity.findViewById(R.id.iv_flash);
        String[] modes = {"on", "off", "auto"};
        int[] icons = {R.drawable.ic_flash_on, R.drawable.ic_flash_off, R.drawable.ic_flash_auto};
        // Three clicks must step through on, off and auto in that order, each with its matching
        // icon.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.btn_change_flash).performClick();
            assertEquals(modes[i], camera.getParameters().getFlashMode());
            assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
        }

        View pager = activity.findViewById(R.id.home_watermarks);
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        // Lets delayed main-looper tasks from the tap run before checking for autofocus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Second finger at pointer index 1; the two fingers start sqrt(50²+50²) ≈ 70.7 px apart.
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 150));
        // The spread grows to sqrt(110²+110²) ≈ 155.6 px, which must raise the zoom from 0 to 1.
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 90, 200, 200));
        assertEquals(1, camera.getParameters().getZoom());

        // Switching must release the open camera and open camera id 1, the front one.
        activity.findViewById(R.id.btn_change_camera).performClick();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(view.isFaceCamera());
        // Mirrored first, a front sensor turned 270 needs a 90 degree turn in portrait.
        assertEquals(90, view.getAngle());
    }

    @Test
    public void statisticsAreKeptWhenSendingFailsAndClearedOnceSent() throws Exception {
        // Seeds one photo count before the activity exists, then waits for the asynchronous write.
        StatPreferences.get(RuntimeEnvironment.getApplication()).incrementPhoto("p1");
        while (StatPreferences.get(RuntimeEnvironment.getApplication()).getStatisticList().isEmpty()) pump();
        failing = true;
        CameraActivity activity = start();
        while (count("/analytics/track_usage/") == 0) pump();
        // About half a second more, so a failed send has finished before checking that the entry
        // is kept.
        for (int i = 0; i < 50; i++) pump();
        assertEquals(1, StatPreferences.get(activity).getStatisticList().size());

        failing = false;
        // The test relies on resume sending the statistics again now that the server answers.
        controller.pause().resume();
        while (sentStats.isEmpty() || !StatPreferences.get(activity).getStatisticList().isEmpty()) pump();
        // The exact JSON the server receives for one photo of p1.
        assertEquals("[{\"id\":\"p1\",\"photo_count\":1,\"video_count\":0}]", sentStats.get(0));
    }

    @Test
    public void backReturnsTheSavedPhotosToTheLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(com.lanrelia.campgladiator.R.id.btn_open_camera).performClick();
        // The launcher's intent is used so CameraActivity runs as if started for a result.
        Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity camera = controller.get();
        waitLoaded(camera);
        String path = takePhoto(camera);

        camera.onBackPressed();
        assertTrue(camera.isFinishing());
        Intent result = shadowOf(camera).getResultIntent();
        // The result carries the paths saved in this session, here just the one.
        assertEquals(Collections.singletonList(path), result.getStringArrayListExtra(WatermarkFragment.SAVED_PHOTO_LIST));
        shadowOf(launcher).receiveResult(intent, Activity.RESULT_OK, result);
        // Once the launcher gets the result, it stores the hashtags for that saved path.
        assertEquals("#33", WatermarkHashtagsPreferences.get(launcher).getHashtags(path));
    }

    @Test
    public void incrementsInQuickSuccessionAreAllCounted() throws Exception {
        StatPreferences stats = StatPreferences.get(RuntimeEnvironment.getApplication());
        // Ten increments without waiting in between; all ten must be counted, with no update lost.
        for (int i = 0; i < 10; i++) stats.incrementPhoto("p1");
        for (int i = 0; i < 100; i++) pump();
        assertEquals(10, stats.getStatisticList().get(0).photo_count);
    }

    @Test
    public void aGifLoadWhileOneIsInFlightIsAnswered() throws Exception {
        Watermark gif = new Watermark();
        gif.id = "g";
        // A full https URL on the mock server, since the loader is called directly without the
        // screen.
        gif.image = "https://127.0.0.1:" + server.getPort() + "/images/pulse.gif";
        // Two answers are expected, one per load call; success or failure both count.
        final CountDownLatch answers = new CountDownLatch(2);
        GifLoader.Target target = new GifLoader.Target() {
            public void onGifLoaded(Gif loaded) { answers.countDown(); }
            public void onGifFailed() { answers.countDown(); }
        };
        GifLoader.getInstance(RuntimeEnvironment.getApplication()).load(gif, target);
        // Made while the first load is still in flight; this second target must still be answered.
        GifLoader.getInstance(RuntimeEnvironment.getApplication()).load(gif, target);
        assertTrue(answers.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void aPickWithoutAFilePathShowsTheImportError() throws Exception {
        CameraActivity activity = startLoaded();
        activity.findViewById(R.id.btn_import_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A1")));
        assertEquals(activity.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNamedPictureInANestedCustomFolder() {
        FileHelper files = new FileHelper(RuntimeEnvironment.getApplication());
        // A nested folder and a base name; the first file takes the suffix _1.
        files.setImagePath("Pictures/Runs/2024");
        files.setImageName("run");
        assertTrue(files.createPictureFile().getPath().endsWith("Pictures/Runs/2024/run_1.jpg"));
    }

    private CameraActivity start() {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        return controller.get();
    }

    private CameraActivity startLoaded() throws InterruptedException {
        CameraActivity activity = start();
        waitLoaded(activity);
        return activity;
    }

    private void waitLoaded(Activity activity) throws InterruptedException {
        while (ids(activity).isEmpty() || activity.findViewById(R.id.home_progress).getVisibility() == View.VISIBLE) pump();
    }

    /** The ids in the fragment's list of watermarks. */
    private static List<String> ids(Activity activity) {
        // The fragment sits in android.R.id.content, and its list is read through the private
        // watermarkHandler field.
        WatermarkFragment fragment = (WatermarkFragment) ((CameraActivity) activity).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        List<String> ids = new ArrayList<>();
        for (Watermark watermark : ((WatermarkHandler) ReflectionHelpers.getField(fragment, "watermarkHandler")).getWatermarks()) {
            ids.add(watermark.id);
        }
        return ids;
    }

    /** Presses the shutter, waits for the saved toast and returns the path added to the gallery. */
    private String takePhoto(Activity activity) throws InterruptedException {
        // Clears earlier toasts so a previous photo_saved cannot end the wait at once.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_take_photo).performClick();
        waitForToast(activity.getString(R.string.photo_saved));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The last broadcast must be the media scan, whose data is the saved file's URI.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        return scan.getData().getPath();
    }

    private void importPhoto(Activity activity) throws IOException {
        activity.findViewById(R.id.btn_import_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the gallery pick with galleryImage through DeviceCamera.pickFromGallery.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, DeviceCamera.pickFromGallery(galleryImage()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.import_preview).getVisibility());
    }

    /** An 800x600 blue JPEG in the gallery. */
    private static File galleryImage() throws IOException {
        return DeviceCamera.jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery.jpg"), 800, 600, Color.BLUE);
    }

    private void waitForToast(String text) throws InterruptedException {
        while (!text.equals(ShadowToast.getTextOfLatestToast())) pump();
    }

    private int count(String part) {
        int count = 0;
        // toArray copies under the synchronized list's lock, so server threads adding paths cannot
        // disturb the loop.
        for (String path : requests.toArray(new String[0])) if (path.contains(part)) count++;
        return count;
    }

    /** Lets background threads and the main looper run for a moment. */
    private void pump() throws InterruptedException {
        // Checked first, so a condition that never comes true fails with "timed out" instead of
        // hanging.
        assertTrue("timed out", System.currentTimeMillis() < deadline);
        Thread.sleep(10);
        // The real sleep gives background threads time; idleFor moves the paused main looper's
        // clock 10 ms forward and runs the tasks that are due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Builds an event from x,y pairs, one pair per pointer, with pointer ids 0, 1, ... in order;
     * an odd trailing value is ignored.
     */
    static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; meta and button state, device id, edge flags,
        // source and flags are 0, and the x/y precision is 1.
        return MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void assertColor(int expected, Bitmap bitmap, int x, int y) {
        int color = bitmap.getPixel(x, y);
        // Shifts 0, 8 and 16 compare blue, green and red separately, each within 30 to allow for
        // JPEG loss; for RED that is 53, 57 and 229. Alpha is not compared.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(String.format("%08x at %d,%d", color, x, y), (expected >> shift) & 255, (color >> shift) & 255, 30);
        }
    }
}
