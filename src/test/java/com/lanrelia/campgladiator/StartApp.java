/*
 * Robolectric tests that each build the launcher, walk to one screen and hand its window or dialog
 * to Screens.save, producing one PNG per test. The camera and print tests first start a local
 * server and point the SDK at it, then stop that server in a finally block even when a step
 * throws. No activity is really launched: the test reads the intent the launcher recorded and
 * builds the next activity from it. The main looper is paused, so posted work runs only when a
 * test idles it. Only printCheckout asserts anything; the others pass as long as no step throws.
 */
package com.lanrelia.campgladiator;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.calberel.quickprint.sdk.PrintSdkTest;
import com.calberel.quickprint.sdk.core.WagCheckoutContextImpl;
import com.lanrelia.campgladiator.ui.CameraActivity;
import com.lanrelia.campgladiator.ui.MainActivity;
import com.lanrelia.campgladiator.ui.ShareActivity;
import com.lanrelia.campgladiator.ui.ShareScreenTest;
import com.lanrelia.focustrainsdk.DeviceCamera;
import com.lanrelia.focustrainsdk.FocustrainSDK;
import com.lanrelia.focustrainsdk.helper.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import calberel.CalberelServer;
import focustrain.FocustrainApiServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): starts App and the launcher under
 * Robolectric, opens each screen and saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void launcher() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its window has
        // views to draw.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.save(launcher, "launcher");
    }

    /** The camera screen, opened from the launcher, with the watermarks of the API stand-in. */
    @Test
    @Config(shadows = DeviceCamera.class)
    public void cameraScreen() throws Exception {
        // The server is started before the SDK is pointed at its host, so the camera screen's
        // requests reach it.
        FocustrainApiServer api = FocustrainApiServer.start(new File("stubs/data/focustrain"));
        try {
            FocustrainSDK.getInstance().setApiHost(api.host());
            // DeviceCamera is also installed as a shadow through the test's @Config, and is given
            // the application before any camera screen exists.
            DeviceCamera.setUp(RuntimeEnvironment.getApplication());
            // The device stands in Times Square, where the stand-in's watermarks are.
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(40.7580);
            here.setLongitude(-73.9855);
            // simulateLocation hands the fix to the LocationManager, so the camera screen can read
            // a position without a real GPS.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                    .simulateLocation(here);

            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            launcher.findViewById(R.id.btn_open_camera).performClick();
            // The click only records an intent for result; the test builds CameraActivity from
            // that intent itself.
            Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
            View pager = camera.findViewById(com.lanrelia.focustrainsdk.R.id.home_watermarks);
            View sponsor = camera.findViewById(com.lanrelia.focustrainsdk.R.id.sponsor_image);
            // Polls for at most 3000 rounds of 10 ms, until the page tagged "p1" shows a drawable
            // and the sponsor image is visible. The real sleep lets work on other threads finish,
            // and idleFor moves the main looper's clock so that callbacks posted back to it run.
            // If that never happens, the loop ends and the screen is saved as it is, without
            // failing the test.
            for (int i = 0; i < 3000; i++) {
                ImageView first = pager.findViewWithTag("p1");
                if (first != null && first.getDrawable() != null && sponsor.getVisibility() == View.VISIBLE) break;
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            Screens.save(camera, "camera");
        } finally {
            api.stop();
        }
    }

    /**
     * Orders prints of two photos at the stand-in Calberel server and saves the checkout dialog.
     */
    @Test
    public void printCheckout() throws Exception {
        CalberelServer server = new CalberelServer("YOUR_HMAC_KEY").start();
        try {
            // The static staging URL is set before the SDK is reset and the activity is built, so
            // the checkout flow asks the local server's auth path.
            WagCheckoutContextImpl.sStagingUrl = server.url(CalberelServer.AUTH_PATH);
            PrintSdkTest.freshSdk(RuntimeEnvironment.getApplication());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Two small JPEGs in different colors are written into the app's files folder and
            // shared together.
            CalberelSharingTest.share(activity, CalberelSharingTest.photo(activity.getFilesDir(), "print1.jpg", 0xffcc2200),
                    CalberelSharingTest.photo(activity.getFilesDir(), "print2.jpg", 0xff0044cc));
            Dialog checkout = ShadowDialog.getLatestDialog();
            // The URL is read from the WebView's shadow; a null URL means no checkout page was
            // requested and fails the test.
            String url = shadowOf((WebView) checkout.findViewById(R.id.webview)).getLastLoadedUrl();
            assertNotNull(url);
            System.out.println("Checkout page: " + url);
            // Robolectric's WebView draws no page: the dialog's window is saved at the screen's size.
            checkout.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Idling runs the layout pass that the new window size asks for.
            shadowOf(Looper.getMainLooper()).idle();
            // If the dialog's window still has no width, it cannot be drawn, because Screens.save
            // needs a non-zero size, so the activity behind it is saved under the same name
            // instead.
            if (checkout.getWindow().getDecorView().getWidth() == 0) {
                Screens.save(activity, "checkout");
            } else {
                Screens.save(checkout.getWindow().getDecorView(), "checkout");
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void shareScreen() throws Exception {
        // As on a device, the public folders lie in external storage; FileHelper keeps no old folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        if (FileHelper.getInstance() != null) FileHelper.getInstance().destroy();
        Application app = RuntimeEnvironment.getApplication();
        // The share screen reads the folders named after app_name under Pictures and Movies, so
        // files are written there.
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name));
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), app.getString(R.string.app_name));
        pictures.mkdirs();
        movies.mkdirs();
        int[] colors = {0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFFFDD835, 0xFF8E24AA};
        for (int i = 0; i < colors.length; i++) {
            // The modification times grow from 1,000,000 ms for photo_0 to 5,000,000 ms for
            // photo_4, so every photo has its own distinct time.
            DeviceCamera.jpeg(new File(pictures, "photo_" + i + ".jpg"), 480, 480, colors[i]).setLastModified(1000000L * (i + 1));
        }
        // The clip is stamped with the current time, so it is newer than every photo.
        ShareScreenTest.video(movies, "clip.mp4", System.currentTimeMillis());
        // An app that takes photos, for the share dialog.
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("image/jpeg");
        // Unlike ShareScreenTest.addApp, this filter adds no CATEGORY_DEFAULT and only the
        // SEND_MULTIPLE action.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.btn_open_share).performClick();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        GridView photos = (GridView) share.findViewById(R.id.share_photo_view);
        // Clicks the first three grid positions, passing no view and using the position as the
        // item id, before the grid is drawn.
        for (int i = 0; i < 3; i++) photos.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.save(share, "share");

        // The share button opens the app-select dialog, and its window is then saved as
        // share_dialog.
        share.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "share_dialog");
    }
}
