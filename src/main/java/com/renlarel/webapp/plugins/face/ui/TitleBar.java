/*
 * Lays out two text views side by side. The left one shows an optional image before its text and
 * takes clicks, and the title fills the remaining width with centred text. Each setter forwards to
 * one of the two views.
 */
package com.renlarel.webapp.plugins.face.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar with a left item (image and text) that takes clicks, and a title.
 */
public class TitleBar extends LinearLayout {
    private final TextView mLeftText;
    private final TextView mTitleText;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        mLeftText = new TextView(context);
        mLeftText.setGravity(Gravity.CENTER_VERTICAL);
        // The padding values are raw pixels.
        mLeftText.setPadding(24, 0, 24, 0);
        mTitleText = new TextView(context);
        mTitleText.setGravity(Gravity.CENTER);
        addView(mLeftText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // A width of 0 with weight 1 gives the title all the space left after the left item.
        addView(mTitleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setLeftImageResource(int resId) {
        mLeftText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setLeftTextColor(int color) {
        mLeftText.setTextColor(color);
    }

    public void setLeftClickListener(OnClickListener listener) {
        mLeftText.setOnClickListener(listener);
    }

    public void setTitle(CharSequence title) {
        mTitleText.setText(title);
    }

    public void setTitleColor(int color) {
        mTitleText.setTextColor(color);
    }

    public void setTitleSize(float size) {
        // setTextSize takes scaled pixels, so a size such as 20f follows the user's font scale.
        mTitleText.setTextSize(size);
    }
}
