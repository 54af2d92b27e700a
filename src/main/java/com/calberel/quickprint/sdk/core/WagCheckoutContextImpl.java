/*
 * Holds one checkout session for the process and moves images from the device into a cart that is
 * later posted for checkout. An init call checks the credentials, sets the auth address and
 * fetches the local cart and upload limit from the checkout service. Only after that do upload,
 * delete, remote-URL and postCart calls proceed. uploadImages filters a batch into a queue, then
 * starts and binds the upload service, and the connection callback hands the queued paths to it.
 * The service's callbacks fill the cart, the per-path status map and the caller's listeners. Most
 * mutable state is read and written under the shared lock sSyncObj.
 */
package com.calberel.quickprint.sdk.core;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.calberel.quickprint.sdk.CustomerInfo;
import com.calberel.quickprint.sdk.LocalCart;
import com.calberel.quickprint.sdk.RemoteCart;
import com.calberel.quickprint.sdk.UploadProgressListener;
import com.calberel.quickprint.sdk.UploadStatus;
import com.calberel.quickprint.sdk.UploadStatusListener;
import com.calberel.quickprint.sdk.WagCheckoutContext;
import com.calberel.quickprint.sdk.WagCheckoutContextException;
import com.calberel.quickprint.sdk.connection.HttpPoster;
import com.calberel.quickprint.sdk.html5.HTML5CheckOutService;
import com.calberel.quickprint.sdk.html5.HTML5CheckOutServiceImpl;
import com.calberel.quickprint.sdk.html5.LocalCartImpl;
import com.calberel.quickprint.sdk.util.Constants;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

/**
 * At most one instance is held, in sApiContext, and getApiContext hands it out. destroy clears
 * that reference, so the next getApiContext builds a new instance, and that instance must be
 * initialised again.
 */
public class WagCheckoutContextImpl implements WagCheckoutContext {
	public static final String JPG = "jpg";
	private static final String ANDROID_MOBILE = "Android";
	private static final String ANDROID_TABLET = "AndroidTablet";
	private static final String PROD_WAG_URL = "https://services.calberel.com/api/util/mweb5url";
	private static final String STAG_WAG_URL = "https://services-qa.calberel.com/api/util/mweb5url";
	private static final String UPLOAD_PATH = "/api/upload";
	/**
	 * Settings: the auth addresses of the staging and production servers, the Calberel servers
	 * unless a run or test points them elsewhere. Uploads go to UPLOAD_PATH on the same server.
	 */
	public static String sStagingUrl = STAG_WAG_URL;
	public static String sProductionUrl = PROD_WAG_URL;

	/**
	 * Extensions accepted for upload. isSupportUploadImageFormat compares them to a file's
	 * extension without regard to case.
	 */
	private static final String[] sSupportImageFormats = { "jpg", "jpeg", "png" };
	/**
	 * Coupon code and notes are static, so every instance shares them and they survive destroy.
	 */
	public static String mCouponCode;
	public static String mAffNotes;
	private static WagCheckoutContextImpl sApiContext;
	/**
	 * The lock is static, so an instance and one created after destroy share it.
	 */
	private static final Object sSyncObj = new Object();
	/**
	 * Binder to the upload service. It is non-null only from onServiceConnected until
	 * onServiceDisconnected or onComplete, and whether it is set decides how cancel and delete
	 * reach the service.
	 */
	private IImageUploadService mIImageUploadService;
	/**
	 * Replaced by the environment passed to init; mapEnvironment turns it into the number given to
	 * the service.
	 */
	private EnvironmentType mEnvironmentType = EnvironmentType.DEVELOPMENT;
	private UploadProgressListener mUploadProgressListener;
	private UploadStatusListener	mUploadStatusListener;
	/**
	 * Status per absolute path for the current batch. Entries start at 2 when queued, become 0 in
	 * onSuccess and 1 in onError, and the map is cleared at the start of each uploadImages batch.
	 */
	private Map<String, UploadStatus> mListUploadStatusMap;
	/**
	 * Files accepted for the current batch. onServiceConnected reads it to build the path list
	 * sent to the service.
	 */
	private ConcurrentLinkedQueue<File> mFileQueueToUpload;

	private final HTML5CheckOutService mHtml5CheckOutService;
	private LocalCartImpl mLocalCart;
	private final Context mContext;
	private CustomerInfo mCustomerInfo;
	private String mPublisherId;
	private String mProdGroupId;
	/**
	 * Limit comes from the server in findUrl. The count rises on each successful upload or added
	 * remote URL and falls on each cart deletion.
	 */
	private int mUploadLimit;
	private int mUploadedCount;
	/**
	 * Set when the service connects and cleared in onComplete, onServiceDisconnected and
	 * cancelUploads without a binder; while set, uploadImages refuses a new batch.
	 */
	private boolean mIsUploadInProgress;
	/**
	 * Volatile because fields are read outside the lock in some paths while init and destroy write
	 * it under the lock.
	 */
	private volatile boolean mIsContextInitialized;
	private String mDeviceInfo;
	private LocationListener mLocationListener;

