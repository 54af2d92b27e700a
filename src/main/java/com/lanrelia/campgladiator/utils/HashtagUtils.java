package com.lanrelia.campgladiator.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lanrelia.campgladiator.WatermarkHashtagsPreferences;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HashtagUtils {

    /**
     * The share text: the hashtags stored for the files (by absolute path), each once, in the
     * order first met, separated by spaces.
     */
    public static String createHashtagsString(Context context, List<File> files) {
        WatermarkHashtagsPreferences preferences = WatermarkHashtagsPreferences.get(context);
        Set<String> hashtags = new LinkedHashSet<String>();
        for (File file : files) {
            for (String hashtag : preferences.getHashtags(file.getAbsolutePath()).split("\\s+")) {
                if (!hashtag.isEmpty()) {
                    hashtags.add(hashtag);
                }
            }
        }
        return TextUtils.join(" ", hashtags);
    }
}
