package com.calberel.quickprint.sdk.html5;

import com.calberel.quickprint.sdk.RemoteCart;

import java.util.List;

/**
 * The checkout reply: "entity" is the checkout page's URL, the headers are the cookies HttpPoster
 * collected.
 */
public class WagRemoteCart implements RemoteCart {
    public String mErrorCode;
    public String mErrorMessage;
    public String mStatus;
    public String mEntity;
    public List<String> mHeaders;

    @Override
    public String getCheckoutUrl() {
        return mEntity;
    }

    @Override
    public List<String> getCookies() {
        return mHeaders;
    }

    @Override
    public String getErrorCode() {
        return mErrorCode;
    }
}
