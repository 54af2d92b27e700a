/*
 * Runs the print-sharing flow end to end under Robolectric with native graphics: JPEGs are
 * written, handed to CalberelSharing and sent to a CalberelServer started per test, whose auth URL
 * replaces the SDK's staging URL. Each test rebuilds the print SDK with PrintSdkTest.freshSdk and
 * launches MainActivity. share and awaitProgress idle the main looper until the progress dialog
 * closes, after which tests read the checkout dialog or the latest toast. tearDown stops the
 * server that start last created.
 */
package com.lanrelia.campgladiator;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calberel.quickprint.sdk.PrintSdkTest;
import com.calberel.quickprint.sdk.core.WagCheckoutContextImpl;
import com.lanrelia.campgladiator.ui.MainActivity;
import com.lanrelia.campgladiator.ui.ShareActivity;
import com.lanrelia.campgladiator.ui.adapters.ShareAppItem;
import com.lanrelia.campgladiator.ui.dialogs.ShareAppsSelectDialog;
import com.lanrelia.focustrainsdk.DeviceCamera;
import com.lanrelia.focustrainsdk.helper.FileHelper;
import com.lanrelia.focustrainsdk.helper.LocationWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import calberel.CalberelServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share screen hands the selected photos to CalberelSharing, which orders prints at the
 * stand-in Calberel server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalberelSharingTest {
    /**
     * Starting the server with any other key ends a share in server error 1001, as the second test
     * shows.
     */
    private static final String SDK_KEY = "YOUR_HMAC_KEY";
    private CalberelServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        PrintSdkTest.freshSdk(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start(String key) throws IOException {
        // Each call starts a new server and points the SDK's staging URL at its auth path.
        server = new CalberelServer(key).start();
        WagCheckoutContextImpl.sStagingUrl = server.url(CalberelServer.AUTH_PATH);
    }

    /**
     * The picture is written by DeviceCamera.jpeg at 320 by 240 in the given colour.
     */
    public static File photo(File dir, String name, int color) throws IOException {
        return DeviceCamera.jpeg(new File(dir, name), 320, 240, color);
    }

    /**
     * Shares the files through CalberelSharing and runs the main looper until its progress
     * dialog, which it returns, has closed.
     */
    public static Dialog share(Activity activity, File... files) throws InterruptedException {
        new CalberelSharing(activity).share(new ArrayList<File>(Arrays.asList(files)));
        return awaitProgress();
    }

    /**
     * The latest dialog is taken as the progress dialog; the looper idles every 10 ms while it
     * shows, up to 30 s, and a last idle runs what was posted as it closed.
     */
    private static Dialog awaitProgress() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        for (long end = System.currentTimeMillis() + 30000; progress.isShowing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return progress;
    }

    @Test
    public void twoPhotosUploadAndTheCheckoutPageOpensWithTheCookiesUntilTheOrderIsPlaced() throws Exception {
        start(SDK_KEY);
        // The granted permission and a last known GPS fix, read by a freshly created
        // LocationWorker, give the checkout page its "40.5, -74.25" text.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.5);
        here.setLongitude(-74.25);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ReflectionHelpers.setStaticField(LocationWorker.class, "instance", null);
        LocationWorker.getInstance(activity).getCurrentLocation(activity);

        // Both photos of the app's picture folder are chosen on the share screen, then Calberel.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        if (FileHelper.getInstance() != null) FileHelper.getInstance().destroy();
        // The two photos go into a folder named after the app under the public Pictures directory,
        // and the test expects them as grid items 0 and 1.
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
        pictures.mkdirs();
        photo(pictures, "a.jpg", 0xffcc2200);
        photo(pictures, "b.jpg", 0xff0044cc);
        activity.findViewById(R.id.btn_open_share).performClick();
        // The share screen is built from the intent MainActivity started, so it gets the same
        // extras.
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        GridView photos = (GridView) screen.findViewById(R.id.share_photo_view);
        photos.performItemClick(null, 0, 0);
        photos.performItemClick(null, 1, 1);
        screen.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.apps_select_list);
        // The row is found by its package name, so the test doesn't depend on where the chooser
        // lists it.
        for (int i = 0; i < apps.getCount(); i++) {
            if (ShareAppsSelectDialog.CALBEREL.equals(((ShareAppItem) apps.getItemAtPosition(i)).packageName)) apps.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = awaitProgress();
        // The progress bar ends at 100, and the checkout dialog is then the latest dialog.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.calberel_progress)).getProgress());
        Dialog checkout = ShadowDialog.getLatestDialog();
        assertTrue(checkout.isShowing());
        WebView webView = (WebView) checkout.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The session cookie is read from CookieManager and set by hand, since HttpURLConnection
        // does not consult it.
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies, cookies.contains("QPSESSION="));

        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setRequestProperty("Cookie", cookies);
        try (InputStream in = page.getInputStream()) {
            String html = new String(in.readAllBytes(), "UTF-8");
            // Splitting on "<img" gives three parts for two images.
            assertEquals(3, html.split("<img").length);
            assertTrue(html, html.contains("40.5, -74.25"));
        }

        // onCheckoutComplete must carry @JavascriptInterface to be callable from the page; calling
        // it closes the checkout dialog once the looper idles.
        Object quickprint = shadowOf(webView).getJavascriptInterface("quickprint");
        Method complete = quickprint.getClass().getMethod("onCheckoutComplete");
        assertTrue(complete.isAnnotationPresent(JavascriptInterface.class));
        complete.invoke(quickprint);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(checkout.isShowing());
    }

    @Test
    public void aBadSignatureAFailedUploadAndAServerErrorEndInAToast() throws Exception {
        // Shared straight through CalberelSharing, without the share screen.
        File photo = photo(activity.getFilesDir(), "a.jpg", 0xff00aa00);
        start("not the SDK's key");
        share(activity, photo);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Server Error code : 1001"));
        server.stop();

        // An order within the limit of one photo, then the next one's cart post fails.
        MockWebServer failing = new MockWebServer();
        // The queue holds two rounds of auth, upload and cart post, one per share call; the first
        // share ends at the checkout URL, the second's cart post gets a 500 and a "Server
        // unavailable." toast.
        MockResponse auth = new MockResponse().setBody("{\"landingUrl\":\"" + failing.url("/landing")
                + "\",\"token\":\"t\",\"template\":\"t\",\"uploadLimit\":\"1\",\"err\":\"\"}");
        MockResponse uploaded = new MockResponse().setBody("http://x/a.jpg");
        failing.enqueue(auth);
        failing.enqueue(uploaded);
        failing.enqueue(new MockResponse().setBody("{\"status\":\"success\",\"entity\":\"http://x/checkout\"}"));
        failing.enqueue(auth);
        failing.enqueue(uploaded);
        failing.enqueue(new MockResponse().setResponseCode(500));
        WagCheckoutContextImpl.sStagingUrl = failing.url(CalberelServer.AUTH_PATH).toString();
        share(activity, photo);
        share(activity, photo);
        failing.shutdown();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Server unavailable."));

        start(SDK_KEY);
        // A file named .jpg holding text, shared against a server with the right key, ends in the
        // "Upload failed." toast.
        File broken = new File(activity.getFilesDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        share(activity, broken);
        assertTrue(ShadowToast.showedToast("Upload failed."));
    }
}
