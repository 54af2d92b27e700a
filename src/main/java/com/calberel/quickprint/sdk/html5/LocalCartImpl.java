/*
 * Holds one checkout session: the landing URL, token, template and upload limit taken from the
 * findUrl reply. It also holds a map from image file name to upload URL, which the caller fills
 * and checkoutCart sends. The map is created in the constructor and is never replaced afterwards.
 * A retry counter lets callers cap how often authentication is repeated for this cart.
 */
package com.calberel.quickprint.sdk.html5;

import com.calberel.quickprint.sdk.LocalCart;
import com.calberel.quickprint.sdk.WagCheckoutContextException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LocalCartImpl implements LocalCart {
	private String mHtml5CheckoutUrl;
	private Map<String, String> mImgFileUploadUrlMap = null;

	public String getmHtml5CheckoutUrl() {
		return mHtml5CheckoutUrl;
	}

	public void setmHtml5CheckoutUrl(String html5CheckoutUrl) {
		mHtml5CheckoutUrl = html5CheckoutUrl;
	}

	public static final int MAX_AUTHENTICATE_RETRY_COUNT = 1;
	public static final String VALUE_ACTION_FIND_URL = "mweb5Url";
	public static final String VALUE_TRANSACTION = "photoCheckOut";
	public static final String VALUE_VIEW_FIND_URL = "mweb5UrlJSON";

	public static final String KEY_UPLOAD_LIMIT = "uploadLimit";
	public static final String KEY_TEMPLATE = "template";
	public static final String KEY_LANDING_URL = "landingUrl";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_SECRETKEY = "key";
	public static final String KEY_ERROR_CODE = "err";

	public static final String KEY_HTML5_CHECKOUT_URL = "";
	public static final String KEY_CUSTOMER = "customer";
	public static final String KEY_LATITUDE = "lat";
	public static final String KEY_LONGITUDE = "lng";
	public static final String KEY_PUBLISHER = "publisherId";
	public static final String KEY_PROD_GROUP_ID = "prodGroupId";

	public static final String KEY_PREFERRED_STORE = "preferredStore";
	public static final String KEY_COUPON_CODE = "couponCode";
	public static final String KEY_AFF_NOTES = "affNotes";
	public static final String KEY_DEVICE_INFO = "deviceInfo";
	public static final String KEY_IMAGES = "images";

	private int mAuthenticateRetryCount;

	/**
	 * Counts every call, including the asking one. With a limit of 1, the first call returns true
	 * (count 1) and every later call returns false; only a new cart starts from zero.
	 */
	public boolean canRetryAuthenticate() {
		mAuthenticateRetryCount++;
		return mAuthenticateRetryCount <= MAX_AUTHENTICATE_RETRY_COUNT;
	}

	public String mLandingUrl;
	public String mToken;
	public String mTemplate;
	public String mSecretKey;
	/**
	 * Maximum number of images, parsed from uploadLimit and returned by getMaxCartSize.
	 */
	public int mUploadLimit;
	public String mErrorCode;

	public LocalCartImpl(String landingUrl, String token, String template,
			String key, int uploadLimit, String code) {
		mLandingUrl = landingUrl;
		mToken = token;
		mTemplate = template;
		mSecretKey = key;
		mUploadLimit = uploadLimit;
		mErrorCode = code;
		mImgFileUploadUrlMap = new HashMap<String, String>();

		mAuthenticateRetryCount = 0;
	}

	public void addToLocalCart(String fileName, String fileUploadUrl) {
		// Adding a file name already present replaces its upload URL, so the cart holds one entry
		// per name.
		mImgFileUploadUrlMap.put(fileName, fileUploadUrl);
	}

	public boolean isAddedToCart(String fileName) {
		return mImgFileUploadUrlMap.containsKey(fileName);
	}

	/**
	 * Returns the live map, so changes made by the caller change the cart. After clearLocalCart it
	 * is empty.
	 */
	public Map<String, String> getLocalCartImageMap() {
		return mImgFileUploadUrlMap;
	}

	/**
	 * The map is emptied and kept, so images can be added and checked again after clearing.
	 */
	public void clearLocalCart() {
		if(mImgFileUploadUrlMap != null) {
			mImgFileUploadUrlMap.clear();
		}
	}

	/**
	 * Removing a name that is not in the cart does nothing.
	 */
	public void deleteFile(String fileName) {
		if(mImgFileUploadUrlMap == null)
			return;
		if(mImgFileUploadUrlMap.containsKey(fileName)) {
			mImgFileUploadUrlMap.remove(fileName);
		}
	}

	/**
	 * Returns a new list of the file names, so changing it leaves the cart unchanged; the order
	 * follows HashMap iteration, not the order of adding.
	 */
	@Override
	public ArrayList<String> getImages() {
		if(mImgFileUploadUrlMap == null) {
			return null;
		}

		Set<String> set = mImgFileUploadUrlMap.keySet();
		if(set == null) {
			return null;
		}
		Iterator<String> iter = set.iterator();
		ArrayList<String> imgList = new ArrayList<String>();
		while (iter.hasNext()) {
			imgList.add(iter.next());
		}
		return imgList;
	}

	@Override
	public void removeImages(ArrayList<File> arrFiles) throws WagCheckoutContextException {
		if(mImgFileUploadUrlMap != null) {
			for (File file : arrFiles) {
			 // Matches on the absolute path, so only entries added under that exact path are
			 // removed.
			 if (mImgFileUploadUrlMap.containsKey(file.getAbsolutePath())) {
				 mImgFileUploadUrlMap.remove(file.getAbsolutePath());
			 }
		   }
		}
	}

	@Override
	public int getMaxCartSize() throws WagCheckoutContextException {
		// Returns the upload limit taken from the findUrl reply.
		return mUploadLimit;
	}
}
