/*
 * Starts the upload when the fragment is created, runs it on an RxJava io thread and observes it
 * on the main thread. Each finished file advances a horizontal bar whose maximum is the file
 * count. Completion or the first error shows a toast and dismisses the dialog. Files are added one
 * after another under their own names, with autorename, so a name clash gets a new name instead of
 * an overwrite.
 */
package com.lanrelia.campgladiator.ui.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.lanrelia.campgladiator.BuildConfig;
import com.lanrelia.campgladiator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Uploads the files to the app folder of the Dropbox account of BuildConfig.DROPBOX_ACCESS_TOKEN,
 * showing a bar over the files, then the outcome as a toast.
 */
public class DropboxDialog extends DialogFragment {
    private static final String FILES_KEY = "files";
    /** The HTTP client of every upload; a run can set another (e.g. one that reaches a local server). */
    public static HttpRequestor httpRequestor = new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient());

    private ArrayList<File> files;
    private Subscription subscription;

    public static DropboxDialog newInstance(ArrayList<File> files) {
        DropboxDialog dialog = new DropboxDialog();
        Bundle args = new Bundle();
        // The list is copied into the arguments, so later changes to the caller's list do not
        // reach the upload.
        args.putSerializable(FILES_KEY, new ArrayList<File>(files));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        files = (ArrayList<File>) getArguments().getSerializable(FILES_KEY);
        // onCreate runs again when the fragment is recreated, so a recreated dialog subscribes
        // again and uploads the whole list anew.
        subscription = upload(files)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onNext(Integer uploaded) {
                        ((ProgressDialog) getDialog()).setProgress(uploaded);
                    }

                    @Override
                    public void onCompleted() {
                        finish(getString(R.string.dropbox_uploaded, files.size()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        finish(getString(R.string.dropbox_failed, e.getMessage()));
                    }
                });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.dropbox_uploading);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(files.size());
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing keeps later callbacks from reaching a destroyed fragment and stops the io
        // loop before its next file.
        subscription.unsubscribe();
        super.onDestroy();
    }

    private void finish(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        // State loss is allowed because the result can arrive after the activity has saved its
        // state.
        dismissAllowingStateLoss();
    }

    private static Observable<Integer> upload(final ArrayList<File> files) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                // The client is built inside the subscription, so it uses whatever httpRequestor
                // is set when the upload starts.
                DbxRequestConfig config = DbxRequestConfig.newBuilder(BuildConfig.APPLICATION_ID)
                        .withHttpRequestor(httpRequestor).build();
                DbxClientV2 client = new DbxClientV2(config, BuildConfig.DROPBOX_ACCESS_TOKEN);
                try {
                    for (int i = 0; i < files.size() && !subscriber.isUnsubscribed(); i++) {
                        InputStream in = new FileInputStream(files.get(i));
                        try {
                            // Paths are relative to the app folder the token gives access to.
                            client.files().uploadBuilder("/" + files.get(i).getName())
                                    .withMode(WriteMode.ADD).withAutorename(true).uploadAndFinish(in);
                        } finally {
                            in.close();
                        }
                        // Reported only after the file's stream is closed; i is zero-based, so i +
                        // 1 is the count done.
                        subscriber.onNext(i + 1);
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Any failure, such as a missing file, ends the whole run here; files sent
                    // before it stay uploaded.
                    subscriber.onError(e);
                }
            }
        });
    }
}
