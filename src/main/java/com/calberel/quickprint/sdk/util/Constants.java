package com.calberel.quickprint.sdk.util;

/**
 * The credentials and app version that init stores for every later request.
 */
public class Constants {
    public static String sApiKey;
    public static String sAffiliateId;
    public static String sAppVer;
}
