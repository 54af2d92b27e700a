package com.lanrelia.campgladiator.ui.dialogs;

import android.support.v4.app.DialogFragment;
import android.view.View;

// TODO(issue 5): skeleton of the called members only; the issue fills in the real dialog.
public class BaseDialogFragment extends DialogFragment {

    public interface DialogOnClickListener {
        void onClick(View v, BaseDialogFragment dialog);
    }

    public void setTitle(int title) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setDialogBody(int layout) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setNegativeButton(int text, DialogOnClickListener listener) {
        throw new UnsupportedOperationException("TODO");
    }

    public View findViewById(int id) {
        throw new UnsupportedOperationException("TODO");
    }
}
