package com.calberel.quickprint.sdk;

import android.text.TextUtils;

/**
 * This extends Throwable, not Exception, so catch (Exception) blocks do not see it. It is still
 * checked, so every method that throws it must declare it.
 */
public class WagCheckoutContextException extends Throwable {
    /**
     * Codes run from 901 to 925, with 999 for unknown. They are not declared in numeric order (916
     * comes before 915), so check for collisions when adding a code.
     */
    public static final int ERR_CODE_UNKNOWN = 999;
    /**
     * ERR_CODE_JSON_EXCEPTION signals that the JSON response sent from the server is not properly
     * formed.
     */
    public static final int ERR_CODE_JSON_EXCEPTION = 901;
    /**
     * ERR_CODE_SIGNATURE_EXCEPTION signals that there is invalid signature during API key encryption.
     */
    public static final int ERR_CODE_SIGNATURE_EXCEPTION = 902;
    /**
     * ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT signals that number of images that the user is
     * trying to upload is more than the maximum allowed.
     */
    public static final int ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT = 903;
    /**
     * ERR_CODE_ALREADY_INITIALIZED signals that method init() is called more than one time.
     */
    public static final int ERR_CODE_ALREADY_INITIALIZED = 904;
    /**
     * ERR_CODE_INVALID_IMAGE signals that file is null or not an image file.
     */
    public static final int ERR_CODE_INVALID_IMAGE = 916;
    /**
     * ERR_CODE_INVALID_SEVER_URL signals that server URL is either null or not valid.
     */
    public static final int ERR_CODE_INVALID_SEVER_URL = 915;
    /**
     * ERR_CODE_INVALID_ENVIROLMENT signals that the environment argument passed while
     * initializing the SDK is invalid.
     */
    public static final int ERR_CODE_INVALID_ENVIROLMENT = 914;
    /**
     * ERR_CODE_INVALID_AFFILIATE_ID signals that affiliate id is invalid.
     */
    public static final int ERR_CODE_INVALID_AFFILIATE_ID = 913;
    /**
     * ERR_CODE_INVALID_API_KEY signals that API key is invalid.
     */
    public static final int ERR_CODE_INVALID_API_KEY = 912;
    /**
     * ERR_CODE_EMPTY_CART signals that the cart is empty that means it does not contain any file.
     */
    public static final int ERR_CODE_EMPTY_CART = 911;
    /**
     * ERR_CODE_HTTP signals that server is unavailable.
     */
    public static final int ERR_CODE_HTTP = 910;
    /**
     * ERR_CODE_UPLOAD_FAILED signals that uploading of image has failed.
     */
    public static final int ERR_CODE_UPLOAD_FAILED = 909;
    /**
     * ERR_CODE_UPLOAD_CANCELED signals that image upload has been cancelled.
     */
    public static final int ERR_CODE_UPLOAD_CANCELED = 908;
    /**
     * ERR_CODE_FILE_ALREADY_ADDED signals that image had been uploaded already.
     */
    public static final int ERR_CODE_FILE_ALREADY_ADDED = 907;
    /**
     * ERR_CODE_INITIALIZATION signals that problem when initializing SDK.
     */
    public static final int ERR_CODE_INITIALIZATION = 906;
    /**
     * ERR_CODE_NOT_INITIALIZED signals that SDK is not initialized.
     */
    public static final int ERR_CODE_NOT_INITIALIZED = 905;
    /**
     * ERR_CODE_EMPTY_FILE signals that file is empty.
     */
    public static final int ERR_CODE_EMPTY_FILE = 917;
    /**
     * ERR_CODE_ILLEGAL_STATE signals that uploading of image(s) is already in progress.
     */
    public static final int ERR_CODE_ILLEGAL_STATE = 918;
    /**
     * ERR_CODE_EXCEED_BATCH_IMAGE_COUNT signals that user has exceeded per batch max limit
     * of uploading images.
     */
    public static final int ERR_CODE_EXCEED_BATCH_IMAGE_COUNT = 919;
    /**
     * ERR_CODE_UNSUPPORTED_IMAGE_FORMAT signals that selected image contains unsupported format.
     */
    public static final int ERR_CODE_UNSUPPORTED_IMAGE_FORMAT = 920;
    /**
     * ERR_CODE_NO_FILES_TO_UPLOAD signals that there is no files to upload.
     */
    public static final int ERR_CODE_NO_FILES_TO_UPLOAD = 921;
    /**
     * These codes have no doc. 922 to 924 have text below; 925 has none and falls to the default
     * empty message.
     */
    public static final int ERR_CODE_START_UPLOAD_SERVICE = 922;
    public static final int ERR_CODE_NULL_ANDROID_CONTEXT = 923;
    public static final int ERR_CODE_NETWORK_UNAVAILABLE = 924;
    public static final int ERR_CODE_INVALID_IMAGE_URL = 925;

