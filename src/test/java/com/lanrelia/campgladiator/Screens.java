/*
 * Draws an activity's window, or any laid-out view, into a bitmap the size of the view and writes
 * it as a PNG named after the caller's label, returning the file.
 */
package com.lanrelia.campgladiator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves what an activity's window shows as a PNG under target/screens/, so a person can look at it.
 */
public final class Screens {
    private Screens() {
    }

    public static File save(Activity activity, String name) throws IOException {
        return save(activity.getWindow().getDecorView(), name);
    }

    public static File save(View root, String name) throws IOException {
        // The bitmap takes the view's current size, so the view must already be laid out: a width
        // or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // The folder is relative to the working directory; an existing file of the same name is
        // overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
        return file;
    }
}
