package com.lanrelia.campgladiator.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

// TODO(issue 5): skeleton of the called members only; the issue fills in the real adapter.
public class ShareAppsAdapter extends ArrayAdapter<ShareAppItem> {

    public ShareAppsAdapter(Context context, List<ShareAppItem> items) {
        super(context, 0, items);
        throw new UnsupportedOperationException("TODO");
    }
}
