package com.lanrelia.campgladiator.ui.adapters;

import android.graphics.drawable.Drawable;

/**
 * One row of the share dialog: the name and icon shown, and the payload handed on when it is
 * picked (a package name, or a fixed entry's key).
 */
public class ShareAppItem {
    public String name;
    public String packageName;
    public Drawable icon;

    public static ShareAppItem create(String name, String payload, Drawable icon) {
        ShareAppItem item = new ShareAppItem();
        item.name = name;
        item.packageName = payload;
        item.icon = icon;
        return item;
    }
}
