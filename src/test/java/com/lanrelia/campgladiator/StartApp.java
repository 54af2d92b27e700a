package com.lanrelia.campgladiator;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lanrelia.campgladiator.ui.CameraActivity;
import com.lanrelia.campgladiator.ui.MainActivity;
import com.lanrelia.focustrainsdk.DeviceCamera;
import com.lanrelia.focustrainsdk.FocustrainSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import focustrain.FocustrainApiServer;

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

    /** The camera screen, opened from the launcher, with the watermarks of the API stand-in. */
    @Test
    @Config(shadows = DeviceCamera.class)
    public void cameraScreen() throws Exception {
        FocustrainApiServer api = FocustrainApiServer.start(new File("stubs/data/focustrain"));
        try {
            FocustrainSDK.getInstance().setApiHost(api.host());
            DeviceCamera.setUp(RuntimeEnvironment.getApplication());
            // The device stands in Times Square, where the stand-in's watermarks are.
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(40.7580);
            here.setLongitude(-73.9855);
            shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                    .simulateLocation(here);

            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            launcher.findViewById(R.id.btn_open_camera).performClick();
            Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
            View pager = camera.findViewById(com.lanrelia.focustrainsdk.R.id.home_watermarks);
            View sponsor = camera.findViewById(com.lanrelia.focustrainsdk.R.id.sponsor_image);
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
}
