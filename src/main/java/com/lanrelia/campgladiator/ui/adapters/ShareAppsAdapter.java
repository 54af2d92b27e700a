/*
 * Binds ShareAppItem rows into the share_app_item layout and reuses recycled rows.
 */
package com.lanrelia.campgladiator.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrelia.campgladiator.R;

import java.util.List;

/**
 * The share dialog's rows: each item's icon and name.
 */
public class ShareAppsAdapter extends ArrayAdapter<ShareAppItem> {

    public ShareAppsAdapter(Context context, List<ShareAppItem> items) {
        // Resource id 0 is passed because getView inflates its own layout instead of
        // ArrayAdapter's default text row.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps no data from its old item, because both its icon and its name are
        // overwritten below.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.share_app_item, parent, false);
        ShareAppItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.share_app_icon)).setImageDrawable(item.icon);
        ((TextView) view.findViewById(R.id.share_app_name)).setText(item.name);
        return view;
    }
}
