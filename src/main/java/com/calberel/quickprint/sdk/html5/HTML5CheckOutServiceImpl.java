/*
 * Talks to the checkout server in two steps through HttpPoster. findUrl posts a JSON request
 * signed with an HMAC token to the URL given by setAuthUrl, so setAuthUrl must be called first,
 * and buildLocalCart turns the reply into a LocalCartImpl. checkoutCart reads that cart's token,
 * template and landing URL and adds optional customer, location, store and coupon fields. It then
 * posts to the landing URL and wraps the reply in a WagRemoteCart. EncryptionManager computes the
 * HMAC token that findUrl sends.
 */
package com.calberel.quickprint.sdk.html5;

import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;

import com.calberel.quickprint.sdk.CustomerInfo;
import com.calberel.quickprint.sdk.RemoteCart;
import com.calberel.quickprint.sdk.connection.HttpPoster;
import com.calberel.quickprint.sdk.core.WagCheckoutContextImpl;
import com.calberel.quickprint.sdk.util.Constants;

import java.security.SignatureException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTML5CheckOutServiceImpl implements HTML5CheckOutService {

	private static final String KEY_DEVICE_INFO = "devinf";
	private static final String KEY_AFF_ID = "affId";
	private static final String KEY_SDK_VER = "sdkVer";
	private static final String KEY_APP_VER = "appver";
	private static final String KEY_TRANSACTION = "transaction";
	private static final String KEY_API_KEY = "apiKey";
	private static final String KEY_ATKN = "atkn";
	private static final String KEY_SEND = "send";
	private static final String KEY_VIEW = "view";
	private static final String KEY_ACTION = "act";
	private static final String PLUS = "+";
	private static final String VALUE_SEND = "Send";
	private static final String KEY_CARTPOSTER_DEVICE_INFO = "deviceInfo";
	private static String sTransaction = "photocheckout";
	private static String sDeviceInfo = "android";
	public WagCheckoutContextImpl mContext;
	private String mWagAuthUrl;

	private static String sEncryptionKey = "YOUR_HMAC_KEY";

	private HTML5CheckOutServiceImpl() {
	}

	/**
	 * Each call builds a new instance, so an auth URL set on one instance is not seen by another.
	 */
	public static synchronized HTML5CheckOutService getInstance() {
		return new HTML5CheckOutServiceImpl();
	}

	@Override
	public void setAuthUrl(String url) {
		mWagAuthUrl = url;

	}

	/**
	 * Pairs the body and headers of a checkout POST; checkoutCart parses the body as JSON and
	 * copies the headers into the returned WagRemoteCart.
	 */
	public static class CartPosterResponse {
		private final String mResponseBody;
		private final List<String> mHeaders;

		public CartPosterResponse(String responseString, List<String> headers) {
			mResponseBody = responseString;
			mHeaders = headers;
		}

		public String getResponseBody() {
			return mResponseBody;
		}

		public List<String> getHeaders() {
			return mHeaders;
		}
	}

	@Override
	public LocalCartImpl findUrl() throws JSONException, SignatureException,
			HttpPoster.HttpPosterException {

		JSONObject jsonFindUrl = new JSONObject();

		jsonFindUrl.put(KEY_TRANSACTION, sTransaction);
		jsonFindUrl.put(KEY_API_KEY, Constants.sApiKey);
		jsonFindUrl.put(KEY_DEVICE_INFO, sDeviceInfo);
		jsonFindUrl.put(KEY_ACTION, LocalCartImpl.VALUE_ACTION_FIND_URL);
		jsonFindUrl.put(KEY_VIEW, LocalCartImpl.VALUE_VIEW_FIND_URL);
		jsonFindUrl.put(KEY_AFF_ID, Constants.sAffiliateId);
		jsonFindUrl.put(KEY_APP_VER, Constants.sAppVer);
		jsonFindUrl.put(KEY_SDK_VER, "3.1");
		// The signed text is the affiliate id, a plus sign and the action, so affiliate id 123
		// gives 123+mweb5Url.
		String atkn = EncryptionManager.calculateHMAC(Constants.sAffiliateId
				+ PLUS + LocalCartImpl.VALUE_ACTION_FIND_URL, sEncryptionKey);
		// Base64.DEFAULT ends its output with a line break, which trim removes before the token is
		// sent.
		jsonFindUrl.put(KEY_ATKN, atkn.trim());
		jsonFindUrl.put(KEY_SEND, VALUE_SEND);

		String response = HttpPoster.getInstance().getCartPosterUrl(mWagAuthUrl,
				jsonFindUrl.toString());
		// A null reply from the poster yields a null cart rather than an exception, so callers
		// must check for null.
		if (response == null) {
			return null;
		}
		return buildLocalCart(response);
	}

	/**
	 * landingUrl, token, template and uploadLimit are required, and each missing one throws
	 * HTML5CheckoutException with its own code. They are checked in that order, so only the first
	 * missing field is reported.
	 */
	private LocalCartImpl buildLocalCart(final String responseString) throws JSONException,
			HTML5CheckoutException {
		JSONObject jsonResponse = new JSONObject(responseString);
		String token, template, errCode;
		String landingUrl;

		if (jsonResponse.has(LocalCartImpl.KEY_LANDING_URL)) {
			landingUrl = jsonResponse.getString(LocalCartImpl.KEY_LANDING_URL);
		} else {
			throw new HTML5CheckoutException(
					HTML5CheckoutException.ERR_LANDING_URL_MISSING);
		}

		if (jsonResponse.has(LocalCartImpl.KEY_TOKEN)) {
			token = jsonResponse.getString(LocalCartImpl.KEY_TOKEN);
		} else {
			throw new HTML5CheckoutException(
					HTML5CheckoutException.ERR_TOKEN_MISSING);
		}

		if (jsonResponse.has(LocalCartImpl.KEY_TEMPLATE)) {
			template = jsonResponse.getString(LocalCartImpl.KEY_TEMPLATE);
		} else {
			throw new HTML5CheckoutException(
					HTML5CheckoutException.ERR_TEMPLATE_MISSING);
		}

		int uploadLimit;

		// An empty uploadLimit counts as missing. A non-numeric one makes Integer.parseInt throw
		// NumberFormatException, which propagates unchecked; "20" gives a limit of 20.
		if (jsonResponse.has(LocalCartImpl.KEY_UPLOAD_LIMIT)
				&& !jsonResponse.getString(LocalCartImpl.KEY_UPLOAD_LIMIT)
						.equalsIgnoreCase("")) {
			uploadLimit = Integer.parseInt(jsonResponse
					.getString(LocalCartImpl.KEY_UPLOAD_LIMIT));
		} else {
			throw new HTML5CheckoutException(
					HTML5CheckoutException.ERR_UPLOAD_LIMIT_MISSING);
		}
		// The err field is optional and stays null when absent.
		errCode = null;
		if (jsonResponse.has(LocalCartImpl.KEY_ERROR_CODE)) {
			errCode = jsonResponse.getString(LocalCartImpl.KEY_ERROR_CODE);
		}

		// This reply carries no secret key, so mSecretKey is null; the cart's image map starts
		// empty.
		return new LocalCartImpl(landingUrl, token, template, null, uploadLimit,
				errCode);
	}

	/**
	 * Needs a cart from findUrl, because its token, template and landing URL are read directly; a
	 * null cart throws NullPointerException.
	 */
	@Override
	public RemoteCart checkoutCart(LocalCartImpl localCartImpl,
			CustomerInfo customerInfo, String publisherId,
			String prodGroupId, Map<String, String> imageMap,
			Location location, String storeId, String devInfo)
			throws JSONException, SignatureException, HttpPoster.HttpPosterException {

		JSONObject jsonCheckout = new JSONObject();

		jsonCheckout.put(KEY_AFF_ID, Constants.sAffiliateId);
		jsonCheckout.put(LocalCartImpl.KEY_TOKEN, localCartImpl.mToken);
		jsonCheckout.put(LocalCartImpl.KEY_TEMPLATE, localCartImpl.mTemplate);
		// Coordinates are sent as decimal strings, so 41.5 becomes "41.5"; with no location,
		// neither key is set.
		if(location != null) {
			jsonCheckout.put(LocalCartImpl.KEY_LATITUDE, String.valueOf(location.getLatitude()));
			jsonCheckout.put(LocalCartImpl.KEY_LONGITUDE, String.valueOf(location.getLongitude()));
		}
		if (customerInfo != null) {
			// customerInfo.toString() must produce JSON object text, or the JSONObject constructor
			// throws JSONException.
			jsonCheckout.put(LocalCartImpl.KEY_CUSTOMER, new JSONObject(customerInfo.toString()));
		}
		if(!TextUtils.isEmpty(publisherId)) {
			jsonCheckout.put(LocalCartImpl.KEY_PUBLISHER, publisherId);
		}

		if(!TextUtils.isEmpty(prodGroupId)) {
			jsonCheckout.put(LocalCartImpl.KEY_PROD_GROUP_ID, prodGroupId);
		}
		if(!TextUtils.isEmpty(storeId)) {
			jsonCheckout.put(LocalCartImpl.KEY_PREFERRED_STORE, storeId);
		}
		// Coupon code and affiliate notes come from static fields on WagCheckoutContextImpl, so
		// every checkout shares them and they must be set before this call.
		if(!TextUtils.isEmpty(WagCheckoutContextImpl.mCouponCode)) {
			jsonCheckout.put(LocalCartImpl.KEY_COUPON_CODE, WagCheckoutContextImpl.mCouponCode);
		}
		if(!TextUtils.isEmpty(WagCheckoutContextImpl.mAffNotes)) {
			jsonCheckout.put(LocalCartImpl.KEY_AFF_NOTES, WagCheckoutContextImpl.mAffNotes);
		}
		jsonCheckout.put(LocalCartImpl.KEY_DEVICE_INFO, devInfo);
		jsonCheckout.put(KEY_SDK_VER, "3.1");
		jsonCheckout.put(KEY_APP_VER, Constants.sAppVer);

		// Only the map values are sent, in the map's iteration order; the keys, which
		// LocalCartImpl uses for file names, are dropped. A null or empty map sends no images key.
		if (imageMap != null && imageMap.size() > 0) {
			JSONArray array = new JSONArray();
			Set<String> keys = imageMap.keySet();
			for (String key : keys) {
				array.put(imageMap.get(key));
			}
			jsonCheckout.put(LocalCartImpl.KEY_IMAGES, array);
		}

		// The POST goes to the landing URL from findUrl, not to the auth URL.
		CartPosterResponse response = HttpPoster.getInstance().getHtml5CheckoutResponse(
				localCartImpl.mLandingUrl, jsonCheckout.toString());

		if (response == null) {
			return null;
		}

		String responseString = response.getResponseBody();

		if (responseString == null) {
			return null;
		}

		WagRemoteCart wagRemoteCart = new WagRemoteCart();

		// The body is trimmed before parsing, and fields absent from the JSON leave the matching
		// WagRemoteCart fields unset.
		responseString = responseString.trim();
		JSONObject jsonResponse = new JSONObject(responseString);

		// Read the error message if exists
		if (jsonResponse.has("errorCode")) {
			wagRemoteCart.mErrorCode = jsonResponse.getString("errorCode");
		}
		if (jsonResponse.has("errorMessage")) {
			wagRemoteCart.mErrorMessage = jsonResponse.getString("errorMessage");
		}
		if (jsonResponse.has("status")) {
			wagRemoteCart.mStatus = jsonResponse.getString("status");
		}
		if (jsonResponse.has("entity")) {
			wagRemoteCart.mEntity = jsonResponse.getString("entity");
		}
		// Headers are copied even when an error code came back, so callers can inspect both.
		wagRemoteCart.mHeaders = response.getHeaders();
		return wagRemoteCart;
	}

	/**
	 * Computes a Base64 HMAC-SHA1 of data under key. Any failure, including a null key or data, is
	 * rethrown as SignatureException carrying the original message.
	 */
	public static class EncryptionManager {

		private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

		public static String calculateHMAC(String data, String key)
				throws SignatureException {
			String result;
			try {

				// get hmac key
				SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(),
						HMAC_SHA1_ALGORITHM);

				// get an HMAC SHA 1 instance and initialize with the signature
				// key
				Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
				mac.init(signingKey);

				// compute the hmac on input data bytes
				byte[] rawHmac = mac.doFinal(data.getBytes());

				// base 64 encode the raw result
				result = Base64.encodeToString(rawHmac, Base64.DEFAULT);
			} catch (Exception e) {
				throw new SignatureException("Failed to generate HMAC : "
						+ e.getMessage());
			}
			return result;
		}
	}

}
