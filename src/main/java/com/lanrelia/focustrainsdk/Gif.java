package com.lanrelia.focustrainsdk;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A decoded animated GIF: its frames, fully composed, each with the time in milliseconds it stays
 * on screen.
 */
public class Gif {
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();

    void addFrame(Bitmap frame, int delay) {
        frames.add(frame);
        delays.add(delay);
    }

    public int getFrameCount() {
        return frames.size();
    }

    public Bitmap getFrame(int index) {
        return frames.get(index);
    }

    public int getDelay(int index) {
        return delays.get(index);
    }
}
