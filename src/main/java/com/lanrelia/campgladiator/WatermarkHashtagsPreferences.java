/*
 * Stores hashtag strings keyed by an id in a private SharedPreferences file named after the class.
 * get builds a new wrapper on every call, saves commit synchronously, and reading an id that was
 * never saved returns an empty string.
 */
package com.lanrelia.campgladiator;

import android.content.Context;
import android.content.SharedPreferences;

public class WatermarkHashtagsPreferences {
    private SharedPreferences preferences;

    private WatermarkHashtagsPreferences(Context context) {
        preferences = context.getSharedPreferences(WatermarkHashtagsPreferences.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static WatermarkHashtagsPreferences get(Context context) {
        return new WatermarkHashtagsPreferences(context);
    }

    public void saveHashtags(String id, String hashtags) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(id, hashtags);
        editor.commit();
    }

    public String getHashtags(String id) {
        return preferences.getString(id, "");
    }
}
