package com.brilaro.PhotoMemes.gui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Posts the show task to the photo view once the animation ends.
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
			view.showTask = new Runnable() {
				@Override
				public void run() {
					// The task may run after the photo view is cleared, so it checks for null
					// first.
					if (view.photoView != null) {
						view.photoView.setVisibility(View.VISIBLE);
						view.photoView.invalidate();
					}
				}
			};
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
