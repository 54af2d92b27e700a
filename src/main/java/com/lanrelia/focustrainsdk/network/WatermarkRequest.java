/*
 * Holds immutable search parameters for the watermark list endpoints. ApiClient turns every field
 * into a query parameter with String.valueOf, so a null search_query or hashtag2 is sent as the
 * text null.
 */
package com.lanrelia.focustrainsdk.network;

public class WatermarkRequest {

    public final double latitude;
    public final double longitude;
    public final double max_distance;
    public final String search_query;
    public final int offset;
    public final int length;
    public final String hashtag2;
    public final boolean is_square;

    public WatermarkRequest(double latitude, double longitude, double max_distance, String search_query, int offset, int length, String hashtag2, boolean is_square) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.max_distance = max_distance;
        this.search_query = search_query;
        this.offset = offset;
        this.length = length;
        this.hashtag2 = hashtag2;
        this.is_square = is_square;
    }
}
