package com.lanrelia.campgladiator.ui.dialogs;

import android.support.v4.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;

// TODO(issue 5): skeleton of the called members only; the issue fills in the real dialog.
public class DropboxDialog extends DialogFragment {

    public static DropboxDialog newInstance(ArrayList<File> files) {
        throw new UnsupportedOperationException("TODO");
    }
}
