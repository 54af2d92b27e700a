/*
 * Gives dialogs a common frame: the dialog_base layout as content, no window title bar, and a
 * window as wide as the screen.
 */
package com.lanrelia.campgladiator.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanrelia.campgladiator.R;

/**
 * A dialog made of a title, a body layout that subclasses set, and a negative button. The setters
 * work once the view exists (from onActivityCreated on).
 */
public class BaseDialogFragment extends DialogFragment {

    public interface DialogOnClickListener {
        void onClick(View v, BaseDialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The frame has its own dialog_title view, so the window's title bar is removed; this must
        // happen before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The width fills the screen and the height wraps the body; this is applied again each
        // time the dialog starts.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_base, container, false);
    }

    public void setTitle(int title) {
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
    }

    public void setDialogBody(int layout) {
        ViewGroup body = (ViewGroup) findViewById(R.id.dialog_body);
        // Old body views are removed first, so a second call replaces the body instead of stacking
        // layouts.
        body.removeAllViews();
        LayoutInflater.from(getActivity()).inflate(layout, body, true);
    }

    public void setNegativeButton(int text, final DialogOnClickListener listener) {
        Button button = (Button) findViewById(R.id.dialog_negative_button);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets this dialog so it can dismiss it; the button does not close
                // the dialog by itself.
                listener.onClick(v, BaseDialogFragment.this);
            }
        });
    }

    public View findViewById(int id) {
        // getView() is null before onCreateView and after the view is destroyed, so every setter
        // fails at those times.
        return getView().findViewById(id);
    }
}
