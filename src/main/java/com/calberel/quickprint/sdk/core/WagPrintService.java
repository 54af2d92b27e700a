package com.calberel.quickprint.sdk.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.calberel.quickprint.sdk.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The upload service. Its binder is the IImageUploadService the checkout context binds to. Queued
 * files are uploaded one at a time, JPEG and PNG re-compressed first unless
 * disableImageCompression: each is POSTed as the request body to the upload address of the
 * environment's server, which answers the image's URL. The listeners hear of every file and of the
 * end of the batch on the main thread.
 */
public class WagPrintService extends Service {
	public static boolean disableImageCompression;

	private static final int ERR_UPLOAD_FAILED = 601;
	private static final int ERR_CANCELED = 604;
	private static final int JPEG_QUALITY = 80;
	private static final int CHUNK_SIZE = 8 * 1024;
	private static final int TIME_OUT = 30 * 1000;
	private static final int SUCCESS = 0, ERROR = 1, PROGRESS = 2, CANCELED = 3, COMPLETE = 4;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final LinkedList<String> mQueue = new LinkedList<String>();
	private volatile IUploadProgressListener mProgressListener;
	private volatile IUploadStatusListener mStatusListener;
	private int mEnvironment;
	private Thread mWorker;
	private boolean mCanceled;

	public static Intent getLaunchIntent(Context context) {
		return new Intent(context, WagPrintService.class);
	}

	/**
	 * The text after the name's last dot, as written, or "" when there is none.
	 */
	public static String getExtention(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IBinder mBinder = new UploadBinder();

	private class UploadBinder extends Binder implements IImageUploadService {

		@Override
		public void registerUploadProgressListener(IUploadProgressListener listener) {
			mProgressListener = listener;
		}

		@Override
		public void unRegisterUploadProgressListener(IUploadProgressListener listener) {
			if (mProgressListener == listener) {
				mProgressListener = null;
			}
		}

		@Override
		public void registerUploadStatusListener(IUploadStatusListener listener) {
			mStatusListener = listener;
		}

		@Override
		public void unRegisterUploadStatusListener(IUploadStatusListener listener) {
			if (mStatusListener == listener) {
				mStatusListener = null;
			}
		}

		/**
		 * The paths join the running batch, or start one.
		 */
		@Override
		public void uploadImages(List<String> paths, int environment) {
			synchronized (mQueue) {
				mQueue.addAll(paths);
				mEnvironment = environment;
				if (mWorker == null) {
					mCanceled = false;
					mWorker = new Thread(mUploader, "WagPrintService");
					mWorker.start();
				}
			}
		}

		/**
		 * Queued paths are dropped and reported as canceled (604); a file being sent finishes.
		 */
		@Override
		public void deleteImages(List<String> paths) {
			synchronized (mQueue) {
				for (String path : paths) {
					if (mQueue.remove(path)) {
						report(ERROR, ERR_CANCELED, path, null, 0);
					}
				}
			}
		}

		/**
		 * Every queued file is reported as canceled (604); the file being sent finishes, then the
		 * batch ends with onCanceled and onComplete.
		 */
		@Override
		public void cancelUpload() {
			synchronized (mQueue) {
				deleteImages(new ArrayList<String>(mQueue));
				if (mWorker != null) {
					mCanceled = true;
				} else {
					report(CANCELED, 0, null, null, 0);
				}
			}
		}

		@Override
		public void destroy() {
			stopSelf();
		}
	}

	private final Runnable mUploader = new Runnable() {
		@Override
		public void run() {
			String path;
			while ((path = nextPath()) != null) {
				try {
					report(SUCCESS, 0, path, upload(path), 0);
				} catch (Exception e) {
					report(ERROR, ERR_UPLOAD_FAILED, path, null, 0);
				}
			}
		}
	};

	/**
	 * The next queued path, or null at the end of the batch, which is then reported.
	 */
	private String nextPath() {
		synchronized (mQueue) {
			if (!mQueue.isEmpty()) {
				return mQueue.removeFirst();
			}
			if (mCanceled) {
				report(CANCELED, 0, null, null, 0);
			}
			report(COMPLETE, 0, null, null, 0);
			mWorker = null;
			return null;
		}
	}

	private String upload(String path) throws IOException {
		File file = new File(path);
		byte[] data = readAll(new FileInputStream(file));
		String format = getExtention(file).toLowerCase(Locale.US);
		boolean png = format.equals("png");
		if (!disableImageCompression && (png || format.equals("jpg") || format.equals("jpeg"))) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// A file that does not decode is sent as it is.
			if (bitmap != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
				bitmap.recycle();
				data = out.toByteArray();
			}
		}

		URL url = new URL(WagCheckoutContextImpl.getUploadUrl(mEnvironment) + "?affId="
				+ URLEncoder.encode(Constants.sAffiliateId, "UTF-8") + "&name="
				+ URLEncoder.encode(file.getName(), "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIME_OUT);
			connection.setReadTimeout(TIME_OUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", png ? "image/png" : "image/jpeg");
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			for (int sent = 0; sent < data.length; ) {
				int n = Math.min(CHUNK_SIZE, data.length - sent);
				out.write(data, sent, n);
				sent += n;
				report(PROGRESS, 0, path, null, 100.0 * sent / data.length);
			}
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Upload answered " + connection.getResponseCode());
			}
			return new String(readAll(connection.getInputStream()), "UTF-8").trim();
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[CHUNK_SIZE];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Hands one callback to the listener registered when it runs, on the main thread.
	 */
	private void report(final int what, final int code, final String path, final String remoteUrl,
			final double progress) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				IUploadStatusListener status = mStatusListener;
				IUploadProgressListener progressListener = mProgressListener;
				try {
					if (what == PROGRESS) {
						if (progressListener != null) {
							progressListener.onProgress(progress, path);
						}
					} else if (status != null) {
						if (what == SUCCESS) {
							status.onSuccess(remoteUrl, path);
						} else if (what == ERROR) {
							status.onError(code, path);
						} else if (what == CANCELED) {
							status.onCanceled();
						} else {
							status.onComplete();
						}
					}
				} catch (RemoteException e) {
				}
			}
		});
	}
}
