/*
 * Styles the radio buttons of a group as a segmented control. The first, middle and last children
 * (or a lone child) each get their own drawable pair, combined into a state list: a tinted fill
 * when checked and a stroked outline when unchecked. Text colours are set for the pressed,
 * unchecked and checked states. Styling is applied after inflation and again whenever the colours
 * or tint change. Each child must be a Button, and each drawable resource must be a
 * GradientDrawable, because styleButton casts to both.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.brilaro.PhotoMemes.R;

public class SegmentedGroup extends RadioGroup {
	private int checkedTextColor = 0xFFFFFFFF;
	private int uncheckedTextColor = 0xFFEEEEEE;
	private int strokeColor = 0xFFFFFFFF;
	private final Resources resources = getResources();
	private int tintColor = resources.getColor(R.color.radio_button_selected_color);
	/**
	 * One density-independent pixel converted to pixels and truncated, so density 2 gives 2 and
	 * density 1.5 gives 1.
	 */
	private final int dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources
			.getDisplayMetrics());

	@SuppressWarnings("deprecation")
	private void updateButtons() {
		int count = super.getChildCount();
		if (count > 1) {
			View child = getChildAt(0);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			LayoutParams params2;
			// New params keep only the width, height and weight, so any other margins on the child
			// are replaced.
			params2 = new LayoutParams(params.width, params.height, params.weight);
			// A negative right margin equal to the border width makes neighbouring buttons
			// overlap, so a shared edge is drawn once instead of twice. The last child keeps its
			// own params.
			params2.setMargins(0, 0, -dividerWidth, 0);
			child.setLayoutParams(params2);
			styleButton(getChildAt(0), R.drawable.radio_checked_left, R.drawable.radio_unchecked_left);
			for (int i = 1; i < count - 1; i++) {
				styleButton(getChildAt(i), R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle);
				child = getChildAt(i);
				params = (LayoutParams) child.getLayoutParams();
				params2 = new LayoutParams(params.width, params.height, params.weight);
				params2.setMargins(0, 0, -dividerWidth, 0);
				child.setLayoutParams(params2);
			}
			styleButton(getChildAt(count - 1), R.drawable.radio_checked_right, R.drawable.radio_unchecked_right);
		} else if (count == 1) styleButton(getChildAt(0), R.drawable.radio_checked_default,
				R.drawable.radio_unchecked_default);
	}
	
	private void styleButton(View button, int checkedResource, int uncheckedResource) {
		// A ColorStateList uses the first state set that matches, so pressed gray wins over both
		// the checked and the unchecked colour.
		ColorStateList textList = new ColorStateList(new int[][] { {android.R.attr.state_pressed},
				{-android.R.attr.state_pressed, -android.R.attr.state_checked},
				{-android.R.attr.state_pressed, android.R.attr.state_checked} }, new int[] {0xff888888,
				uncheckedTextColor, checkedTextColor});
		((Button) button).setTextColor(textList);
		StateListDrawable backgroundStates;
		// mutate gives this button its own drawable state, so setting the colour or stroke does
		// not change other buttons that load the same resource.
		Drawable checked = resources.getDrawable(checkedResource).mutate();
		Drawable unchecked = resources.getDrawable(uncheckedResource).mutate();
		((GradientDrawable)checked).setColor(tintColor);
		((GradientDrawable)unchecked).setStroke(dividerWidth, strokeColor);
		backgroundStates = new StateListDrawable();
		backgroundStates.addState(new int[] {-android.R.attr.state_checked}, unchecked);
		backgroundStates.addState(new int[] {android.R.attr.state_checked}, checked);
		// setBackground exists from SDK level 16; older levels use the deprecated call.
		if (Build.VERSION.SDK_INT >= 16)
			button.setBackground(backgroundStates);
		else
			button.setBackgroundDrawable(backgroundStates);
	}

	/**
	 * Changes the unchecked text colour and the outline stroke only; the checked text colour and
	 * the fill tint stay as they were.
	 */
	public void setColors(int textColor, int color) {
		uncheckedTextColor = textColor;
		strokeColor = color;
		updateButtons();
	}

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SegmentedGroup(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updateButtons();
	}
	
	/**
	 * Sets the fill colour of checked buttons and restyles every child.
	 */
	public void setTintColor(int color) {
		tintColor = color;
		updateButtons();
	}
}
