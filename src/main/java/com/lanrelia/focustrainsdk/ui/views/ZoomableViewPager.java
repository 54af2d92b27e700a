/*
 * A ViewPager that reports single taps and two-finger pinch spacing to a GestureListener, and
 * whose paging can be turned off. Touches with two or more pointers never reach the pager; they
 * only track the spacing between the first two fingers and report each change as an old and new
 * pair. Single-pointer touches go to a tap detector and then to normal paging, or are taken and
 * dropped when paging is off.
 */
package com.lanrelia.focustrainsdk.ui.views;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ZoomableViewPager extends ViewPager {

    private boolean isScrollable = true;
    private GestureDetectorCompat gestureDetector;
    private GestureListener gestureListener;

    /**
     * Last spacing of pointers 0 and 1, set when a second finger lands and after each move, so
     * each onZoom gets the previous and current spacing.
     */
    private float mDist;

    public ZoomableViewPager(Context context) {
        super(context);
        init();
    }

    public ZoomableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setZoomListener(GestureListener listener) {
        this.gestureListener = listener;
    }

    private void init() {
        // Only a confirmed single tap is reported, which fires once no second tap follows.
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onSingleTap();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction keeps the pointer index bits, so ACTION_POINTER_DOWN matches only index 0 and
        // ACTION_POINTER_2_DOWN only index 1; a finger landing at another index leaves mDist
        // unchanged.
        final int action = ev.getAction();

        if (ev.getPointerCount() > 1) {
            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN: {
                    mDist = getFingerSpacing(ev);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    float newDist = getFingerSpacing(ev);
                    if (gestureListener != null) {
                        gestureListener.onZoom(mDist, newDist);
                    }
                    // Stored so the next move reports only the change since this one: spacings of
                    // 300 then 330 px give onZoom(300, 330).
                    mDist = newDist;
                    break;
                }
            }
            // Multi-touch is always consumed here, so the pager never pages during a pinch.
            return true;
        }

        if (isScrollable) {
            try {
                // The detector sees the event first, and the pager handles it only if the detector
                // does not consume it. If either throws, the event goes to the pager's own
                // handling once more without the detector.
                return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
            } catch (Exception e) {
                return super.onTouchEvent(ev);
            }
        } else {
            // Single-finger touches are ignored when not scrollable, but taken, so that the rest
            // of the gesture comes here and pinches above still reach the listener.
            return true;
        }
    }

    /**
     * Affects only single-finger touches; pinches are still reported when false.
     */
    public void setScrollable(boolean isScrollable) {
        this.isScrollable = isScrollable;
    }

    /**
     * Distance between pointers 0 and 1, so it needs at least two pointers, which the caller
     * checks before calling.
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public interface GestureListener {

        void onSingleTap();

        void onZoom(float oldDistance, float newDistance);
    }
}
