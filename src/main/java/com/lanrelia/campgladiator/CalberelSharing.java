/*
 * Uploads image files through a checkout SDK and then shows the returned checkout page in a web
 * dialog. share runs on a worker thread, where it creates, destroys and recreates the checkout
 * context, initializes it and attaches both listeners, and then starts the upload on the UI
 * thread. When the upload is reported complete, statusListener posts the cart with the last known
 * location, copies the cart's cookies into the WebView cookie store and loads the checkout URL.
 * The progress dialog stays open from share until an error, a cancel or completion, and
 * checkoutContext is shared by the worker thread, the UI runnables and the listeners.
 */
package com.lanrelia.campgladiator;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelia.focustrainsdk.helper.LocationWorker;
import com.calberel.quickprint.sdk.RemoteCart;
import com.calberel.quickprint.sdk.UploadProgressListener;
import com.calberel.quickprint.sdk.UploadStatus;
import com.calberel.quickprint.sdk.UploadStatusListener;
import com.calberel.quickprint.sdk.WagCheckoutContext;
import com.calberel.quickprint.sdk.WagCheckoutContextException;
import com.calberel.quickprint.sdk.WagCheckoutContextFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CalberelSharing implements SharingService {

    private Activity activity;
    private final WebView webView;
    private final Dialog dialog;
    /**
     * Built once in the constructor and reused by every share call; progressMessage and
     * progressValue are views inside it that the upload steps update.
     */
    private Dialog progressDialog;
    private TextView progressMessage;
    private ProgressBar progressValue;
    /**
     * Replaced on each share by the worker thread and read later by the UI runnable and the
     * listener callbacks, so they act on the most recent context.
     */
    private WagCheckoutContext checkoutContext;

    private static final String affiliateId = "YOUR_AFFILIATE_ID";
    private static final String apiKey = "YOUR_CALBEREL_API_KEY";
    private static final String publisherId = "YOUR_PUBLISHER_ID";
    private static final String TAG = "|Calberel|";

    public CalberelSharing(Activity activity) {
        this.activity = activity;

        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.web_dialog);
        webView = (WebView) dialog.findViewById(R.id.webview);

        progressDialog = new Dialog(activity);
        progressDialog.setContentView(R.layout.calberel_progress_dialog);
        progressMessage = (TextView) progressDialog.findViewById(R.id.calberel_message);
        progressValue = (ProgressBar) progressDialog.findViewById(R.id.calberel_progress);
    }

    @Override
    public void share(final ArrayList<File> imageFiles) {
        final Application app = activity.getApplication();
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    checkoutContext = WagCheckoutContextFactory.createContext(app);

                    // A failure from destroy is ignored. The context is fetched again, so
                    // initialization runs on the new context that destroy leaves behind.
                    try {
                        checkoutContext.destroy();
                    } catch (WagCheckoutContextException e) {
                    }
                    checkoutContext = WagCheckoutContextFactory.createContext(app);

                    // Views are touched only inside runOnUiThread because this runnable executes
                    // off the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressMessage.setText("Initialization");
                        }
                    });

                    // Any WagCheckoutContextException from creation, initialization or listener
                    // setup skips the upload and lands in the catch, which closes the progress
                    // dialog and shows the message.
                    checkoutContext.init(affiliateId, apiKey, null, publisherId, "SQR01", WagCheckoutContext.EnvironmentType.DEVELOPMENT, "1.0.1");
                    checkoutContext.setUploadStatusListener(statusListener);
                    checkoutContext.setUploadProgressListener(progressListener);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressMessage.setText("Upload image");
                            checkoutContext.uploadImages(imageFiles);
                        }
                    });
                } catch (final WagCheckoutContextException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only onError, onCancelUpload and onComplete close the progress dialog. A per-file success
     * keeps it open. Errors show as toasts.
     */
    UploadStatusListener statusListener = new UploadStatusListener() {

        public void onError(WagCheckoutContextException ex, final File file) {
            progressDialog.dismiss();
            Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        public void onCancelUpload() {
            progressDialog.dismiss();
        }

        public void onSuccess(File file) {
        }

        // When the SDK reports the upload complete, the cart is posted with the last location from
        // LocationWorker, and its checkout URL and cookies drive the web dialog; a failure here
        // closes the progress dialog and shows a toast instead.
        public void onComplete(ArrayList<UploadStatus> result) {
            try {
                checkoutContext.getLocalCart();
                RemoteCart remoteCart = checkoutContext.postCart(LocationWorker.getInstance(activity).getLastLocation());
                String checkoutURL = remoteCart.getCheckoutUrl();
                List<String> cookies = remoteCart.getCookies();

                // Cookies go in before loadUrl so the first request for the checkout page already
                // carries them.
                addCookies(checkoutURL, cookies);

                webView.getSettings().setJavaScriptEnabled(true);

                webView.setWebViewClient(new MyWebViewClient());
                // The page reaches these objects as window.quickprint and window.HtmlViewer;
                // onPageFinished relies on the HtmlViewer name.
                webView.addJavascriptInterface(new CheckoutJSInterface(), "quickprint");
                webView.addJavascriptInterface(new LogJSInterface(), "HtmlViewer");

                webView.loadUrl(checkoutURL);
                progressDialog.dismiss();
                dialog.show();
            } catch (WagCheckoutContextException e) {
                progressDialog.dismiss();
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    UploadProgressListener progressListener = new UploadProgressListener() {
        public void onProgress(double progress, File file) {
            // The double is truncated, e.g. 42.7 becomes 42.
            progressValue.setProgress((int) progress);
        }
    };

    /**
     * Clears session cookies, pauses one second, then stores each cookie string against url and
     * syncs; an empty list just clears and syncs. createInstance must come first because
     * CookieSyncManager.getInstance at the end throws if no instance was ever created.
     */
    private void addCookies(final String url, final List<String> cookies) {
        CookieSyncManager.createInstance(activity.getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for (String cookie : cookies) {
            cookieManager.setCookie(url, cookie);
        }

        CookieSyncManager.getInstance().sync();
    }

    /**
     * Returning true from shouldOverrideUrlLoading stops the WebView from following navigations
     * started inside the page, so links in the checkout page do not move it.
     */
    class MyWebViewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            // After each page load, injected JavaScript passes the whole document HTML to
            // HtmlViewer.showHTML, whose body is empty.
            webView.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }
    }

    class LogJSInterface {
        @JavascriptInterface
        public void showHTML(String html) {
        }
    }

    class CheckoutJSInterface {
        @JavascriptInterface
        public void onCheckoutBack() {
        }

        @JavascriptInterface
        public void onCheckoutComplete() {
            dialog.dismiss();
        }

        @JavascriptInterface
        public void OnCheckoutComplete() {
        }

        @JavascriptInterface
        public void onCheckoutCancel() {
        }

        @JavascriptInterface
        public void onCheckoutError() {
        }

        public void onSessionExpired() {
        }
    }

    @Override
    public int getLogo() {
        return R.drawable.ic_sharing_email;
    }

    @Override
    public String getTitle() {
        return "Calberel";
    }
}