    private final int mCode;

    public WagCheckoutContextException(Throwable throwable, int code) {
        // Throwable(cause) sets the detail message to the cause's toString() when the cause is
        // non-null, so getMessage takes the combined branch.
        super(throwable);
        mCode = code;
    }

    /**
     * dummy is never read, so this behaves the same as the single-int constructor.
     */
    public WagCheckoutContextException(int code, int dummy) {
        mCode = code;
    }

    public WagCheckoutContextException(int code) {
        mCode = code;
    }

    public WagCheckoutContextException(String message, int code) {
        super(message);
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }

    @Override
    public String getMessage() {
        // An int-only constructor leaves no detail message, so only the code's text is returned.
        if (TextUtils.isEmpty(super.getMessage())) {
            return getErrorCodeRelatedMessage(mCode);
        }

        // The code text comes first, with no separator before "ERROR : ". For example, code 910
        // with the message "timeout" gives "Server unavailable.ERROR : timeout".
        return getErrorCodeRelatedMessage(mCode) + "ERROR : " + super.getMessage();
    }

    private String getErrorCodeRelatedMessage(int errCode) {
        // Codes without a case, including 999 and 925, map to "". getMessage can then return an
        // empty string.
        String msgStr = "";
        switch (errCode) {
            case ERR_CODE_NOT_INITIALIZED:
                msgStr = "SDK is not Initialized.";
                break;
            case ERR_CODE_INITIALIZATION:
                msgStr = "Problem when initalize the SDK.";
                break;
            case ERR_CODE_ALREADY_INITIALIZED:
                msgStr = "SDK is already initialized.";
                break;
            case ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT:
                msgStr = "Maximum upload limit count is reached.";
                break;
            case ERR_CODE_SIGNATURE_EXCEPTION:
                msgStr = "Error in encrypting API key. Invalid Signature. Please contact Calberel.";
                break;
            case ERR_CODE_JSON_EXCEPTION:
                msgStr = "Invalid JSON format received from server.";
                break;
            case ERR_CODE_FILE_ALREADY_ADDED:
                msgStr = "Image already uploaded to server.";
                break;
            case ERR_CODE_UPLOAD_CANCELED:
                msgStr = "Upload cancelled.";
                break;
            case ERR_CODE_UPLOAD_FAILED:
                msgStr = "Upload failed.";
                break;
            case ERR_CODE_HTTP:
                msgStr = "Server unavailable.";
                break;
            case ERR_CODE_EMPTY_CART:
                msgStr = "No file in the cart.";
                break;
            case ERR_CODE_INVALID_API_KEY:
                msgStr = "Invalid API key.";
                break;
            case ERR_CODE_INVALID_AFFILIATE_ID:
                msgStr = "Invalid affiliate id.";
                break;
            case ERR_CODE_INVALID_ENVIROLMENT:
                msgStr = "Invalid environment argument while initializing SDK.";
                break;
            case ERR_CODE_INVALID_SEVER_URL:
                msgStr = "Invalid Server URL.";
                break;
            case ERR_CODE_INVALID_IMAGE:
                msgStr = "Invalid image file/no image available.";
                break;
            case ERR_CODE_EMPTY_FILE:
                msgStr = "Empty image file.";
                break;
            case ERR_CODE_ILLEGAL_STATE:
                msgStr = "Illegal SDK state. Upload is already in progress.";
                break;
            case ERR_CODE_EXCEED_BATCH_IMAGE_COUNT:
                // The literal 5 must match WagCheckoutContext.MAX_BATCH_SIZE; change both
                // together.
                msgStr = "No of images in a batch exceeded current limit of 5.";
                break;
            case ERR_CODE_UNSUPPORTED_IMAGE_FORMAT:
                msgStr = "Unsupported image format.";
                break;
            case ERR_CODE_NO_FILES_TO_UPLOAD:
                msgStr = "There is no file to upload. All images have been uploaded already.";
                break;
            case ERR_CODE_START_UPLOAD_SERVICE:
                msgStr = "Problem to start background image upload service.";
                break;
            case ERR_CODE_NULL_ANDROID_CONTEXT:
                msgStr = "Android Context is null. It  must be valid android context.";
                break;
            case ERR_CODE_NETWORK_UNAVAILABLE:
                msgStr = "SDK unable to connect to the Internet due to a weak or unavailable " +
                        "signal. Please try again later.";
                break;
            default:
                break;
        }
        return msgStr;
    }


}
