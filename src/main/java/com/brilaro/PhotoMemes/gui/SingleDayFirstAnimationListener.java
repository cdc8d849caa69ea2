package com.brilaro.PhotoMemes.gui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Posts the hide task to the photo view once the animation ends.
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
			view.hideTask = new Runnable() {
				@Override
				public void run() {
					view.photoView.setVisibility(View.INVISIBLE);
					view.photoView.invalidate();
					view.setBlind(0);
					view.contentView.startAnimation(view.showAnimation);
				}
			};
		}
		// Posting runs the hide after this callback returns. The task then hides the photo, clears
		// the blind and starts the content show animation.
		view.photoView.post(view.hideTask);
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}

}
