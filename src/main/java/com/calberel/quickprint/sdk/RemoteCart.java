package com.calberel.quickprint.sdk;

import java.util.List;

/**
 * The server's answer to a posted cart: the checkout page to open and the cookies it needs.
 */
public interface RemoteCart {

    /**
     * The checkout page's URL, or null when the server answered with an error code.
     */
    String getCheckoutUrl();

    /**
     * The cookies the cart post brought back, to be set for the checkout URL before it loads.
     */
    List<String> getCookies();

    /**
     * The server's error code, or null when it sent none ("1007": the session expired).
     */
    String getErrorCode();
}
