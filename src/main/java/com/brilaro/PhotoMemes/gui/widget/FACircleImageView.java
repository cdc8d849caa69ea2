/*
 * FAImageView variant whose inner image view is a CircleImageView with a white border of two dp
 * rounded to pixels, e.g. density 3 gives 6 px.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.brilaro.PhotoMemes.util.ScreenLayout;

public class FACircleImageView extends FAImageView {

	public FACircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FACircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FACircleImageView(Context context) {
		super(context);
	}

	@Override
	protected void createImageView(Context context) {
		CircleImageView cv = new CircleImageView(context);
		cv.setBorderWidth((int) (2 * ScreenLayout.densityFactor + 0.5));
		cv.setBorderColor(Color.WHITE);
		imageView = cv;
	}
}
