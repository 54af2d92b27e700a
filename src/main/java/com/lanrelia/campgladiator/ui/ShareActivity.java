/*
 * Adds a ShareFragment as the whole content only on first creation; after recreation the fragment
 * manager restores it, so no second copy is added.
 */
package com.lanrelia.campgladiator.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanrelia.campgladiator.ui.fragments.ShareFragment;

/**
 * Hosts the share screen; its back button finishes this activity.
 */
public class ShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ShareFragment()).commitNow();
        }
    }
}
