package com.calberel.quickprint.sdk;

import java.io.File;
import java.util.ArrayList;

/**
 * Hears the outcome of uploads, on the main thread.
 */
public interface UploadStatusListener {

    /**
     * A refused call (file null) or a file that failed or was refused.
     */
    void onError(WagCheckoutContextException exception, File file);

    void onCancelUpload();

    /**
     * The file is uploaded and in the cart.
     */
    void onSuccess(File file);

    /**
     * The batch is over; each file of it with its status.
     */
    void onComplete(ArrayList<UploadStatus> result);
}
