package com.lanrelia.campgladiator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.lanrelia.hbdcam";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "JDRFCam";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String DROPBOX_ACCESS_TOKEN = "YOUR_DROPBOX_ACCESS_TOKEN";
  public static final boolean USE_DROPBOX_SHARING = false;
  public static final String API_KEY = "YOUR_FOCUSTRAIN_API_KEY";
  public static final String HANDLE = "33";
}
