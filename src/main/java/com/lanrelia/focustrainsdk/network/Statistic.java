/*
 * Holds per-id photo and video counts; ApiClient.sendStat serializes each as an object with id,
 * photo_count and video_count.
 */
package com.lanrelia.focustrainsdk.network;

import java.io.Serializable;

public class Statistic implements Serializable {

    public String id;
    public int photo_count;
    public int video_count;

    public Statistic(String id, int photo, int video) {
        this.id = id;
        this.photo_count = photo;
        this.video_count = video;
    }
}
