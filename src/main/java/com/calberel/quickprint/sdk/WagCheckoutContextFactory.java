package com.calberel.quickprint.sdk;

import android.app.Application;

import com.calberel.quickprint.sdk.core.WagCheckoutContextImpl;

/**
 * Gives the app the SDK's checkout context.
 */
public class WagCheckoutContextFactory {

    /**
     * The process-wide context; a null application is error 923.
     */
    public static WagCheckoutContext createContext(Application application)
            throws WagCheckoutContextException {
        if (application == null) {
            throw new WagCheckoutContextException(
                    WagCheckoutContextException.ERR_CODE_NULL_ANDROID_CONTEXT);
        }
        return WagCheckoutContextImpl.getApiContext(application);
    }
}
