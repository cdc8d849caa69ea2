package com.brilaro.PhotoMemes.gui;

import android.view.animation.Animation;

/**
 * Posts the task that finishes the flip back to the photo once the animation ends.
 */
class SingleDayAnimationListener implements Animation.AnimationListener {

	final SingleDayView view;
	
	SingleDayAnimationListener(SingleDayView view) {
		this.view = view;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// The show task is built once and reused, so repeated animation ends post the same
		// runnable.
		if (view.showTask == null) {
			view.showTask = new SingleDayView$3$1(this);
		}
		view.photoView.post(view.showTask);
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}

}
