/*
 * Tests the share screen by writing photos and clips with chosen modification times into fresh
 * public folders, opening ShareActivity from the launcher, clicking grid items and reading the
 * app-select dialog. A picked entry either starts an intent, which the test consumes with
 * getNextStartedActivity and checks for action, package, type, URIs and text, or opens a further
 * dialog. The main looper is paused, so each helper that clicks idles it afterwards. Background
 * work, such as recording, looping or uploading, is awaited by polling for a toast or a started
 * intent. The MP4 helpers read back recorded videos by sample count, duration and decoded luma to
 * check frame order.
 */
package com.lanrelia.campgladiator.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.dropbox.core.http.OkHttp3Requestor;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.lanrelia.campgladiator.R;
import com.lanrelia.campgladiator.helper.SequenceEncoder;
import com.lanrelia.campgladiator.helper.SequenceRecorder;
import com.lanrelia.campgladiator.ui.adapters.ShareAppItem;
import com.lanrelia.campgladiator.ui.dialogs.ShareAppsSelectDialog;
import com.lanrelia.campgladiator.ui.fragments.ShareFragment;
import com.lanrelia.campgladiator.ui.dialogs.DropboxDialog;
import com.lanrelia.focustrainsdk.FocustrainSDK;
import com.lanrelia.focustrainsdk.DeviceCamera;
import com.lanrelia.focustrainsdk.WatermarkFragment;
import com.lanrelia.focustrainsdk.helper.FileHelper;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The share screen, opened from the launcher on files put in the app's folders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareScreenTest {
    /**
     * activity and fragment are set only by openShare, so grid, appList, share and started must
     * come after it in each test.
     */
    private Application app;
    private File pictures;
    private File movies;
    private ShareActivity activity;
    private ShareFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As on a device, the public folders lie in external storage. Each test has new folders, and
        // the process-wide FileHelper and FileProvider keep the old ones.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        if (FileHelper.getInstance() != null) FileHelper.getInstance().destroy();
        String name = app.getString(R.string.app_name);
        (pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name)).mkdirs();
        (movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name)).mkdirs();
    }

    /**
     * Writes a 64x48 JPEG; the share grids order files by the given modification time, newest
     * first.
     */
    static File photo(File dir, String name, int color, long modified) throws Exception {
        File file = DeviceCamera.jpeg(new File(dir, name), 64, 48, color);
        file.setLastModified(modified);
        return file;
    }

    /**
     * Encodes one 32x32 RGB picture into an MP4 with the app's own SequenceEncoder; finish() must
     * run before the file is complete.
     */
    public static File video(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        SequenceEncoder encoder = new SequenceEncoder(file, 32, 32);
        encoder.encodeNativeFrame(Picture.create(32, 32, ColorSpace.RGB), 25);
        encoder.finish();
        file.setLastModified(modified);
        return file;
    }

    /**
     * Opens the MP4 with mp4parser and returns its first track, whose sample count and duration
     * the tests check.
     */
    static Track track(File mp4) throws Exception {
        return MovieCreator.build(new FileDataSourceImpl(mp4)).getTracks().get(0);
    }

    /** The luma of one pixel of an H.264 frame of a 64x48 MP4. */
    static int luma(File mp4, int frame) throws Exception {
        AbstractMP4DemuxerTrack track = new MP4Demuxer(NIOUtils.readableFileChannel(mp4)).getVideoTrack();
        AvcCBox avcC = H264Utils.parseAVCC((VideoSampleEntry) track.getSampleEntries()[0]);
        H264Decoder decoder = new H264Decoder();
        decoder.addSps(avcC.getSpsList());
        decoder.addPps(avcC.getPpsList());
        track.gotoFrame(frame);
        ByteBuffer data = track.nextFrame(ByteBuffer.allocate(1 << 16)).getData();
        return decoder.decodeFrame(H264Utils.splitMOVPacket(data, avcC), Picture.create(64, 48, ColorSpace.YUV420).getData()).getPlaneData(0)[100];
    }

    static void idle() {
        // Runs every task that is already due on the paused main looper, such as fragment
        // transactions and posted clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openShare() {
        openShare(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private void openShare(MainActivity launcher) {
        launcher.findViewById(R.id.btn_open_share).performClick();
        // getNextStartedActivity consumes the launcher's intent, and the activity is built from
        // it; the idle lets the share fragment attach before it is looked up.
        activity = Robolectric.buildActivity(ShareActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle();
        // The share fragment sits in the activity's content container.
        fragment = (ShareFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private GridView grid(int id) {
        return (GridView) activity.findViewById(id);
    }

    private void click(GridView grid, int position) {
        // No view is passed, and the item id equals the position, so a test can click items before
        // they are drawn.
        grid.performItemClick(null, position, position);
        idle();
    }

    /** A fake installed app with one activity taking the type for the actions. */
    private void addApp(String pkg, String type, String... actions) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Every fake app's filter gets the default category as well as the given actions and data
        // type.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private ListView appList() {
        // Idles first so the dialog fragment's show transaction is committed; if no dialog was
        // shown, the lookup by tag gives null and the next line throws.
        idle();
        ShareAppsSelectDialog dialog = (ShareAppsSelectDialog) fragment.getChildFragmentManager().findFragmentByTag("ShareAppsSelectDialog");
        return (ListView) dialog.findViewById(R.id.apps_select_list);
    }

    private List<String> payloads() {
        ListView list = appList();
        List<String> payloads = new ArrayList<String>();
        // Built-in entries carry constants such as ShareAppsSelectDialog.SHOW in packageName, so
        // one list holds both built-in entries and package names.
        for (int i = 0; i < list.getCount(); i++) payloads.add(((ShareAppItem) list.getItemAtPosition(i)).packageName);
        return payloads;
    }

    private void pick(String payload) {
        // payloads() and then appList() each idle before reading the list; an entry that is not
        // listed gives position -1.
        int position = payloads().indexOf(payload);
        appList().performItemClick(null, position, position);
        idle();
    }

    private void share() {
        activity.findViewById(R.id.btn_share).performClick();
        idle();
    }

    private Intent started() {
        // Consumes the next started intent, or gives null when none was started, so each intent
        // can be checked once.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Uri uri(File file) {
        // The authority must match the one the app uses, or the URIs compared in the tests would
        // differ.
        return FileProvider.getUriForFile(app, "com.lanrelia.campgladiator.provider", file);
    }

    /**
     * Polls for up to 1000 rounds, idling the looper and then sleeping 20 ms, which is about 20 s
     * in all. The sleep lets background threads progress, and the idle delivers what they post. A
     * last check then fails with the given label.
     */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(what, done.call());
    }

    @Test
    public void gridsListNewestFirstToggleSelectAndBack() throws Exception {
        File older = photo(pictures, "a.jpg", 0xFFFF0000, 1000000);
        File newer = photo(pictures, "b.jpg", 0xFF00FF00, 2000000);
        File oldClip = video(movies, "c.mp4", 1000000);
        File newClip = video(movies, "d.mp4", 3000000);
        openShare();
        GridView photos = grid(R.id.share_photo_view);
        GridView videos = grid(R.id.share_view_video);
        // older is stamped 1,000,000 and newer 2,000,000, so newer is at position 0; the clips are
        // ordered the same way.
        assertEquals(Arrays.asList(newer, older), Arrays.asList(photos.getAdapter().getItem(0), photos.getAdapter().getItem(1)));
        assertEquals(2, photos.getCount());
        assertEquals(Arrays.asList(newClip, oldClip), Arrays.asList(videos.getAdapter().getItem(0), videos.getAdapter().getItem(1)));

        click(photos, 1);
        assertTrue(photos.isItemChecked(1));
        assertTrue(photos.getChildAt(1).isActivated());
        // A second click on a checked item unchecks it.
        click(photos, 1);
        assertEquals(0, photos.getCheckedItemCount());

        activity.findViewById(R.id.share_photo_video_switch).performClick();
        assertEquals(View.GONE, photos.getVisibility());
        assertEquals(View.VISIBLE, videos.getVisibility());
        activity.findViewById(R.id.share_photo_video_switch).performClick();
        // The grid is looked up again after the second toggle rather than reusing the reference
        // held in photos.
        assertEquals(View.VISIBLE, grid(R.id.share_photo_view).getVisibility());

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharesPhotosWithSendOrSendMultipleUrisPackageAndHashtagsOnce() throws Exception {
        File a = photo(pictures, "a.jpg", 0xFFFF0000, 3000000);
        File b = photo(pictures, "b.jpg", 0xFF00FF00, 2000000);
        File c = photo(pictures, "c.jpg", 0xFF0000FF, 1000000);
        // post takes SEND and SEND_MULTIPLE, single takes only SEND, and player takes only video,
        // so player is never offered for photos.
        addApp("com.example.post", "image/jpeg", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
        addApp("com.example.single", "image/jpeg", Intent.ACTION_SEND);
        addApp("com.example.player", "video/*", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
        // The camera screen hands its saved photos back to the launcher, which stores their hashtag.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.btn_open_camera).performClick();
        Intent camera = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // The first result lists a and b before any hashtag is set; the second lists b and c after
        // the hashtag "run" is set.
        shadowOf(launcher).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(WatermarkFragment.SAVED_PHOTO_LIST, new ArrayList<String>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()))));
        FocustrainSDK.getInstance().setHashtag("run");
        shadowOf(launcher).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(WatermarkFragment.SAVED_PHOTO_LIST, new ArrayList<String>(Arrays.asList(b.getAbsolutePath(), c.getAbsolutePath()))));
        openShare(launcher);

        GridView photos = grid(R.id.share_photo_view);
        click(photos, 0);
        click(photos, 1);
        click(photos, 2);
        share();
        // With three photos, CREATE_VIDEO and CALBEREL appear, and only post is listed, because
        // single lacks SEND_MULTIPLE.
        assertEquals(Arrays.asList(ShareAppsSelectDialog.SHOW, ShareAppsSelectDialog.CREATE_VIDEO, ShareAppsSelectDialog.CALBEREL, "com.example.post"), payloads());
        pick("com.example.post");
        Intent sent = started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.example.post", sent.getPackage());
        assertEquals("image/jpeg", sent.getType());
        assertEquals(Arrays.asList(uri(a), uri(b), uri(c)), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The shared text for a, b and c is checked as a whole; after the share, the selection is
        // cleared.
        assertEquals("#33 #run", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, photos.getCheckedItemCount());

        click(photos, 1);
        share();
        // With one photo, CREATE_VIDEO is gone and single is listed, since a plain SEND is
        // offered.
        assertEquals(Arrays.asList(ShareAppsSelectDialog.SHOW, ShareAppsSelectDialog.CALBEREL, "com.example.post", "com.example.single"), payloads());
        pick("com.example.single");
        sent = started();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(uri(b), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // b was saved after the hashtag was set, so its text holds only "#run".
        assertEquals("#run", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void missingAppGivesToastAndKeepsTheSelection() throws Exception {
        File a = photo(pictures, "a.jpg", 0xFFFF0000, 1000000);
        addApp("com.example.gone", "image/jpeg", Intent.ACTION_SEND);
        // checkActivities(true) makes starting an intent that no activity resolves throw, as on a
        // device.
        shadowOf(app).checkActivities(true);
        openShare();
        click(grid(R.id.share_photo_view), 0);
        share();
        // The app goes away while the dialog lists it.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName("com.example.gone", "com.example.gone.Share"));
        pick("com.example.gone");
        // The failure shows a toast naming the package and leaves the checked photo in place.
        assertEquals("Unable to share with com.example.gone", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid(R.id.share_photo_view).getCheckedItemCount());
        // Once the app is back, the kept selection is shared.
        addApp("com.example.gone", "image/jpeg", Intent.ACTION_SEND);
        share();
        pick("com.example.gone");
        assertEquals(uri(a), started().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void showOpensFirstSelectedPhotoOrTheVideo() throws Exception {
        photo(pictures, "a.jpg", 0xFFFF0000, 3000000);
        photo(pictures, "b.jpg", 0xFF00FF00, 2000000);
        File c = photo(pictures, "c.jpg", 0xFF0000FF, 1000000);
        File clip = video(movies, "d.mp4", 1000000);
        openShare();
        // Position 0 is the newest photo, a.
        click(grid(R.id.share_photo_view), 0);
        // A toggle starts the selection over: the photo picked before it is not shown.
        activity.findViewById(R.id.share_photo_video_switch).performClick();
        activity.findViewById(R.id.share_photo_video_switch).performClick();
        // Position 2 is c, the oldest, and it is clicked before b, so the first pick in click
        // order is shown, not the first by position.
        click(grid(R.id.share_photo_view), 2);
        click(grid(R.id.share_photo_view), 1);
        share();
        pick(ShareAppsSelectDialog.SHOW);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri(c), view.getData());
        // The ACTION_VIEW intent carries the type "image/jpg" and a read-URI grant.
        assertEquals("image/jpg", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Clicking a video needs no share() call: pick reads the dialog straight away.
        click(grid(R.id.share_view_video), 0);
        pick(ShareAppsSelectDialog.SHOW);
        view = started();
        assertEquals(uri(clip), view.getData());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void createVideoRecordsPhotosInDraggedOrderThenOpensVideoDialog() throws Exception {
        photo(pictures, "red.jpg", 0xFFFF0000, 3000000);
        photo(pictures, "green.jpg", 0xFF00FF00, 2000000);
        photo(pictures, "blue.jpg", 0xFF0000FF, 1000000);
        addApp("com.example.player", "video/*", Intent.ACTION_SEND);
        openShare();
        for (int i = 0; i < 3; i++) click(grid(R.id.share_photo_view), i);
        share();
        pick(ShareAppsSelectDialog.CREATE_VIDEO);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.time_bar)).setProgress(0);
        RecyclerView strip = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        // Moves the item at position 0 (red, the newest) to position 2, giving green, blue, red.
        WrapperAdapterUtils.findWrappedAdapter(strip.getAdapter(), DraggableItemAdapter.class).onMoveItem(0, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("recorded", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(app.getString(R.string.video_recorded));
            }
        });
        // After recording, the dialog lists SHOW and the video-capable apps only.
        assertEquals(Arrays.asList(ShareAppsSelectDialog.SHOW, "com.example.player"), payloads());

        File[] made = movies.listFiles();
        // The Movies folder starts empty in this test, so the recorded video is its only file.
        assertEquals(1, made.length);
        Track track = track(made[0]);
        // Four samples, because the recorder encodes the last photo twice.
        assertEquals(4, track.getSamples().size());
        assertEquals(4 * 50, track.getDuration());
        // Green, blue, red and red again, told apart by their luma.
        int[] luma = new int[4];
        for (int i = 0; i < 4; i++) luma[i] = luma(made[0], i);
        // luma[0] > luma[2] > luma[1] puts green, red and blue in that order; luma[3] differs from
        // luma[2] by less than 8, which matches a repeated frame.
        assertTrue(Arrays.toString(luma), luma[0] > luma[2] && luma[2] > luma[1] && Math.abs(luma[3] - luma[2]) < 8);
    }

    @Test
    public void videoGoesToItsAppsAndYoutubeGetsItLoopedTenTimes() throws Exception {
        File clip = video(movies, "c.mp4", 1000000);
        addApp("com.example.player", "video/*", Intent.ACTION_SEND);
        addApp("com.google.android.youtube", "video/*", Intent.ACTION_SEND);
        openShare();
        click(grid(R.id.share_view_video), 0);
        // A plain video app gets the clip's URI directly.
        pick("com.example.player");
        Intent sent = started();
        assertEquals("com.example.player", sent.getPackage());
        assertEquals(uri(clip), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        click(grid(R.id.share_view_video), 0);
        pick("com.google.android.youtube");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Picking YouTube first asks whether to loop the clip.
        assertEquals(app.getString(R.string.want_loop_video), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull("the loop runs off the main thread", started());
        // peekNextStartedActivity checks without consuming, so started() can still read the intent
        // below.
        await("looped copy shared", () -> shadowOf(activity).peekNextStartedActivity() != null);
        sent = started();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.google.android.youtube", sent.getPackage());
        Uri looped = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The looped copy lies in the Movies folder under the URI's last path segment, and its ten
        // samples match the one-frame clip repeated ten times.
        assertEquals(10, track(new File(movies, looped.getLastPathSegment())).getSamples().size());
    }

    @Test
    @Config(shadows = ShareScreenTest.ShadowPrint.class)
    public void printHandsTheFirstSelectedPhotoToPrinting() throws Exception {
        photo(pictures, "a.jpg", 0xFFFF0000, 2000000);
        File b = photo(pictures, "b.jpg", 0xFF00FF00, 1000000);
        openShare();
        click(grid(R.id.share_photo_view), 1);
        // b (position 1) is clicked before a (position 0), so the job's name must be b's path.
        click(grid(R.id.share_photo_view), 0);
        activity.findViewById(R.id.btn_print).performClick();
        assertEquals(b.getPath(), ShadowPrint.job);
    }

    /** Stands in for the platform's print service: records the job it is handed. */
    @Implements(PrintManager.class)
    public static class ShadowPrint {
        /**
         * Static, so the test can read what the shadow recorded from the activity's print call.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the job name is kept; a null PrintJob is returned to the caller.
            job = name;
            return null;
        }
    }

    @Test
    public void videoEntryOnlyForThreeToFifteenPhotos() {
        openShare();
        // With the second argument true, the entry is listed for 3 and 15 but not for 2 or 16; the
        // last case, 3 with false, shows that the flag alone removes it.
        int[] counts = {2, 3, 15, 16, 3};
        boolean[] listed = {false, true, true, false, false};
        for (int i = 0; i < counts.length; i++) {
            ShareAppsSelectDialog dialog = ShareAppsSelectDialog.newInstance(counts[i], i < 4);
            dialog.show(fragment.getChildFragmentManager(), "ShareAppsSelectDialog");
            assertEquals(counts[i] + " " + (i < 4), listed[i], payloads().contains(ShareAppsSelectDialog.CREATE_VIDEO));
            // Each dialog is dismissed and the looper idled before the next one is shown under the
            // same tag.
            dialog.dismiss();
            idle();
        }
    }

    @Test
    public void recorderEncodesLastPhotoTwiceAndDeletesAStoppedRecording() throws Exception {
        List<File> frames = Arrays.asList(photo(pictures, "a.jpg", 0xFFFF0000, 1), photo(pictures, "b.jpg", 0xFF00FF00, 1), photo(pictures, "c.jpg", 0xFF0000FF, 1));
        File done = new File(movies, "done.mp4");
        // With 63 per frame, the recorder emits the frame counts 1, 2, 3 and 3, the last photo
        // being encoded twice, and the track lasts 4 × 63 units.
        assertEquals(Arrays.asList(1, 2, 3, 3), SequenceRecorder.recordVideo(frames, done, 63).toList().toBlocking().single());
        assertEquals(4, track(done).getSamples().size());
        assertEquals(4 * 63, track(done).getDuration());

        File stopped = new File(movies, "stopped.mp4");
        // Stopped after the first frame.
        assertEquals(1, (int) SequenceRecorder.recordVideo(frames, stopped, 63).take(1).toBlocking().single());
        assertFalse(stopped.exists());
    }

    @Test
    public void dropboxUploadsTheSelectedPhotos() throws Exception {
        File a = photo(pictures, "a.jpg", 0xFFFF0000, 1000000);
        final MockWebServer server = new MockWebServer();
        // The queued JSON reply serves as the upload's file metadata.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\".tag\":\"file\",\"name\":\"a.jpg\",\"id\":\"id:a1\","
                + "\"client_modified\":\"2020-01-01T00:00:00Z\",\"server_modified\":\"2020-01-01T00:00:00Z\",\"rev\":\"0123456789abc\",\"size\":1}"));
        server.start();
        // The SDK's HTTPS requests go to the local server instead.
        DropboxDialog.httpRequestor = new OkHttp3Requestor(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                return chain.proceed(request.newBuilder().url(request.url().newBuilder().scheme("http")
                        .host(server.getHostName()).port(server.getPort()).build()).build());
            }
        }).build());
        try {
            openShare();
            click(grid(R.id.share_photo_view), 0);
            // The Dropbox entry is not listed in this flavour (USE_DROPBOX_SHARING is false).
            fragment.onAppSelected(ShareAppsSelectDialog.DROPBOX, true);
            await("uploaded", new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.showedToast(app.getString(R.string.dropbox_uploaded, 1));
                }
            });
            // takeRequest returns the first request the server recorded, which is the upload.
            RecordedRequest request = server.takeRequest();
            assertEquals("/2/files/upload", request.getPath());
            assertEquals("Bearer YOUR_DROPBOX_ACCESS_TOKEN", request.getHeader("Authorization"));
            assertTrue(request.getHeader("Dropbox-API-Arg").contains("\"path\":\"/a.jpg\""));
            // The request body must be exactly as long as the photo file.
            assertEquals(a.length(), request.getBodySize());
        } finally {
            server.shutdown();
            DropboxDialog.httpRequestor = new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient());
        }
    }
}