	/**
	 * Creates an instance of {@link WagCheckoutContextImpl}
	 * 
	 * @param context
	 */
	private WagCheckoutContextImpl(Application context) {
		mContext = context;
		// The checkout service is a shared instance, so the auth address set on it in init is seen
		// by every user of that service.
		mHtml5CheckOutService = HTML5CheckOutServiceImpl.getInstance();
		mUploadLimit = 0;
		mUploadedCount = 0;
		mIsUploadInProgress = false;
	}

	@Override
	public boolean isDisableImageCompression() {
		// The flag is a static field of the print service, so this context and the service read
		// the same value.
		return WagPrintService.disableImageCompression;
	}

	@Override
	public void  setDisableImageCompression(boolean isDisabled) {
		WagPrintService.disableImageCompression = isDisabled;
	}

	/**
	 * This method retrieves the SDK instance.. Also this class implements the
	 * singleton pattern.
	 * 
	 * @return
	 */
	public synchronized static WagCheckoutContext getApiContext(
			Application context) {
		// Synchronised on the class, not sSyncObj. The Application argument is used only when a
		// new instance is built; later calls ignore it.
		if (sApiContext == null) {
			sApiContext = new WagCheckoutContextImpl(context);
		}
		return sApiContext;
	}

	@Override
	public boolean init(String affiliateId, String apiKey,
			CustomerInfo customerInfo, String publisherId, String productGroupId,
			EnvironmentType environmentType, String appVer) throws WagCheckoutContextException {
		// Checks run in a fixed order, so with a null key and a null affiliate id the key error is
		// the one reported. The flag is set only after findUrl succeeds, so a failed init can be
		// retried, though the publisher and group ids are already overwritten.
		synchronized (sSyncObj) {
			if (mIsContextInitialized) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_ALREADY_INITIALIZED);
			}

