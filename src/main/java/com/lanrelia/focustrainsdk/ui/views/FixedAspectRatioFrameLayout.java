/*
 * A FrameLayout that sizes itself to the largest width-to-height ratio box that fits inside the
 * space offered, with 4:3 as the default when the XML attributes are not set. The ratio is read
 * once at construction and applied on every measure, which passes exact specs on to the children.
 */
package com.lanrelia.focustrainsdk.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lanrelia.focustrainsdk.R;

public class FixedAspectRatioFrameLayout extends FrameLayout {

    private int mAspectRatioWidth;
    private int mAspectRatioHeight;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
        init(context, null);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * A null attrs from the one-argument constructor just yields the defaults. Both ratio parts
     * must be non-zero, since onMeasure divides by each.
     */
    private void init(Context context,  AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.FixedAspectRatioFrameLayout);

        mAspectRatioWidth = a.getInt(
                R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 4);
        mAspectRatioHeight = a.getInt(
                R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 3);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // Both candidates come from the offered sizes, whatever the spec mode: 1000x1000 at 4:3
        // gives calculatedHeight 750 and calculatedWidth 1333.
        int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;
        int calculatedWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;

        int finalWidth, finalHeight;

        // 1333 > 1000, so width limits and the result is 1000x750; with 1000x600 offered,
        // calculatedWidth is 800, which fits, giving 800x600.
        if (calculatedWidth > originalWidth) {  //It does not fit in width
            finalWidth      = originalWidth;
            finalHeight     = calculatedHeight;
        } else {
            finalWidth      = calculatedWidth;
            finalHeight     = originalHeight;
        }

        super.onMeasure(View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY));
    }
}
