package com.lanrelia.campgladiator.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.List;

// TODO(issue 5): skeleton of the called members only; the issue fills in the real adapter.
public class ShareImageAdapter extends BaseAdapter {

    public ShareImageAdapter(Activity activity, List<File> files, boolean isPhoto) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public int getCount() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public File getItem(int position) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public long getItemId(int position) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException("TODO");
    }
}
