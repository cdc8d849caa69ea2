/*
 * A FrameLayout that keeps a pivot point, centred at 0.5, 0.5 by default, and offsets. Only the
 * pivot can be changed, and changing it also toggles whether the view is clickable.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CalendarView extends FrameLayout {
	private float pivotX = 0.5f;
	private float pivotY = 0.5f;
	private float offsetX = 0;
	private float offsetY = 0;

	public CalendarView(Context context) {
		super(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPivot(final float x, final float y) {
		this.pivotX = x;
		this.pivotY = y;
		// Clickable only while pivotX is below 1.0, so 0.5 keeps it clickable and 1.0 turns
		// clicking off.
		this.setClickable(pivotX < 1.0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
}
