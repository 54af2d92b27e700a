/*
 * Opens the camera screen for a result. When that screen returns OK with a list of saved photo
 * paths, each path is stored with a hashtag, a '#' plus the SDK's current hashtag, in the
 * preferences that HashtagUtils reads for the share text. The share button just opens
 * ShareActivity.
 */
package com.lanrelia.campgladiator.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanrelia.campgladiator.R;
import com.lanrelia.campgladiator.WatermarkHashtagsPreferences;
import com.lanrelia.focustrainsdk.FocustrainSDK;
import com.lanrelia.focustrainsdk.WatermarkFragment;

import java.util.ArrayList;

/**
 * The launcher: opens the camera screen, and the share screen for the photos and videos it saved.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_open_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WatermarkFragment.RESULT_PHOTOS serves as the request code, and onActivityResult
                // checks it to recognise this reply.
                startActivityForResult(new Intent(MainActivity.this, CameraActivity.class),
                        WatermarkFragment.RESULT_PHOTOS);
            }
        });
        findViewById(R.id.btn_open_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ShareActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a canceled camera screen or a reply without an intent end here, and
        // nothing is stored.
        if (requestCode != WatermarkFragment.RESULT_PHOTOS || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Each saved photo is shared later with the hashtag it was taken under.
        ArrayList<String> photos = data.getStringArrayListExtra(WatermarkFragment.SAVED_PHOTO_LIST);
        if (photos == null) return;
        WatermarkHashtagsPreferences preferences = WatermarkHashtagsPreferences.get(this);
        for (String path : photos) {
            // The SDK hashtag is read when the result arrives, so every photo of one batch is
            // stored with the same tag.
            preferences.saveHashtags(path, "#" + FocustrainSDK.getInstance().getHashtag());
        }
    }
}
