package com.calberel.quickprint.sdk;

import java.io.File;

/**
 * Hears how far the upload of a file has got, on the main thread.
 */
public interface UploadProgressListener {

    /**
     * @param progress percent of the file sent, 0 to 100
     */
    void onProgress(double progress, File file);
}
