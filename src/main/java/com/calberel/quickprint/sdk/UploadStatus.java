package com.calberel.quickprint.sdk;

import java.io.File;

/**
 * A file of an upload batch and its status: 0 uploaded, 1 failed, 2 queued.
 */
public class UploadStatus {
    private final File mFile;
    private int mStatusCode;

    public UploadStatus(File file, int statusCode) {
        mFile = file;
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }
}
