package com.calberel.quickprint.sdk;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;

/**
 * {@code WagCheckoutContext} provides operations for uploading images through the SDK.
 * <br><br>
 * These methods allow interacting with the image upload features of the SDK.
 */
public interface WagCheckoutContext {

    /**
     * Max number of images that can be added in a batch.
     */
    public final static int MAX_BATCH_SIZE = 5;

    /**
     * Indicating the environment type as used by method init.
     */
    public enum EnvironmentType {
        /**
         * Passed to every init overload. An environment argument that init rejects is reported as
         * WagCheckoutContextException.ERR_CODE_INVALID_ENVIROLMENT (914).
         */
        DEVELOPMENT, PRODUCTION
    }

    /**
     * Initializes the SDK with the given parameters.
     * Should be called before any other methods are called.
     *
     * @return success
     * @throws WagCheckoutContextException
     */
    boolean init(String affiliateId, String apiKey, CustomerInfo customerInfo,
                 EnvironmentType environmentType, String appVer)
            throws WagCheckoutContextException;

    /**
     * Initializes the SDK with the given parameters.
     * Should be called before any other methods are called.
     *
     * @return success
     * @throws WagCheckoutContextException
     */
    boolean init(String affiliateId, String apiKey, CustomerInfo customerInfo,
                 String publisherId, String productGroupId,
                 EnvironmentType environmentType, String appVer)
            throws WagCheckoutContextException;

    /**
     * Initializes the SDK with the given parameters.
     * Should be called before any other methods are called.
     *
     * @return success
     * @throws WagCheckoutContextException
     */
    boolean init(String affiliateId, String apiKey, String redirectUrl,
                 CustomerInfo customerInfo, String publisherId, String productGroupId,
                 EnvironmentType environmentType, String appVer)
            throws WagCheckoutContextException;

    /**
     * Post Cart to server.
     *
     * @param location
     * @return RemoteCart
     * @throws WagCheckoutContextException
     */
    RemoteCart postCart(Location location) throws WagCheckoutContextException;

    /**
     * Post Cart to server.
     *
     * @param location
     * @param storeId
     * @return RemoteCart
     * @throws WagCheckoutContextException
     */
    RemoteCart postCart(Location location, String storeId) throws WagCheckoutContextException;

    /**
     * Cancels the upload of the images in the cart.
     *
     * @throws WagCheckoutContextException
     */
    void cancelUploads() throws WagCheckoutContextException;

    /**
     * Returns the local cart object.
     * <br><br>
     *
     * @return local cart.
     * @throws WagCheckoutContextException
     */
    LocalCart getLocalCart() throws WagCheckoutContextException;

    /**
     * Releases the SDK.
     *
     * @throws WagCheckoutContextException
     */
    void destroy() throws WagCheckoutContextException;

    /**
     * Uploads list of images.
     *
     * @param imageList the images to upload.
     */
    void uploadImages(ArrayList<File> imageList);

    /**
     * Deletes the given images.
     *
     * @param imageList the images to delete.
     * @throws WagCheckoutContextException
     */
    void deleteImages(ArrayList<File> imageList) throws WagCheckoutContextException;

    /**
     * Adds list of remote image urls.
     *
     * @param imageUrls
     */
    void addRemoteImageUrls(ArrayList<String> imageUrls);

    /**
     * Removes the given images.
     *
     * @param imageList
     */
    void removeImages(ArrayList<String> imageList);

    /**
     * Returns publisher id
     *
     * @return publisher id
     */
    String getPublisherId();

    /**
     * Sets the publisher id
     *
     * @param id
     */
    void setPublisherId(String id);

    /**
     * Sets device info
     *
     * @param json
     */
    void setDeviceInfo(String json);

    /**
     * Getter for productGroupId
     *
     * @return the current productGroupId
     */
    String getProductGroupId();

    /**
     * Setter for productGroupId
     *
     * @param productGroupId
     */
    void setProductGroupId(String productGroupId);

    /**
     * Getter for DisableImageCompression
     *
     * @return the current DisableImageCompression value
     */
    boolean isDisableImageCompression();

    /**
     * Setter for DisableImageCompression
     *
     * @param disableImageCompression
     */
    void setDisableImageCompression(boolean disableImageCompression);

    /**
     * Set UploadProgressListener
     */
    void setUploadProgressListener(UploadProgressListener listener);

    /**
     * Set UploadStatusListener
     */
    void setUploadStatusListener(UploadStatusListener uploadStatusListener);

	/**
	 * Get affiliate notes, if any.
	 * @return affiliate notes.
	 */
	String getAffNotes();

	/**
	 * Set affiliate notes, if any.
	 * @param affNotes
     */
	void setAffNotes(String affNotes);

	/**
	 * Get coupon code, if any.
	 * @return coupon code.
	 */
	String getCouponCode();

	/**
	 * Set coupon code, if any.
	 * @param couponCode
     */
	void setCouponCode(String couponCode);

	/**
	 * Returns the version of Calberel SDK.
	 *
	 * @return returns SDK version
     */
	public String getSDKVersion();
}
