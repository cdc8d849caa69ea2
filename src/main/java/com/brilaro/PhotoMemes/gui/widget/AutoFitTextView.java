/*
 * Shrinks the text one pixel at a time until its wrapped layout fits the view's inner height. It
 * refits whenever the size, the text or the view's size changes. maxTextSize holds the size last
 * asked for, and each fit starts again from it.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that makes its text smaller, down to a third of the size it was given, until the
 * whole text fits inside the view.
 */
public class AutoFitTextView extends TextView {
	private float maxTextSize;
	private final TextPaint measurePaint = new TextPaint();

	public AutoFitTextView(Context context) {
		this(context, null);
	}

	public AutoFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// Records the requested size as the new upper bound before fitting.
		maxTextSize = getTextSize();
		fitText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText();
	}

	private void fitText() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Before layout the width is zero, so nothing is fitted until onSizeChanged runs.
		if (width <= 0 || height <= 0 || maxTextSize <= 0) {
			return;
		}
		CharSequence text = getText();
		float size = maxTextSize;
		measurePaint.set(getPaint());
		// Stops at the first size whose layout fits; if none fits, it ends at a third of the
		// maximum. Example: from 30 it tries 30, 29 and so on, and at worst ends at 10.
		while (size > maxTextSize / 3) {
			measurePaint.setTextSize(size);
			StaticLayout layout = new StaticLayout(text, measurePaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			if (layout.getHeight() <= height) {
				break;
			}
			size -= 1.0f;
		}
		// Calls the TextView method directly, so maxTextSize is kept and no second fit starts.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
