package com.brilaro.PhotoMemes.gui;

import android.view.View;
import android.view.animation.Animation;

import com.brilaro.PhotoMemes.R;

class HelpHandAnimationListener implements Animation.AnimationListener {
	final PhotoCalendarMain owner;

	HelpHandAnimationListener(PhotoCalendarMain main) {
		owner = main;
	}

	@Override
	public void onAnimationEnd(Animation pinchAnimation) {
		// Once the show animation ends, the hand is revealed and the help is hidden 4000 ms later
		// by helpRunnable.
		owner.helpView.clearAnimation();
		pinchAnimation.reset();
		// The listener reference is dropped so the finished animation is not handled again.
		owner.helpShowListener = null;
		View helpHand = owner.helpView.findViewById(R.id.help_hand);
		helpHand.setVisibility(View.VISIBLE);
		owner.helpView.postDelayed(owner.helpRunnable, 4000);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation pinchAnimation) {
	}
}
