/*
 * When the help hide animation ends, clears and resets it, drops the owner's hide listener, then
 * removes the help view from the home_root layout.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.brilaro.PhotoMemes.R;

class RemoveViewAnimationListener implements Animation.AnimationListener {
	final PhotoCalendarMain owner;

	RemoveViewAnimationListener(PhotoCalendarMain main) {
		owner = main;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		owner.helpView.clearAnimation();
		animation.reset();
		owner.helpHideListener = null;
		// The help view must be a direct child of home_root for this removal to take effect.
		RelativeLayout layout = (RelativeLayout) owner.findViewById(R.id.home_root);
		layout.removeView(owner.helpView);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
