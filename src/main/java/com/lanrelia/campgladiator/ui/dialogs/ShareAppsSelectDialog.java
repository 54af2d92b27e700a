/*
 * Shows a share-target picker that lists built-in actions first and then installed apps that
 * accept a send intent, and reports the chosen entry to a listener. newInstance stores the file
 * count and photo flag as arguments. onActivityCreated reads them back, or reads the saved state
 * after recreation, before setList builds the list, so that order matters. Built-in entries carry
 * the SHOW, CREATE_VIDEO, CALBEREL or DROPBOX constants as their payload, app entries carry their
 * package name, and onItemClick passes either one to the listener along with the photo flag.
 */
package com.lanrelia.campgladiator.ui.dialogs;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanrelia.campgladiator.BuildConfig;
import com.lanrelia.campgladiator.CalberelSharing;
import com.lanrelia.campgladiator.R;
import com.lanrelia.campgladiator.ui.adapters.ShareAppItem;
import com.lanrelia.campgladiator.ui.adapters.ShareAppsAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShareAppsSelectDialog extends BaseDialogFragment implements BaseDialogFragment.DialogOnClickListener, AdapterView.OnItemClickListener {
    /**
     * Payload strings for built-in entries; they travel in the same listener argument as package
     * names.
     */
    public static final String SHOW = "SHOW";
    public static final String CREATE_VIDEO = "create_video";
    public static final String DROPBOX = "DROPBOX";
    public static final String CALBEREL = "CALBEREL";

    private static final String COUNT_IMAGES_KEY = "count_images";
    private static final String FOR_PHOTO_KEY = "FOR_PHOTO_KEY";
    /**
     * Kept only when no arguments or saved state supply a count; a count of 1 makes
     * getAvailableApps query ACTION_SEND.
     */
    private int mCountFiles = 1;
    private OnAppSelectedListener mOnAppSelectedListener;
    private boolean forPhoto = false;

    public static ShareAppsSelectDialog newInstance(int count, boolean forPhoto) {
        ShareAppsSelectDialog dialog = new ShareAppsSelectDialog();
        Bundle args = new Bundle();
        args.putInt(COUNT_IMAGES_KEY, count);
        args.putBoolean(FOR_PHOTO_KEY, forPhoto);
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.share);
        setDialogBody(R.layout.layout_dialog_share);
        setNegativeButton(android.R.string.cancel, this);
        // After recreation the saved state is read instead of the arguments; onSaveInstanceState
        // writes the same two keys.
        initFromArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
        setList();
    }

    private void initFromArguments(Bundle args) {
        if (args != null) {
            mCountFiles = args.getInt(COUNT_IMAGES_KEY, 1);
            forPhoto = args.getBoolean(FOR_PHOTO_KEY);
        }
    }


    private void setList() {
        ListView listView = (ListView) findViewById(R.id.apps_select_list);
        listView.setOnItemClickListener(this);
        List<ShareAppItem> lst = new ArrayList<ShareAppItem>();
        lst.add(ShareAppItem.create(getString(R.string.show), SHOW, getResources().getDrawable(R.drawable.test)));
        // Video creation is offered only for photos numbering 3 through 15, so 2 or 16 images
        // leave it out.
        if (forPhoto && (mCountFiles > 2) && (mCountFiles < 16))
            lst.add(ShareAppItem.create(getString(R.string.create_video), CREATE_VIDEO, getResources().getDrawable(R.drawable.ic_add_pixmarx)));
        if (forPhoto) {
            CalberelSharing calberel = new CalberelSharing(getActivity());
            lst.add(ShareAppItem.create(calberel.getTitle(), CALBEREL, getResources().getDrawable(calberel.getLogo())));
        }
        if (BuildConfig.USE_DROPBOX_SHARING)
            lst.add(ShareAppItem.create(getString(R.string.dropbox), DROPBOX, getResources().getDrawable(R.drawable.test)));
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> infos = getAvailableApps(pm);
        if (!infos.isEmpty()) {
            String appName;
            ApplicationInfo appInfo;
            for (ResolveInfo app : infos) {
                appName = app.loadLabel(pm).toString();
                appInfo = app.activityInfo.applicationInfo;
                String mainAppName = appInfo.loadLabel(pm).toString();
                // When an activity's label differs from its app's label, the app label is
                // appended, as in "Share (Mail)", so similar activities from different apps can be
                // told apart.
                if (!appName.equalsIgnoreCase(mainAppName))
                    appName += " (" + mainAppName + ")";
                // The package name is the payload, so two activities of one package report the
                // same value.
                lst.add(ShareAppItem.create(appName, app.activityInfo.packageName, app.loadIcon(pm)));
            }
        }
        listView.setAdapter(new ShareAppsAdapter(getActivity(), lst));

    }

    private List<ResolveInfo> getAvailableApps(PackageManager pm) {
        // Any count other than 1, including 0, queries ACTION_SEND_MULTIPLE.
        Intent intent = new Intent((mCountFiles == 1) ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        // Photos match only image/jpeg receivers, while anything else matches receivers of any
        // video type.
        intent.setType(forPhoto ? "image/jpeg" : "video/*");
        return pm.queryIntentActivities(intent, 0);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(COUNT_IMAGES_KEY, mCountFiles);
        outState.putBoolean(FOR_PHOTO_KEY, forPhoto);
    }

    @Override
    public void onClick(View v, BaseDialogFragment dialog) {
        // Only the cancel button is wired to this listener, so other ids are ignored.
        if (v.getId() == R.id.dialog_negative_button)
            dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        // The item is read from the parent view, so dismissing first does not affect the lookup.
        ShareAppItem item = (ShareAppItem) parent.getItemAtPosition(position);
        if (mOnAppSelectedListener != null)
            mOnAppSelectedListener.onAppSelected(item.packageName, forPhoto);
    }

    public interface OnAppSelectedListener {
        /**
         * The payload is either one of the constants above or a package name.
         */
        void onAppSelected(String payload, boolean forPhoto);
    }

    /**
     * The listener is not kept in saved state, so after recreation it must be set again or
     * selections are dropped.
     */
    public void setOnAppSelectedListener(OnAppSelectedListener onAppSelectedListener) {
        mOnAppSelectedListener = onAppSelectedListener;
    }
}
