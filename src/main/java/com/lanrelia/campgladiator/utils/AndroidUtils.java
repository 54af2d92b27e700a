package com.lanrelia.campgladiator.utils;

import android.content.Context;

// TODO(issue 5): skeleton of the called members only.
public class AndroidUtils {

    public static int dipTopx(int dp, Context context) {
        throw new UnsupportedOperationException("TODO");
    }
}
