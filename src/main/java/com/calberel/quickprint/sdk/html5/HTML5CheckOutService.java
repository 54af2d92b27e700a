/*
 * Declares the HTML5 checkout contract. setAuthUrl supplies the address that findUrl posts to, and
 * findUrl returns a LocalCartImpl built from the server's reply. checkoutCart then sends that
 * cart's images and customer data to the cart's landing URL.
 */
package com.calberel.quickprint.sdk.html5;

import android.location.Location;

import com.calberel.quickprint.sdk.CustomerInfo;
import com.calberel.quickprint.sdk.RemoteCart;
import com.calberel.quickprint.sdk.connection.HttpPoster;

import java.security.SignatureException;
import java.util.Map;

import org.json.JSONException;

public interface HTML5CheckOutService {

	void setAuthUrl(String authUrl);

	LocalCartImpl findUrl() throws JSONException, SignatureException,
			HttpPoster.HttpPosterException;

	RemoteCart checkoutCart(LocalCartImpl localCartImpl,
			CustomerInfo customerInfo, String publisher, String prodGroupId,
			Map<String, String> localCartImage, Location location,
			String storeId, String devInfo) throws JSONException,
			SignatureException, HttpPoster.HttpPosterException;

}
