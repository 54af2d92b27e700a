package com.calberel.quickprint.sdk.core;

import android.os.RemoteException;

/**
 * The upload service's progress callback.
 */
public interface IUploadProgressListener {

    /**
     * @param progress percent of the file sent, 0 to 100
     */
    void onProgress(double progress, String path) throws RemoteException;

    abstract class Stub implements IUploadProgressListener {
    }
}
