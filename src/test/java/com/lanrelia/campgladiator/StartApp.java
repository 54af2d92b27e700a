package com.lanrelia.campgladiator;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calberel.quickprint.sdk.PrintSdkTest;
import com.calberel.quickprint.sdk.core.WagCheckoutContextImpl;
import com.lanrelia.campgladiator.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import calberel.CalberelServer;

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
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.save(launcher, "launcher");
    }

    /**
     * Orders prints of two photos at the stand-in Calberel server and saves the checkout dialog.
     */
    @Test
    public void printCheckout() throws Exception {
        CalberelServer server = new CalberelServer("YOUR_HMAC_KEY").start();
        try {
            WagCheckoutContextImpl.sStagingUrl = server.url(CalberelServer.AUTH_PATH);
            PrintSdkTest.freshSdk(RuntimeEnvironment.getApplication());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            CalberelSharingTest.share(activity, CalberelSharingTest.photo(activity, "print1.jpg", 0xffcc2200),
                    CalberelSharingTest.photo(activity, "print2.jpg", 0xff0044cc));
            Dialog checkout = ShadowDialog.getLatestDialog();
            String url = shadowOf((WebView) checkout.findViewById(R.id.webview)).getLastLoadedUrl();
            assertNotNull(url);
            System.out.println("Checkout page: " + url);
            // Robolectric's WebView draws no page: the dialog's window is saved at the screen's size.
            checkout.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            shadowOf(Looper.getMainLooper()).idle();
            View window = checkout.getWindow().getDecorView();
            if (window.getWidth() == 0) {
                Screens.save(activity, "checkout");
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File file = new File("target/screens", "checkout.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
