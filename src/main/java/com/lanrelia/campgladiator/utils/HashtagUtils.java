package com.lanrelia.campgladiator.utils;

import android.content.Context;

import java.io.File;
import java.util.List;

// TODO(issue 5): skeleton of the called members only.
public class HashtagUtils {

    public static String createHashtagsString(Context context, List<File> files) {
        throw new UnsupportedOperationException("TODO");
    }
}