			if (TextUtils.isEmpty(apiKey)) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_API_KEY);
			}

			if (TextUtils.isEmpty(affiliateId)) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_AFFILIATE_ID);
			}

			if (environmentType == null) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_ENVIROLMENT);
			}

			// A null customerInfo keeps whatever was stored before.
			if (customerInfo != null) {
				mCustomerInfo = customerInfo;
			}

			mPublisherId = publisherId;
			mProdGroupId = productGroupId;

			try {
				mEnvironmentType = environmentType;
				// The auth address, key and affiliate id are stored before findUrl runs.
				loadAuthUrl(mEnvironmentType);
				Constants.sApiKey = apiKey;
				Constants.sAffiliateId = affiliateId;

				if (!TextUtils.isEmpty(appVer)) {
					Constants.sAppVer = appVer;
				}

				mLocalCart = findUrl();
			} catch (SignatureException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_SIGNATURE_EXCEPTION);
			} catch (JSONException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_JSON_EXCEPTION);
			} catch (HttpPoster.HttpPosterException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_HTTP);
			} catch (WagCheckoutContextException e) {
				throw e;
			} catch (Exception e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_UNKNOWN);
			}

			mIsContextInitialized = true;
			return mIsContextInitialized;
		}

	}

	/**
	 * Same steps as the other init, but the caller's redirectUrl becomes the auth address instead
	 * of the environment's. The environment type is still stored and still chooses the upload
	 * environment. Only null is rejected here, so an empty redirectUrl passes.
	 */
	@Override
	public boolean init(String affiliateId, String apiKey, String redirectUrl,
			CustomerInfo customerInfo, String publisherId, String productGroupId,
			EnvironmentType environmentType, String appVer) throws WagCheckoutContextException {
		synchronized (sSyncObj) {
			if (mIsContextInitialized) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_ALREADY_INITIALIZED);
			}

			if (TextUtils.isEmpty(apiKey)) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_API_KEY);
			}

			if (TextUtils.isEmpty(affiliateId)) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_AFFILIATE_ID);
			}

			if (redirectUrl == null) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_SEVER_URL);
			}

			if (environmentType == null) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_ENVIROLMENT);
			}

			if (customerInfo != null) {
				mCustomerInfo = customerInfo;
			}

			mPublisherId = publisherId;
			mProdGroupId = productGroupId;

			try {
				mEnvironmentType = environmentType;
				mHtml5CheckOutService.setAuthUrl(redirectUrl);
				Constants.sApiKey = apiKey;
				Constants.sAffiliateId = affiliateId;

				if (!TextUtils.isEmpty(appVer)) {
					Constants.sAppVer = appVer;
				}

				mLocalCart = findUrl();
			} catch (SignatureException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_SIGNATURE_EXCEPTION);
			} catch (JSONException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_JSON_EXCEPTION);
			} catch (HttpPoster.HttpPosterException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_HTTP);
			} catch (WagCheckoutContextException e) {
				throw e;
			} catch (Exception e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_UNKNOWN);
			}

			mIsContextInitialized = true;
			return mIsContextInitialized;
		}

	}

	@Override
	public boolean init(String affiliateId, String apiKey,
			CustomerInfo customerInfo, EnvironmentType environmentType, String appVer)
			throws WagCheckoutContextException {
		// Publisher and product group ids go through as null.
		return init(affiliateId, apiKey, customerInfo, null, null,
				environmentType, appVer);
	}

	/**
	 * Fails with a network error when there is no coverage, and with an initialization error when
	 * the service returns no cart or a non-empty error code. The server limit is taken only when
	 * positive; on a fresh context a limit of 0 leaves mUploadLimit at 0, and then uploadImages
	 * rejects every file because the running count reaches 1 > 0.
	 */
	private LocalCartImpl findUrl() throws WagCheckoutContextException,
			SignatureException, JSONException, HttpPoster.HttpPosterException {
		if (!hasNetworkCoverage()) {
			throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NETWORK_UNAVAILABLE);
		}

		LocalCartImpl localCart = mHtml5CheckOutService.findUrl();
		if (localCart == null) {
			throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INITIALIZATION);
		}

		if (localCart.mErrorCode != null && localCart.mErrorCode.length() > 0) {
			throw new WagCheckoutContextException(
					"Initialization error. Server Error code : "
							+ localCart.mErrorCode,
					WagCheckoutContextException.ERR_CODE_INITIALIZATION);
		}

		if (localCart.mUploadLimit > 0) {
			mUploadLimit = localCart.mUploadLimit;
		}
		return localCart;
	}

	@Override
	public void destroy() throws WagCheckoutContextException {
		synchronized (sSyncObj) {
			if (!mIsContextInitialized) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED);
			}

			// clear the static instance
			sApiContext = null;
			mIsContextInitialized = false;

			if (mIImageUploadService != null) {

				try {
					mIImageUploadService
							.unRegisterUploadProgressListener(mIUploadProgressListener);
					mIImageUploadService
							.unRegisterUploadStatusListener(mIUploadStatusListener);
				} catch (RemoteException e) {
				}
				mContext.unbindService(mUploaderServiceConn);
			}

			mContext.stopService(WagPrintService.getLaunchIntent(mContext));
			HttpPoster.getInstance().destroy();
			if (mLocationListener != null) {
				((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
						.removeUpdates(mLocationListener);
			}

			if (mFileQueueToUpload != null) {
				mFileQueueToUpload.clear();
			}
		}

	}

	@Override
	public void setUploadProgressListener(
			UploadProgressListener uploadProgressListener) {
		synchronized (sSyncObj) {
			// A null listener is ignored, so passing null does not remove a listener already set.
			if (uploadProgressListener != null) {
				mUploadProgressListener  = uploadProgressListener;
			}
		}			
	}

	@Override
	public void setUploadStatusListener(UploadStatusListener uploadStatusCallBack) {
		synchronized (sSyncObj) {
			if(uploadStatusCallBack != null){
				mUploadStatusListener = uploadStatusCallBack;
			}
		}	
	}


	@Override
	public void uploadImages(final ArrayList<File> files) {
		// Each early check reports through onError with a null file and returns without
		// onComplete, except the in-progress and empty-queue cases, which also complete. The
		// caller's list is changed: files already in the cart or over the limit are removed from
		// it, while unsupported formats stay in it but are not queued.
		synchronized (sSyncObj) {
			if (!mIsContextInitialized) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener
							.onError(
									new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED),
											null);
				}

				return;
			}

			if (files == null) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_IMAGE),
									null);
				}

				return;
			}

			if (files.size() == 0) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener
							.onError(
									new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EMPTY_FILE),
											null);
				}

				return;
			}

			if (files.size() > MAX_BATCH_SIZE) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener
							.onError(
									new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EXCEED_BATCH_IMAGE_COUNT),
											null);
				}

				return;
			}

			// The test is strict, so a count equal to the limit passes here and the per-file check
			// below rejects each file.
			if (mUploadedCount > mUploadLimit) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener
							.onError(
									new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT),
											null);
				}

				return;
			}
			
			// Reports 918 and then completes at once, with every file of this call marked 1. The
			// running batch is not touched.
			if (mIsUploadInProgress) {

				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_ILLEGAL_STATE),
									null);
						final ArrayList<UploadStatus> lastStatus  = new ArrayList<UploadStatus>();
						for (File file : files) {
							lastStatus.add(new UploadStatus(file,1));
						}
						mUploadStatusListener.onComplete(lastStatus);
					
				}

				return;
			}

			// The map and queue are reused and emptied, so results of an earlier batch are
			// dropped.
			if (mListUploadStatusMap == null) {
				mListUploadStatusMap = new HashMap<String, UploadStatus>();
			}else{
				mListUploadStatusMap.clear();
			}

			if (mFileQueueToUpload == null) {
				mFileQueueToUpload = new ConcurrentLinkedQueue<File>();
			}else{
				mFileQueueToUpload.clear();
			}

			// The trial count starts from the real count. With limit 5 and count 3, four new files
			// reach 4 and 5 and are queued, then reach 6 and 7 and are removed with a limit error.
			int tempUploadCount = mUploadedCount;
			Iterator<File> it = files.iterator();
			File f;
			// Cart entries are compared with absolute paths, the key onSuccess stores for uploaded
			// files.
			ArrayList<String> images = mLocalCart.getImages();
			while (it.hasNext()) {
				f = it.next();
				if (images.contains(f.getAbsolutePath())) {
					it.remove();
					if (mUploadStatusListener != null) {
						mUploadStatusListener
								.onError(
										new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_FILE_ALREADY_ADDED),
												f);
					}

					continue;
				}

				tempUploadCount++;
				if (tempUploadCount > mUploadLimit) {
					it.remove();

					if (mUploadStatusListener != null) {
						mUploadStatusListener
								.onError(
										new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT),
												f);
					}

					continue;
				}

				// The format check comes after the count step, so an unsupported file still uses
				// up one slot of tempUploadCount even though it is not queued.
				if (!isSupportUploadImageFormat(f)){
					if (mUploadStatusListener != null) {
						mUploadStatusListener.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_UNSUPPORTED_IMAGE_FORMAT),
										f);
					}

					continue;
				}

				mFileQueueToUpload.offer(f);
				mListUploadStatusMap.put(f.getAbsolutePath(),new UploadStatus(f, 2));
			}

			// When nothing is left to send, the caller gets an error and then an empty completion
			// list.
			if (mFileQueueToUpload.isEmpty()) {

				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NO_FILES_TO_UPLOAD),
									null);
					
					mUploadStatusListener.onComplete(
							new ArrayList<UploadStatus>());
				}
				return;    
			}

		}

		// This check runs outside the lock. On failure every queued file is reported with status 1
		// and onComplete fires, while the queue and the map, whose entries still hold 2, are left
		// as they are.
		if (!hasNetworkCoverage()) {
			if (mUploadStatusListener != null) {
				mUploadStatusListener.onError(
						new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NETWORK_UNAVAILABLE),
								null);
				final ArrayList<UploadStatus> lastStatus  = new ArrayList<UploadStatus>();
				for (File file : mFileQueueToUpload) {
					lastStatus.add(new UploadStatus(file,1));
				}
				mUploadStatusListener.onComplete(lastStatus);
			}
			return ;
		}

		// Uploading begins only when the bind delivers onServiceConnected.
		startService();
	}

	/**
	 * False for a null file or an empty extension. Otherwise the extension given by the print
	 * service must match one of the supported formats.
	 */
	private boolean isSupportUploadImageFormat(File f) {

		if (f != null) {
			String format = WagPrintService.getExtention(f);

			if (!TextUtils.isEmpty(format)) {
				for (int i = 0; i < sSupportImageFormats.length; i++) {
					if (sSupportImageFormats[i].equalsIgnoreCase(format)) {
						return true;
					}
				}

			}
		}

		return false;

	}

	private void loadAuthUrl(EnvironmentType environmentType) {
		// DEVELOPMENT selects the staging address and PRODUCTION the production one. Read at call
		// time, these static settings can be changed before init.
		switch (environmentType) {
		case DEVELOPMENT:
			mHtml5CheckOutService.setAuthUrl(sStagingUrl);
			break;

		case PRODUCTION:
			mHtml5CheckOutService.setAuthUrl(sProductionUrl);

		default:
			break;
		}

	}

	@Override
	public void deleteImages(ArrayList<File> files)
			throws WagCheckoutContextException {
		synchronized (sSyncObj) {
			if (!mIsContextInitialized) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED);
			}

			ArrayList<String> images = mLocalCart.getImages();
			List<String> paths = new ArrayList<String>();
			for (File file : files) {
				if (images.contains(file.getAbsolutePath())) {
					mLocalCart.deleteFile(file.getAbsolutePath());
					mUploadedCount--;
				} else {
					paths.add(file.getAbsolutePath());
				}
			}

			if (paths.isEmpty()) {
				return;
			}

			// delete only in-progress images
			if (mFileQueueToUpload != null && mFileQueueToUpload.size() > 0
					&& mIImageUploadService != null) {
				try {
					mIImageUploadService.deleteImages(paths);
				} catch (RemoteException e) {

				}

			}
		}

	}

	@Override
	public LocalCart getLocalCart() throws WagCheckoutContextException {
		synchronized (sSyncObj) {
			return mLocalCart;
		}

	}

	@Override
	public RemoteCart postCart(Location currentLocation)
			throws WagCheckoutContextException {
		// Passes a null store id.
		return postCart(currentLocation, null);
	}

	/**
	 * Checks whether the post cart call reported an expired session ("1007")
	 * and the local cart still allows a re-authentication retry.
	 * 
	 * @param remoteCart
	 * @return
	 */
	private boolean shouldReauthenticate(RemoteCart remoteCart) {
		// The cart's own retry check bounds how often postCart re-authenticates.
		return remoteCart != null
				&& remoteCart.getErrorCode() != null
				&& remoteCart.getErrorCode().equalsIgnoreCase("1007")
				&& mLocalCart.canRetryAuthenticate();
	}

	/**
	 * The provider comes from getBestProvider with an empty Criteria, limited to enabled
	 * providers.
	 */
	public Location getCurrentLocation() {
		LocationManager locationManager;
		String provider;
		try {
			locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) {
				return null;
			}

			provider = locationManager.getBestProvider(new Criteria(), true);
			// The listener only asks the provider for updates. The value returned is the
			// provider's last known fix, which can be null, and any exception gives null. One
			// listener serves every call: registering it again replaces its earlier request, and
			// destroy removes it.
			if (mLocationListener == null) {
				mLocationListener =
					new LocationListener() {

						@Override
						public void onStatusChanged(String provider,
								int status, Bundle extras) {

						}

						@Override
						public void onProviderEnabled(String provider) {

						}

						@Override
						public void onProviderDisabled(String provider) {

						}

						@Override
						public void onLocationChanged(Location location) {

						}
					};
			}
			locationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
		} catch (Exception e) {
			return null;
		}

		return locationManager.getLastKnownLocation(provider);
	}

	/**
	 * Does nothing while a binder is held. The service is started explicitly and then bound with
	 * no flags, so it keeps running after an unbind until it is stopped.
	 */
	private void startService() {
		synchronized (sSyncObj) {
			if (mIImageUploadService == null) {
				try {
					mContext.startService(WagPrintService
							.getLaunchIntent(mContext));
				} catch (Exception e) {
					e.printStackTrace();
				}

				mContext.bindService(
						WagPrintService.getLaunchIntent(mContext),
						mUploaderServiceConn, 0);
			}

		}

	}

	/**
	 * The upload address of the environment's server (1 production, else staging).
	 */
	static String getUploadUrl(int environment) throws MalformedURLException {
		// Resolving the absolute path against the auth address replaces that address's whole path
		// while keeping its scheme, host and port.
		return new URL(new URL(environment == 1 ? sProductionUrl : sStagingUrl), UPLOAD_PATH).toString();
	}

	private static int mapEnvironment(EnvironmentType type) {
		// PRODUCTION gives 1 and every other type gives 0, the numbers getUploadUrl reads.
		return ((type == EnvironmentType.PRODUCTION) ? 1 : 0);
	}

	private ServiceConnection mUploaderServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (sSyncObj) {
				mIImageUploadService = null;
				mIsUploadInProgress = false;
			}

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (sSyncObj) {
				// The cast needs the returned binder object to implement IImageUploadService
				// itself.
				mIImageUploadService = (IImageUploadService) service;
				mIsUploadInProgress = true;
				try {
					// Both listeners are registered before uploadImages is called on the service,
					// so callbacks for the first file have a receiver.
					mIImageUploadService
							.registerUploadProgressListener(mIUploadProgressListener);
					mIImageUploadService
							.registerUploadStatusListener(mIUploadStatusListener);

					List<String> files = new ArrayList<String>();

					for (File file : mFileQueueToUpload) {
						files.add(file.getAbsolutePath());
					}

					mIImageUploadService.uploadImages(files,
							mapEnvironment(mEnvironmentType));
				} catch (RemoteException e) {
					if(mUploadStatusListener != null){
						mUploadStatusListener.onError(new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_START_UPLOAD_SERVICE),null);
					}
				}
			}

		}
	};

	@Override
	public void cancelUploads() throws WagCheckoutContextException {
		try {
			synchronized (sSyncObj) {
				if (!mIsContextInitialized) {
					throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED);
				}

				if(mIImageUploadService == null){
					mContext.stopService(WagPrintService.getLaunchIntent(mContext));
					if (mFileQueueToUpload != null) {
						mFileQueueToUpload.clear();
					}

					if(mUploadStatusListener!= null){
						mUploadStatusListener.onCancelUpload();
					}
					mIsUploadInProgress = false;
				}else{
					mIImageUploadService.cancelUpload();
				}

			}
		} catch (RemoteException e) {

		}
	}

	/**
	 * This method uses to determine the Network coverage
	 * 
	 * @return true if there is network converage
	 */
	private boolean hasNetworkCoverage() {
		// Coverage needs an active network that is connected or connecting, and airplane mode off;
		// the airplane setting is read only when a network exists.
		boolean hasNetwork = isInternetAvailable(mContext);
		if (hasNetwork) {
			hasNetwork = !isAirplaneModeOn(mContext);
		}

		return hasNetwork;

	}

	/**
	 * This method uses to detect airplane mode is ON or OFF
	 * 
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private boolean isAirplaneModeOn(Context context) {
		// A missing setting counts as 0, meaning airplane mode is off.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * This method uses to determine the Internet Connectivity
	 * 
	 * @param pContext
	 * @return
	 */
	private boolean isInternetAvailable(Context pContext) {
		// Any exception here counts as no network.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) pContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null) {
					return info.isConnectedOrConnecting();
				}
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Forwards service progress to the caller's listener, turning the path into a File.
	 */
	IUploadProgressListener.Stub mIUploadProgressListener = new IUploadProgressListener.Stub() {

		@Override
		public void onProgress(final double progress, final String path)
				throws RemoteException {
			if(mUploadProgressListener != null){
				mUploadProgressListener.onProgress(progress, new File(path));
			}
		}
	};

	/**
	 * These callbacks translate service results into cart changes, status codes and caller events.
	 * Only onComplete takes sSyncObj.
	 */
	IUploadStatusListener.Stub mIUploadStatusListener = new IUploadStatusListener.Stub() {

		@Override
		public void onSuccess(final String remoteUrl, final String localPath)
				throws RemoteException {
			// A non-null URL maps the local path to the trimmed remote URL in the cart and raises
			// the count. A null URL reports an upload failure and leaves that path's status at 2.
			if (remoteUrl != null) {
				mLocalCart.addToLocalCart(localPath, remoteUrl.trim());
				mUploadedCount++;
				File f = new File(localPath);
				if (mUploadStatusListener != null) {
					mUploadStatusListener.onSuccess(f);
				}
				if(mListUploadStatusMap.containsKey(localPath)){
					mListUploadStatusMap.get(localPath).setStatusCode(0);
				}
				

			} else {
				if(mUploadStatusListener != null){
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_UPLOAD_FAILED),
									new File(localPath));
				}
				
			}

		}

		// With a path, 604 is reported as canceled and any other code as failed, and that path's
		// status becomes 1 even when no listener is set. Without a path, 600 builds the completion
		// list, 604 reports a cancel and other codes a failure, and nothing happens when no
		// listener is set.
		@Override
		public void onError(final int error, final String localPath)
				throws RemoteException {
			if(localPath != null){
				File file = new File(localPath);
				if(mUploadStatusListener != null){
					if (error == 604) {
						mUploadStatusListener
						.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_UPLOAD_CANCELED),file);
					} else {
						mUploadStatusListener
						.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_UPLOAD_FAILED),file);
					}	
				}
				
				if(mListUploadStatusMap.containsKey(localPath)){
					mListUploadStatusMap.get(localPath).setStatusCode(1);
				}
			}else{
				if (mUploadStatusListener != null) {
					if(error == 600){
						if (mUploadStatusListener != null) {
							final ArrayList<UploadStatus> result = new ArrayList<UploadStatus>();
							if(mListUploadStatusMap != null){
								Iterator<String> it = mListUploadStatusMap.keySet().iterator();
								while(it.hasNext()){
									final UploadStatus status = mListUploadStatusMap.get(it.next());
									// Every status that is not 0 becomes 1, so a map holding a:0,
									// b:2, c:1 completes as a:0, b:1, c:1.
									if(status.getStatusCode() != 0){
										status.setStatusCode(1);
									}
									result.add(status);
								}
							}
							mUploadStatusListener.onComplete(result);
						}
					}else if(error == 604){
						mUploadStatusListener
						.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_UPLOAD_CANCELED),null);
					}else{
						mUploadStatusListener
						.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_UPLOAD_FAILED),null);
					}
				}
			}
			

		}

		// Stops the service through the binder when one is held, and unbinds from it, and with
		// stopService otherwise. The queue, binder reference and in-progress flag are reset
		// whether or not a status listener is set.
		@Override
		public void onComplete() throws RemoteException {
			synchronized (sSyncObj) {
				if (mIImageUploadService != null) {
					mIImageUploadService.destroy();
					mContext.unbindService(mUploaderServiceConn);
				} else {
					mContext.stopService(WagPrintService
							.getLaunchIntent(mContext));
				}

				mFileQueueToUpload.clear();
				// Statuses are listed as they stand, so a path that got no callback still shows 2
				// here.
				final ArrayList<UploadStatus> result = new ArrayList<UploadStatus>();
				if(mListUploadStatusMap != null){
					Iterator<String> it = mListUploadStatusMap.keySet().iterator();
					while(it.hasNext()){
						result.add(mListUploadStatusMap.get(it.next()));
					}
				}
				mIImageUploadService = null;
				mIsUploadInProgress = false;
				if (mUploadStatusListener != null) {
					mUploadStatusListener.onComplete(result);
				}

			}
		}

		@Override
		public void onCanceled() throws RemoteException {
			if (mUploadStatusListener != null) {
				mFileQueueToUpload.clear();
				mUploadStatusListener.onCancelUpload();
			}

		}
	};

	@Override
	public void addRemoteImageUrls(final ArrayList<String> remoteUrls) {
		synchronized (sSyncObj) {
			if (!mIsContextInitialized) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener
							.onError(
									new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED),
											null);
				}

				return;
			}

			if (remoteUrls == null) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_IMAGE),
									null);
				}

				return;
			}

			if (remoteUrls.size() == 0) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener
							.onError(
									new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EMPTY_FILE),
											null);
				}

				return;
			}

			if (mUploadedCount > mUploadLimit) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener
							.onError(
									new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT),
											null);
				}

				return;
			}

			for (String url : remoteUrls) {
				try {
					URL remoteUrl = new URL(url);
					// The encoded result is discarded; the call serves only to raise
					// UnsupportedEncodingException.
					URLEncoder.encode(remoteUrl.toString(), "UTF-8");
					String protocol = remoteUrl.getProtocol();
					if (!TextUtils.isEmpty(protocol)
							&& (protocol.equalsIgnoreCase("http") || protocol
									.equalsIgnoreCase("https"))) {
						// The count rises only for a URL that is added. With limit 3 and count 3,
						// the test 3 < 3 fails, error 903 is reported and the remaining URLs are
						// not looked at.
						if (mUploadedCount < mUploadLimit) {
							mUploadedCount++;
							mLocalCart.addToLocalCart(url, url);
						} else {
							if (mUploadStatusListener != null) {
								mUploadStatusListener
								.onError(
										new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT),
												null);
							}

							return;
						}

					} else {
						if (mUploadStatusListener != null) {
							mUploadStatusListener
									.onError(
											new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_IMAGE_URL),
													null);
						}

						continue;
					}

				} catch (MalformedURLException e) {

					if (mUploadStatusListener != null) {
						mUploadStatusListener
								.onError(
										new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_IMAGE_URL),
												null);
					}

					continue;
				} catch (UnsupportedEncodingException e) {

					if (mUploadStatusListener != null) {
						mUploadStatusListener
								.onError(
										new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_IMAGE_URL),
												null);
					}

					continue;
				}

			}

		}

	}

	@Override
	public void removeImages(final ArrayList<String> remoteUrls) {
		synchronized (sSyncObj) {
			if (!mIsContextInitialized) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener
							.onError(
									new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED),
											null);
				}

				return;
			}

			if (remoteUrls == null) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_IMAGE),
									null);
				}

				return;
			}

			if (remoteUrls.size() == 0) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener
							.onError(
									new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EMPTY_FILE),
											null);
				}

				return;
			}

			ArrayList<String> images = mLocalCart.getImages();

			for (String url : remoteUrls) {
				if (images.contains(url)) {
					mLocalCart.deleteFile(url);
					mUploadedCount--;
				}
			}
		}		
	}

	@Override
	public void setProductGroupId(String productGroupId) {
		synchronized (sSyncObj) {
			mProdGroupId = productGroupId;
		}		
	}

	@Override
	public String getProductGroupId() {
		synchronized (sSyncObj) {
			return mProdGroupId;
		}
	}

	@Override
	public void setPublisherId(String publisherId) {
		synchronized (sSyncObj) {
			mPublisherId = publisherId;
		}
	}

	@Override
	public String getPublisherId() {
		synchronized (sSyncObj) {
			return mPublisherId;
		}
	}

	@Override
	public synchronized void setDeviceInfo(String deviceInfo) {
		mDeviceInfo = deviceInfo;	
	}

	@Override
	public RemoteCart postCart(Location currentLocation, String storeId)
			throws WagCheckoutContextException {
		String deviceInfo= getDeviceInfo();

		synchronized (sSyncObj) {
			if (!mIsContextInitialized) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED);
			}

			if (mLocalCart == null || mLocalCart.getLocalCartImageMap() == null
					|| mLocalCart.getLocalCartImageMap().size() <= 0) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EMPTY_CART);
			}

			try {
				if (currentLocation == null) {
					currentLocation = getCurrentLocation();
				}

				RemoteCart remoteCart = mHtml5CheckOutService.checkoutCart(
						this.mLocalCart, mCustomerInfo, mPublisherId,
						mProdGroupId, mLocalCart.getLocalCartImageMap(),
						currentLocation, storeId, deviceInfo);
				if (shouldReauthenticate(remoteCart)) {
					LocalCartImpl localCart = findUrl();

					// findUrl already rejects a non-empty error code, so this test passes only
					// when the code is non-null; with a null code the first remoteCart is
					// returned.
					if (localCart != null
							&& localCart.mErrorCode != null
							&& localCart.mErrorCode.length() == 0) {
						// Only the session fields are copied, so the existing cart keeps its
						// images and the retry sends them again.
						this.mLocalCart.mLandingUrl = localCart.mLandingUrl;
						this.mLocalCart.mSecretKey = localCart.mSecretKey;
						this.mLocalCart.mTemplate = localCart.mTemplate;
						this.mLocalCart.mToken = localCart.mToken;

						remoteCart = mHtml5CheckOutService.checkoutCart(
								this.mLocalCart, mCustomerInfo, mPublisherId,
								mProdGroupId, mLocalCart.getLocalCartImageMap(),
								currentLocation, storeId, deviceInfo);
					}
				}

				return remoteCart;
			} catch (SignatureException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_SIGNATURE_EXCEPTION);
			} catch (JSONException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_JSON_EXCEPTION);
			} catch (HttpPoster.HttpPosterException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_HTTP);
			} catch (Exception e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_UNKNOWN);
			}
		}		
	}

	/**
	 * Built once and then cached as the device name, a comma and Build.VERSION.RELEASE. A value
	 * given to setDeviceInfo is used as it is unless empty.
	 */
	private synchronized String getDeviceInfo() {
		if(TextUtils.isEmpty(mDeviceInfo )){
			mDeviceInfo = getDeviceName() + "," + Build.VERSION.RELEASE;
		}

		return mDeviceInfo;
	}

	/**
	 * The diagonal in inches is sqrt((w/xdpi)^2 + (h/ydpi)^2), with float division. For 1080x1920
	 * at 480 dpi this is sqrt(2.25^2 + 4^2), about 4.59, giving the mobile name; for 1600x2560 at
	 * 320 dpi it is sqrt(5^2 + 8^2), about 9.43, giving the tablet name.
	 */
	private String getDeviceName() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		int widthPixels = display.getWidth();
		int heightPixels = display.getHeight();

		display.getMetrics(dm);
		double x = Math.pow(widthPixels/dm.xdpi,2);
		double y = Math.pow(heightPixels/dm.ydpi,2);
		double screenInches = Math.sqrt(x+y);

		if (screenInches >= 6.0) {
			// A screen diagonal of 6 inches or more counts as a tablet

			return ANDROID_TABLET;
		}

		return ANDROID_MOBILE;
	}

	@Override
	public void setCouponCode(String couponCode) {
		synchronized (sSyncObj) {
			// Writes the static field, so every instance sees the value and it outlives destroy.
			mCouponCode = couponCode;
		}		
	}

	@Override
	public String getCouponCode() {
		synchronized (sSyncObj) {
			return mCouponCode;
		}
	}	

	@Override
	public void setAffNotes(String affNotes) {
		synchronized (sSyncObj) {
			mAffNotes = affNotes;
		}		
	}

	@Override
	public String getAffNotes() {
		synchronized (sSyncObj) {
			return mAffNotes;
		}	
	}

	@Override
	public String getSDKVersion() {
		// Fixed string, not read from any build setting.
		return "3.1";
	}
}
