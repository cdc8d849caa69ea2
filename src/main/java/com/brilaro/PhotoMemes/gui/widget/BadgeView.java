/*
 * Shows a count as text and hides the view, taking no layout space, when the count is zero or
 * negative; the text is updated either way.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A small count label that shows itself only while the count is above zero.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateVisibility(int count) {
		setText(String.valueOf(count));
		setVisibility(count > 0 ? VISIBLE : GONE);
	}
}
