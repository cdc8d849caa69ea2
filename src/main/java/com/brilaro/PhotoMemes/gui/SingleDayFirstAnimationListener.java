package com.brilaro.PhotoMemes.gui;

import android.view.animation.Animation;

/**
 * Posts the task that finishes the flip to the web view once the animation ends.
 */
class SingleDayFirstAnimationListener implements Animation.AnimationListener {

	final SingleDayView view;
	
	SingleDayFirstAnimationListener(SingleDayView view) {
		this.view = view;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// The hide task is built once and then reused for every later animation end.
		if (view.hideTask == null) {
			view.hideTask = new SingleDayView$2$1(this);
		}
		// Posting runs the task after this callback returns; it then finishes the flip to the web
		// view.
		view.photoView.post(view.hideTask);
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}

}
