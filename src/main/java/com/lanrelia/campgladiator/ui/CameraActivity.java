/*
 * Adds a WatermarkFragment as the whole content on first creation, or finds the one the fragment
 * manager restored after recreation, so back presses can be handed to it.
 */
package com.lanrelia.campgladiator.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanrelia.focustrainsdk.WatermarkFragment;

/**
 * Hosts the camera screen; back closes it only when the fragment allows it.
 */
public class CameraActivity extends AppCompatActivity {
    private WatermarkFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            fragment = new WatermarkFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).commitNow();
        } else {
            // A recreated activity already has its fragment back, so it is looked up by container
            // id instead of being added twice.
            fragment = (WatermarkFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
