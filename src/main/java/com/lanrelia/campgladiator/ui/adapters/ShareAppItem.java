package com.lanrelia.campgladiator.ui.adapters;

import android.graphics.drawable.Drawable;

// TODO(issue 5): skeleton of the called members only.
public class ShareAppItem {
    public String packageName;

    public static ShareAppItem create(String name, String payload, Drawable icon) {
        throw new UnsupportedOperationException("TODO");
    }
}
