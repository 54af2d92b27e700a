package com.lanrelia.campgladiator.utils;

import android.content.Context;

public class AndroidUtils {

    /** Converts density-independent pixels to pixels on this screen, rounded. */
    public static int dipTopx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
