package com.calberel.quickprint.sdk.core;

import android.os.RemoteException;

/**
 * The upload service's status callbacks.
 */
public interface IUploadStatusListener {

    void onSuccess(String remoteUrl, String localPath) throws RemoteException;

    /**
     * A failed file (604: canceled), or with a null path and 600 the batch summary.
     */
    void onError(int code, String localPath) throws RemoteException;

    /**
     * The batch is over.
     */
    void onComplete() throws RemoteException;

    void onCanceled() throws RemoteException;

    abstract class Stub implements IUploadStatusListener {
    }
}
