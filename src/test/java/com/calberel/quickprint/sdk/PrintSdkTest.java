/*
 * Drives the print SDK's checkout context under Robolectric against a MockWebServer whose
 * dispatcher answers upload requests itself and serves every other request from the enqueued
 * queue. setUp resets the SDK's static singletons through freshSdk, points the staging auth URL at
 * the server and records each upload listener callback as one string in events, so tests compare
 * callback order directly. Upload replies wait on uploadGate, which lets a test hold a batch
 * mid-upload and then release it. Most tests call init first, which consumes one queued auth
 * reply, so later enqueued replies line up with cart posts.
 */
package com.calberel.quickprint.sdk;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calberel.quickprint.sdk.connection.HttpPoster;
import com.calberel.quickprint.sdk.core.WagCheckoutContextImpl;
import com.calberel.quickprint.sdk.core.WagPrintService;
import com.calberel.quickprint.sdk.html5.HTML5CheckOutServiceImpl;
import com.calberel.quickprint.sdk.html5.LocalCartImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The print SDK's rules against a scripted server: uploads go through the bound upload
 * service, auth and cart replies come from the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintSdkTest {
    /**
     * Synchronized so that adds from whichever thread runs the listener callbacks don't race the
     * test thread's reads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counted down by the dispatcher when an upload request reaches the server; the cancel test
     * polls it to know a batch is in flight.
     */
    private final CountDownLatch uploadArrived = new CountDownLatch(1);
    /**
     * Every upload reply waits on this for up to 10 s before answering; tests open it to release
     * uploads, and tearDown always opens it.
     */
    private final CountDownLatch uploadGate = new CountDownLatch(1);
    private MockWebServer server;
    private Application app;
    private WagCheckoutContext context;

    /**
     * A fresh SDK (its singletons outlive a test's application) with the upload service's binder
     * registered as the host would deliver it.
     */
    public static void freshSdk(Application app) {
        // Clearing both static instances makes the next createContext and getInstance build new
        // objects, so state held by those singletons does not pass from one test into the next.
        ReflectionHelpers.setStaticField(WagCheckoutContextImpl.class, "sApiContext", null);
        ReflectionHelpers.setStaticField(HttpPoster.class, "sHttpPoster", null);
        // Reset to false here; PrintSdkTest's setUp sets it to true afterwards, while other
        // callers of freshSdk keep false.
        WagPrintService.disableImageCompression = false;
        // Robolectric creates the service and runs its lifecycle; the shadow then hands its binder
        // to any bindService call for that component.
        WagPrintService service = Robolectric.setupService(WagPrintService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WagPrintService.class), service.onBind(null));
    }

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        freshSdk(app);
        // Set after freshSdk, which has just reset it to false.
        WagPrintService.disableImageCompression = true;
        server = new MockWebServer();
        server.setDispatcher(new QueueDispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Non-upload paths fall through to the queue so tests script auth and cart replies
                // with enqueue; uploads get a reply built here and take no queue slot.
                if (!request.getPath().startsWith("/api/upload")) return super.dispatch(request);
                uploadArrived.countDown();
                // A timeout only makes await return false and the reply is sent anyway, so a test
                // that never opens the gate still gets answers after 10 s.
                uploadGate.await(10, TimeUnit.SECONDS);
                return new MockResponse().setBody("http://cdn.test/" + request.getRequestUrl().queryParameter("name") + "\n");
            }
        });
        server.start();
        WagCheckoutContextImpl.sStagingUrl = server.url("/api/util/mweb5url").toString();
        context = WagCheckoutContextFactory.createContext(app);
        // Each callback becomes one string: onError with code 903 and d.jpg gives "error 903
        // d.jpg", and a null file gives "error 918 null".
        context.setUploadStatusListener(new UploadStatusListener() {
            public void onError(WagCheckoutContextException e, File file) {
                events.add("error " + e.getErrorCode() + " " + (file == null ? null : file.getName()));
            }

            public void onCancelUpload() {
                events.add("cancel");
            }

            public void onSuccess(File file) {
                events.add("success " + file.getName());
            }

            // Codes are sorted so the string doesn't depend on the order in which uploads
            // finished; two successes give "complete [0, 0]".
            public void onComplete(ArrayList<UploadStatus> result) {
                List<Integer> codes = new ArrayList<Integer>();
                for (UploadStatus status : result) codes.add(status.getStatusCode());
                Collections.sort(codes);
                events.add("complete " + codes);
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        // Opening the gate first lets a dispatcher thread parked in await return instead of
        // holding up shutdown for up to 10 s.
        uploadGate.countDown();
        server.shutdown();
    }

    /**
     * The landingUrl points back at the mock server, so later cart posts are answered from the
     * queue; the limit is sent as a string, and a non-empty err makes init fail with 906.
     */
    private MockResponse auth(String token, int limit, String err) {
        return new MockResponse().setBody("{\"landingUrl\":\"" + server.url("/landing") + "\",\"token\":\"" + token
                + "\",\"template\":\"t\",\"uploadLimit\":\"" + limit + "\",\"err\":\"" + err + "\"}");
    }

    /**
     * Enqueues a successful auth with token t1 and the given upload limit, and asserts that init
     * returns true.
     */
    private void init(int limit) throws Throwable {
        server.enqueue(auth("t1", limit, ""));
        assertTrue(context.init("aff", "key", null, null, null, WagCheckoutContext.EnvironmentType.DEVELOPMENT, "1"));
    }

    private ArrayList<File> files(String... names) throws IOException {
        ArrayList<File> list = new ArrayList<File>();
        for (String name : names) {
            File file = new File(app.getCacheDir(), name);
            // Every file gets the same six bytes, so the files differ only by name and any
            // difference in how the SDK treats them comes from the name.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3});
            }
            list.add(file);
        }
        return list;
    }

    /** Runs the main looper until the events end with the given one. */
    private void await(String last) throws InterruptedException {
        // Idles the main looper every 10 ms so posted callbacks run, until the last event equals
        // last or 20 s pass; only the final entry is matched, so tests check earlier events
        // separately with subList.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!events.isEmpty() && events.get(events.size() - 1).equals(last)) return;
        }
        fail("no " + last + " in " + events);
    }

    /**
     * Clears events, runs the call and expects exactly one error callback with a null file; these
     * calls report through the listener instead of throwing.
     */
    private void expectCode(int code, Runnable call) {
        events.clear();
        call.run();
        assertEquals(Arrays.asList("error " + code + " null"), events);
    }

    /**
     * Gives 0 when init returns without throwing, whatever its boolean result, and otherwise the
     * exception's code.
     */
    private static int initCode(WagCheckoutContext context, String aff, String key,
            WagCheckoutContext.EnvironmentType env) {
        try {
            context.init(aff, key, null, null, null, env, "1");
            return 0;
        } catch (WagCheckoutContextException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void initChecksInOrderAndCanBeRetriedAfterAFailure() throws Throwable {
        // Each step fixes one more argument than the last, so the code shows which check comes
        // first.
        try {
            WagCheckoutContextFactory.createContext(null);
            fail();
        } catch (WagCheckoutContextException e) {
            assertEquals(923, e.getErrorCode());
        }
        WagCheckoutContext.EnvironmentType dev = WagCheckoutContext.EnvironmentType.DEVELOPMENT;
        // Empty affiliate and key give 912, the key alone 913, and both with a null environment
        // 914.
        assertEquals(912, initCode(context, "", "", null));
        assertEquals(913, initCode(context, "", "key", null));
        assertEquals(914, initCode(context, "aff", "key", null));
        try {
            // The overload with one more null argument fails with 915 even with a valid
            // environment.
            context.init("aff", "key", null, null, null, null, dev, "1");
            fail();
        } catch (WagCheckoutContextException e) {
            assertEquals(915, e.getErrorCode());
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network valid arguments give 924; the network is restored so later calls
        // reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(924, initCode(context, "aff", "key", dev));
        shadowOf(cm).setActiveNetworkInfo(network);

        // A 500 reply gives 910, a non-JSON body 901 and a set err field 906; init(5) succeeding
        // afterwards shows a failed init leaves the context retryable.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        assertEquals(910, initCode(context, "aff", "key", dev));
        server.enqueue(new MockResponse().setBody("<html>"));
        assertEquals(901, initCode(context, "aff", "key", dev));
        server.enqueue(auth("", 0, "1001"));
        assertEquals(906, initCode(context, "aff", "key", dev));
        init(5);
        // A second init after a successful one gives 904.
        assertEquals(904, initCode(context, "aff", "key", dev));
    }

    @Test
    public void uploadRulesBatchAndLimitDuplicatesAndFormats() throws Throwable {
        expectCode(905, new Runnable() { public void run() { context.uploadImages(new ArrayList<File>()); } });
        init(3);
        expectCode(916, new Runnable() { public void run() { context.uploadImages(null); } });
        expectCode(917, new Runnable() { public void run() { context.uploadImages(new ArrayList<File>()); } });
        final ArrayList<File> six = files("1.jpg", "2.jpg", "3.jpg", "4.jpg", "5.jpg", "6.jpg");
        // Six files against a limit of three give 919 and nothing is uploaded.
        expectCode(919, new Runnable() { public void run() { context.uploadImages(six); } });

        // Opened first so this batch's upload replies come back at once.
        uploadGate.countDown();
        events.clear();
        // With limit 3, b.gif is refused with 920 and d.jpg, fourth in the list, with 903; both
        // errors come before any success, and the final list [0, 0] holds only the two uploads.
        ArrayList<File> batch = files("a.jpg", "b.gif", "c.PNG", "d.jpg");
        context.uploadImages(batch);
        await("complete [0, 0]");
        assertEquals(Arrays.asList("error 920 b.gif", "error 903 d.jpg"), events.subList(0, 2));
        assertTrue(events.containsAll(Arrays.asList("success a.jpg", "success c.PNG")));
        // The caller's list is changed in place: d.jpg is taken out while b.gif stays; File
        // equality is by path, so freshly built files compare equal.
        assertEquals(files("a.jpg", "b.gif", "c.PNG"), batch);
        assertEquals(2, context.getLocalCart().getImages().size());

        events.clear();
        context.uploadImages(files("a.jpg"));
        // Re-uploading a.jpg gives 907 for it, then 921 with no file, then an empty complete, all
        // before the call returns.
        assertEquals(Arrays.asList("error 907 a.jpg", "error 921 null", "complete []"), events);
    }

    @Test
    public void cancelAndDeleteWhileABatchRuns() throws Throwable {
        init(10);
        ArrayList<File> batch = files("a.jpg", "b.jpg", "c.jpg");
        context.uploadImages(batch);
        // Idles until the first upload request reaches the server, up to about 20 s, while its
        // reply waits at the gate.
        for (int i = 0; i < 2000 && uploadArrived.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A second batch while one runs is refused at once with 918 and a complete holding one
        // code 1, before any looper idling.
        context.uploadImages(files("x.jpg"));
        assertEquals(Arrays.asList("error 918 null", "complete [1]"), events);
        // Deleting b.jpg and cancelling while a.jpg's upload is held: once the gate opens, b and c
        // get 908, a succeeds, then cancel, with codes [0, 1, 1].
        context.deleteImages(files("b.jpg"));
        context.cancelUploads();
        uploadGate.countDown();
        await("complete [0, 1, 1]");
        assertEquals(Arrays.asList("error 908 b.jpg", "error 908 c.jpg", "success a.jpg", "cancel"),
                events.subList(2, 6));

        // The cart stores the absolute path of the uploaded file, and deleteImages with an equal
        // path empties it.
        assertEquals(Arrays.asList(batch.get(0).getAbsolutePath()), context.getLocalCart().getImages());
        context.deleteImages(files("a.jpg"));
        assertTrue(context.getLocalCart().getImages().isEmpty());
        context.destroy();
        try {
            // After destroy, deleteImages throws 905, whereas uploadImages before init reported
            // 905 through the listener.
            context.deleteImages(batch);
            fail();
        } catch (WagCheckoutContextException e) {
            assertEquals(905, e.getErrorCode());
        }
    }

    @Test
    public void remoteUrlsAndRemovalThenACartPostRetriesOnceAfterAnExpiredSession() throws Throwable {
        // Before init, addRemoteImageUrls reports 905 through the listener; postCart right after
        // init, with no images added, throws 911.
        expectCode(905, new Runnable() { public void run() { context.addRemoteImageUrls(null); } });
        init(3);
        try {
            context.postCart(null);
            fail();
        } catch (WagCheckoutContextException e) {
            assertEquals(911, e.getErrorCode());
        }
        expectCode(916, new Runnable() { public void run() { context.addRemoteImageUrls(null); } });
        expectCode(917, new Runnable() { public void run() { context.addRemoteImageUrls(new ArrayList<String>()); } });
        events.clear();
        // With limit 3, the ftp URL and the malformed string each give 925, the next three URLs
        // are taken, and 4.jpg and 5.jpg together produce a single 903.
        context.addRemoteImageUrls(new ArrayList<String>(Arrays.asList("ftp://x/0.jpg", "not a url",
                "http://x/1.jpg", "https://x/2.jpg", "http://x/3.jpg", "http://x/4.jpg", "http://x/5.jpg")));
        assertEquals(Arrays.asList("error 925 null", "error 925 null", "error 903 null"), events);
        // Removing 3.jpg leaves two of the three accepted URLs.
        context.removeImages(new ArrayList<String>(Arrays.asList("http://x/3.jpg")));
        assertEquals(2, context.getLocalCart().getImages().size());

        // Consumes the auth request recorded by init, so the next takeRequest returns the first
        // cart post.
        server.takeRequest();
        // Scripted order: the first post gets error 1007, the SDK authenticates again and gets t2,
        // then the repeated post succeeds and sets a cookie.
        String expired = "{\"status\":\"failure\",\"errorCode\":\"1007\"}";
        server.enqueue(new MockResponse().setBody(expired));
        server.enqueue(auth("t2", 3, ""));
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "S=1; Path=/")
                .setBody("{\"status\":\"success\",\"entity\":\"http://x/checkout\"}"));
        RemoteCart cart = context.postCart(null);
        assertEquals("http://x/checkout", cart.getCheckoutUrl());
        assertTrue(cart.getCookies().contains("S=1"));
        // The first post carried t1; after skipping the second auth request, the repeated post
        // carries t2 and both remaining images.
        assertEquals("t1", new JSONObject(server.takeRequest().getBody().readUtf8()).getString("token"));
        server.takeRequest();
        JSONObject retried = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("t2", retried.getString("token"));
        assertEquals(2, retried.getJSONArray("images").length());

        // With only one reply queued, a second expired reply comes back to the caller as error
        // 1007 and no further request is answered.
        server.enqueue(new MockResponse().setBody(expired));
        assertEquals("1007", context.postCart(null).getErrorCode());
    }

    @Test
    public void httpPosterAcceptsOnly200AndKeepsWorkingAfterAnError() throws Throwable {
        String url = server.url("/landing").toString();
        // A 201 is treated as a failure carrying the status as its message, so only 200 passes.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{}"));
        try {
            HttpPoster.getInstance().getCartPosterUrl(url, "{}");
            fail();
        } catch (HttpPoster.HttpPosterException e) {
            assertEquals(HttpPoster.HttpPosterException.ERROR_HTTP_RESPONSE_STATUS, e.getErrorCode());
            assertEquals("201", e.getMessage());
        }
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "S=2; Path=/").setBody("ok"));
        HTML5CheckOutServiceImpl.CartPosterResponse response = HttpPoster.getInstance().getHtml5CheckoutResponse(url, "{}");
        assertEquals("ok", response.getResponseBody());
        // Each Set-Cookie header appears twice, first as its name=value part, then as the full
        // header value.
        assertEquals(Arrays.asList("S=2", "S=2; Path=/"), response.getHeaders());
        // After the server is gone the same singleton poster reports an IO error, so an earlier
        // status error has not disabled it.
        server.shutdown();
        try {
            HttpPoster.getInstance().getCartPosterUrl(url, "{}");
            fail();
        } catch (HttpPoster.HttpPosterException e) {
            assertEquals(HttpPoster.HttpPosterException.ERROR_IO_EXCEPTION, e.getErrorCode());
        }
    }

    @Test
    public void httpPosterSendsAndReadsJsonAsUtf8() throws Throwable {
        // The JSON holds non-ASCII characters, so the request body and the reply must both go
        // through UTF-8 to compare equal for both methods.
        String url = server.url("/landing").toString(), json = "{\"name\":\"Zo\u00eb \u6771\u4eac\"}";
        MockResponse reply = new MockResponse().setBody(json);
        server.enqueue(reply);
        server.enqueue(reply);
        assertEquals(json, HttpPoster.getInstance().getCartPosterUrl(url, json));
        assertEquals(json, HttpPoster.getInstance().getHtml5CheckoutResponse(url, json).getResponseBody());
        assertEquals(json, server.takeRequest().getBody().readUtf8());
        assertEquals(json, server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void aClearedLocalCartTakesImagesAgain() {
        // After clearLocalCart a path added before reads as not added, and a new path can still be
        // added.
        LocalCartImpl cart = new LocalCartImpl("l", "t", "t", null, 3, "");
        cart.addToLocalCart("a.jpg", "http://x/a.jpg");
        cart.clearLocalCart();
        assertFalse(cart.isAddedToCart("a.jpg"));
        cart.addToLocalCart("b.jpg", "http://x/b.jpg");
        assertTrue(cart.isAddedToCart("b.jpg"));
    }

    @Test
    public void aBatchEndingWithoutAStatusListenerLetsTheNextOneRun() throws Throwable {
        // The listener is taken out by reflection so the first batch ends with no callbacks at
        // all; the loop waits for the cart to hold the image and mIsUploadInProgress to be false.
        Object listener = ReflectionHelpers.getField(context, "mUploadStatusListener");
        ReflectionHelpers.setField(context, "mUploadStatusListener", null);
        init(5);
        uploadGate.countDown();
        context.uploadImages(files("a.jpg"));
        for (int i = 0; i < 2000 && (context.getLocalCart().getImages().isEmpty() || (Boolean) ReflectionHelpers.getField(context, "mIsUploadInProgress")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // With the listener back, a second batch must run and complete with [0], so the
        // in-progress flag was cleared even without a listener.
        context.setUploadStatusListener((UploadStatusListener) listener);
        context.uploadImages(files("b.jpg"));
        await("complete [0]");
    }

    @Test
    public void cartPostsWithoutALocationKeepOneLocationListenerUntilDestroy() throws Throwable {
        // Location permission is granted but no location is set, and two cart posts leave exactly
        // one update listener registered; destroy removes it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        init(3);
        context.addRemoteImageUrls(new ArrayList<String>(Arrays.asList("http://x/1.jpg")));
        for (int i = 0; i < 2; i++) {
            server.enqueue(new MockResponse().setBody("{\"status\":\"success\",\"entity\":\"http://x/c\"}"));
            context.postCart(null);
        }
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        context.destroy();
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void aRemoteUrlTurnedAwayAtTheLimitTakesNoSlot() throws Throwable {
        // With limit 1, 1.jpg is taken and 2.jpg turned away; after 1.jpg is removed, 3.jpg fits
        // and the cart holds it alone, so 2.jpg was never stored.
        init(1);
        context.addRemoteImageUrls(new ArrayList<String>(Arrays.asList("http://x/1.jpg", "http://x/2.jpg")));
        context.removeImages(new ArrayList<String>(Arrays.asList("http://x/1.jpg")));
        context.addRemoteImageUrls(new ArrayList<String>(Arrays.asList("http://x/3.jpg")));
        assertEquals(Arrays.asList("http://x/3.jpg"), context.getLocalCart().getImages());
    }
}
