package com.calberel.quickprint.sdk.connection;

import android.os.Build;
import android.os.StrictMode;

import com.calberel.quickprint.sdk.html5.HTML5CheckOutServiceImpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * A process-wide singleton around one DefaultHttpClient. That client keeps a single cookie store,
 * so cookies from one post are sent with, and reported by, later posts until destroy().
 */
public class HttpPoster {
    private static final String CONTENT_TYPE = "application/json";
    private static final int HTTP_TIME_OUT_INTERVAL = 30 * 1000; // Time out interval.
    private static HttpPoster sHttpPoster;
    private DefaultHttpClient mHttpClient;


    private HttpPoster() {
        mHttpClient = new DefaultHttpClient();
    }

    /**
     * Synchronized so concurrent first calls build only one instance. After destroy(), the next
     * call creates a fresh client.
     */
    public static synchronized HttpPoster getInstance() {
        if (sHttpPoster == null) {
            sHttpPoster = new HttpPoster();
        }
        return sHttpPoster;
    }

    public synchronized void destroy() {
        // Relaxes the calling thread's StrictMode policy, only above API 9, so that closing the
        // connections here is not flagged on the main thread. The relaxed policy stays in force
        // for that thread afterwards.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll()
                    .build());
        }

        // The singleton is cleared before shutdown, so getInstance() then builds a new client
        // rather than returning this closed one.
        sHttpPoster = null;

        if (mHttpClient != null) {
            mHttpClient.getConnectionManager().shutdown();
        }
    }

    public String getCartPosterUrl(String url, String body)
            throws HttpPosterException {
        return doPost(url, body);
    }

    public HTML5CheckOutServiceImpl.CartPosterResponse getHtml5CheckoutResponse(String url, String body) throws
	        HttpPosterException {
	    return doPostToCartPoster(url, body);
    }
    /**
     * Send HTTP POST request
     *
     * @param url  : Destination url to which we need to send our request
     * @param body : body of request to send
     * @return the response body
     * @throws HttpPosterException : Raise exception if any network issue occurs
     */
    private String doPost(String url, String body) throws HttpPosterException {
        try {
            HttpPost httpPost = new HttpPost(url);
            // The timeouts are written into the client's shared params, so they apply to every
            // request on this client: 30 * 1000 ms = 30 s for both connect and socket read.
            HttpParams httpParams = mHttpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIME_OUT_INTERVAL);
            HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIME_OUT_INTERVAL);
            httpPost.setParams(httpParams);

            // The JSON body is encoded as UTF-8. A null body throws NullPointerException, which is
            // reported as ERROR_UNKNOWN.
            httpPost.setEntity(new StringEntity(body.toString(), "UTF-8"));
            httpPost.setHeader("Content-Type", CONTENT_TYPE);

            HttpResponse response = mHttpClient.execute(httpPost); // This is blocking call
            int statusCode = response.getStatusLine().getStatusCode(); // Get status code
            // Anything but 200 is an error, even other 2xx codes. The status number becomes the
            // exception message, e.g. "404". The body is read first, which frees the client's only
            // connection for the next request.
            if (isHttpError(statusCode)) {
                EntityUtils.consume(response.getEntity());
                throw new HttpPosterException(HttpPosterException.ERROR_HTTP_RESPONSE_STATUS, "" + statusCode);
            }

            // A reply without a charset in its content type is read as UTF-8.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new HttpPosterException(e, HttpPosterException.ERROR_ENCODING);
        } catch (ClientProtocolException e) {
            throw new HttpPosterException(e, HttpPosterException.ERROR_HTTP_PROTOCOL);
        } catch (IOException e) {
            throw new HttpPosterException(e, HttpPosterException.ERROR_IO_EXCEPTION);
        } catch (Exception e) {
            throw new HttpPosterException(e, HttpPosterException.ERROR_UNKNOWN);
        }
    }

	/**
	 * Sends an HTTP POST request and collects the cookies from the client's cookie store
	 * and from the Set-Cookie headers of the response.
	 * @param url  destination url
	 * @param body body of request to send
	 * @return the response body together with the cookies as String objects.
     */
	private HTML5CheckOutServiceImpl.CartPosterResponse doPostToCartPoster(String url, String body) throws
			HttpPosterException {
		// Unlike doPost, the request is built outside the try, so a malformed URL throws an
		// unchecked IllegalArgumentException rather than HttpPosterException.
		HttpPost httpPost = new HttpPost(url);
		HttpParams httpParams = mHttpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIME_OUT_INTERVAL);
		HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIME_OUT_INTERVAL);
		httpPost.setParams(httpParams);
		try {
			httpPost.setEntity(new StringEntity(body.toString(), "UTF-8"));
			httpPost.setHeader("Content-Type", CONTENT_TYPE);
			HttpResponse response = mHttpClient.execute(httpPost); // This is blocking call

			int statusCode = response.getStatusLine().getStatusCode(); // Get status code
			if (isHttpError(statusCode)) {
				EntityUtils.consume(response.getEntity());
				throw new HttpPosterException(HttpPosterException.ERROR_HTTP_RESPONSE_STATUS, "" +
						statusCode);
			}
			// Store cookies are listed first as name=value, then the raw Set-Cookie header values
			// with their attributes. The same cookie can therefore appear twice, in two forms.
			List<Cookie> storeCookies = mHttpClient.getCookieStore().getCookies();
			List<String> cookies = new ArrayList<String>();
			for (int i = 0; i < storeCookies.size(); i++) {
				cookies.add(storeCookies.get(i).getName() + "=" + storeCookies.get(i).getValue());
			}
			List<Header> setCookieHeaders = fetchSessionCookiesHeaders(response);
			for (int i = 0; i < setCookieHeaders.size(); i++) {
				cookies.add(setCookieHeaders.get(i).getValue());
			}
			// The body is read last, after the headers, as UTF-8 unless the reply names a charset.
			// An error while reading it maps to ERROR_IO_EXCEPTION.
			return new HTML5CheckOutServiceImpl.CartPosterResponse(
					EntityUtils.toString(response.getEntity(), "UTF-8"), cookies);
		} catch (UnsupportedEncodingException e) {
			throw new HttpPosterException(e, HttpPosterException.ERROR_ENCODING);
		} catch (ClientProtocolException e) {
			throw new HttpPosterException(e, HttpPosterException.ERROR_HTTP_PROTOCOL);
		} catch (IOException e) {
			throw new HttpPosterException(e, HttpPosterException.ERROR_IO_EXCEPTION);
		} catch (Exception e) {
			throw new HttpPosterException(e, HttpPosterException.ERROR_UNKNOWN);
		}
	}

	/**
	 * Method to extract the Set-Cookie headers of the given HTTP response.
	 *
	 * @param response
	 * @return a list of Set-Cookie headers.
	 */
	private static List<Header> fetchSessionCookiesHeaders(HttpResponse response) {
		List<Header> cookies = null;
		Header[] arrHeaders = response.getHeaders("Set-Cookie");
		if (arrHeaders != null) {
			cookies = Arrays.asList(arrHeaders);
		}
		return cookies;
	}

	/**
	 * Method to check the HTTP status code, return false if the code is 200, true
	 * otherwise.
	 *
	 * @param statusCode HTTP response status code.
	 * @return true if error, false if success.
	 */
	private boolean isHttpError(int statusCode) {
		// Only HTTP 200 counts as success.
		return statusCode != HttpURLConnection.HTTP_OK;
    }

    /**
     * This also extends Throwable rather than Exception, so catch (Exception) does not catch it.
     * Codes run from 1000 to 1003, plus 1099 for unknown.
     */
    public static class HttpPosterException extends Throwable {
        public static final int ERROR_ENCODING = 1000;
        public static final int ERROR_HTTP_PROTOCOL = 1001;
        public static final int ERROR_IO_EXCEPTION = 1002;
        public static final int ERROR_HTTP_RESPONSE_STATUS = 1003;
        public static final int ERROR_UNKNOWN = 1099;
        private int mErrorCode;

        public HttpPosterException(Throwable throwable, int errorCode) {
            super(throwable);
            mErrorCode = errorCode;
        }

        public HttpPosterException(int errorCode, String msg) {
            super(msg);
            mErrorCode = errorCode;
        }

        public HttpPosterException(int errorCode) {
            super("" + errorCode);
            mErrorCode = errorCode;
        }

        @Override
        public String getMessage() {
            String message;
            // The message is null only when constructed with a null message or a null cause. The
            // numeric code is then returned as text, e.g. "1003".
            if (super.getMessage() == null) {
                message = String.valueOf(mErrorCode);
            } else {
                message = super.getMessage();
            }

            return message;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }

}
