/*
 * Wraps a layout in a window centred on the screen. The given view ids all share one click
 * handler, which dismisses the dialog and then calls the optional listener with the clicked view,
 * so the listener tells items apart by view id.
 */
package com.renlarel.webapp.plugins.face.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

/**
 * A dialog showing a layout in the middle of the screen; a click on one of the given views
 * closes it and goes to the listener.
 */
public class CenterDialog extends Dialog implements View.OnClickListener {
    private OnCenterItemClickListener mListener;

    public CenterDialog(Context context, int layoutResID, int[] listenedItems) {
        super(context);
        setContentView(layoutResID);
        getWindow().setGravity(Gravity.CENTER);
        // Every id must exist in the layout; otherwise findViewById returns null and this call
        // throws.
        for (int id : listenedItems) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        dismiss();
        if (mListener != null) {
            mListener.OnCenterItemClick(this, view);
        }
    }

    public interface OnCenterItemClickListener {
        void OnCenterItemClick(CenterDialog dialog, View view);
    }
}
