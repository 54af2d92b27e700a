/*
 * Pairs a list of watermarks with a separate count of found watermarks.
 */
package com.lanrelia.focustrainsdk.network;

import java.util.List;

public class WatermarkResponse {

    public List<Watermark> watermarks;
    public int foundWatermarks;
}
