package com.lanrelia.focustrainsdk;

/**
 * Process-wide settings that the host app sets once and the camera screen reads when its view is
 * created. Paths and names left null make FileHelper use its default folders and names.
 */
public class FocustrainSDK {
    private static FocustrainSDK instance;

    private int orientation = 1;
    private String hashtag;
    private String token;
    private String imagePath;
    private String imageName;
    private String videoPath;
    private double radius = 10;
    private boolean loadPublicWatermarks = true;
    private String apiHost = "203.0.113.10";

    public static synchronized FocustrainSDK getInstance() {
        if (instance == null) instance = new FocustrainSDK();
        return instance;
    }

    /**
     * 1 = portrait, 2 = landscape.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImageName() {
        return imageName;
    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Search radius in miles.
     */
    public double getRadius() {
        return radius;
    }

    public boolean loadPublicWatermarks() {
        return loadPublicWatermarks;
    }

    /**
     * Host, with an optional port, of the Focustrain API and its images.
     */
    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public String getApiHost() {
        return apiHost;
    }
}
