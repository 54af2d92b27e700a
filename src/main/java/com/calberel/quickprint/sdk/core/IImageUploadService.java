package com.calberel.quickprint.sdk.core;

import android.os.RemoteException;

import java.util.List;

/**
 * The upload service's binder, as the checkout context holds it once bound.
 */
public interface IImageUploadService {

    void registerUploadProgressListener(IUploadProgressListener listener) throws RemoteException;

    void unRegisterUploadProgressListener(IUploadProgressListener listener) throws RemoteException;

    void registerUploadStatusListener(IUploadStatusListener listener) throws RemoteException;

    void unRegisterUploadStatusListener(IUploadStatusListener listener) throws RemoteException;

    /**
     * Queues the files' paths for upload to the server of the environment (0 staging, 1 production).
     */
    void uploadImages(List<String> paths, int environment) throws RemoteException;

    /**
     * Drops the paths from the queue.
     */
    void deleteImages(List<String> paths) throws RemoteException;

    void cancelUpload() throws RemoteException;

    /**
     * Stops the service.
     */
    void destroy() throws RemoteException;
}
