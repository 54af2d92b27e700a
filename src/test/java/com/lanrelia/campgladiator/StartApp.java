package com.lanrelia.campgladiator;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.lanrelia.campgladiator.helper.SequenceEncoder;
import com.lanrelia.campgladiator.ui.MainActivity;
import com.lanrelia.campgladiator.ui.ShareActivity;
import com.lanrelia.focustrainsdk.helper.FileHelper;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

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

    @Test
    public void shareScreen() throws Exception {
        // As on a device, the public folders lie in external storage; FileHelper keeps no old folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        if (FileHelper.getInstance() != null) FileHelper.getInstance().destroy();
        Application app = RuntimeEnvironment.getApplication();
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name));
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), app.getString(R.string.app_name));
        pictures.mkdirs();
        movies.mkdirs();
        int[] colors = {0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFFFDD835, 0xFF8E24AA};
        for (int i = 0; i < colors.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            File photo = new File(pictures, "photo_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photo.setLastModified(1000000L * (i + 1));
        }
        SequenceEncoder encoder = new SequenceEncoder(new File(movies, "clip.mp4"), 64, 64);
        encoder.encodeNativeFrame(Picture.create(64, 64, ColorSpace.RGB), 25);
        encoder.finish();
        // An app that takes photos, for the share dialog.
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("image/jpeg");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.btn_open_share).performClick();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        GridView photos = (GridView) share.findViewById(R.id.share_photo_view);
        for (int i = 0; i < 3; i++) photos.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.save(share, "share");

        share.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(dialog.getWidth(), dialog.getHeight(), Bitmap.Config.ARGB_8888);
        dialog.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/screens", "share_dialog.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
