/*
 * Launches the main activity under Robolectric and checks that starting it configures the
 * focus-train SDK singleton with the build's API key and handle, and that its two buttons open the
 * camera screen and the share screen.
 */
package com.lanrelia.campgladiator;

import android.content.Intent;

import com.lanrelia.campgladiator.ui.CameraActivity;
import com.lanrelia.campgladiator.ui.MainActivity;
import com.lanrelia.campgladiator.ui.ShareActivity;
import com.lanrelia.focustrainsdk.FocustrainSDK;
import com.lanrelia.focustrainsdk.WatermarkFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appConfiguresSdkAndLauncherOpensBothScreens() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BuildConfig.API_KEY, FocustrainSDK.getInstance().getToken());
        assertEquals(BuildConfig.HANDLE, FocustrainSDK.getInstance().getHashtag());

        ShadowActivity shadow = shadowOf(launcher);
        launcher.findViewById(R.id.btn_open_camera).performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The camera screen is started for a result with the watermark fragment's photo request
        // code, while the share screen is a plain start.
        assertEquals(WatermarkFragment.RESULT_PHOTOS, camera.requestCode);

        launcher.findViewById(R.id.btn_open_share).performClick();
        Intent share = shadow.getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
    }
}
