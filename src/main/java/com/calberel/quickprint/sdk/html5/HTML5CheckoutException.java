/*
 * Carries a numeric code for a failed checkout step, with an optional message. getMessage returns
 * the message when one was given and otherwise the code as text, so code 403 with no message gives
 * "403". The ERR_ codes mark which required findUrl reply field was missing.
 */
package com.calberel.quickprint.sdk.html5;

import com.calberel.quickprint.sdk.connection.HttpPoster;

/**
 * Signals invalid usage of HTML5 checkout context's api`s.
 */
public class HTML5CheckoutException extends HttpPoster.HttpPosterException {

	private int mErrorCode;
	private String mErrorMessage;

	public HTML5CheckoutException(int errorCode) {
		super(errorCode);
		mErrorCode = errorCode;
	}

	public HTML5CheckoutException(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public static final int ERR_TOKEN_MISSING = 400;
	public static final int ERR_TEMPLATE_MISSING = 401;
	public static final int ERR_LANDING_URL_MISSING = 403;
	public static final int ERR_UPLOAD_LIMIT_MISSING = 404;

	@Override
	public String getMessage() {

		if (mErrorMessage == null) {
			return "" + mErrorCode;
		} else {
			return mErrorMessage;
		}
	}

	@Override
	public int getErrorCode() {
		return mErrorCode;
	}
}
