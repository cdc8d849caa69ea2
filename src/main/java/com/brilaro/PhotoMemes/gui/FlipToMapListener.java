/*
 * When the flip to the map ends, posts a task on the controller's handler that brings the map to
 * the front and clears both views' animations.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.animation.Animation;

class FlipToMapListener implements Animation.AnimationListener
{
	final MonthMapController owner;
	
	FlipToMapListener(MonthMapController owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) 
	{		
		// The task is kept on the controller after first use, so release can remove a pending run
		// from the handler queue.
		if (owner.mapShownRunnable == null)
			owner.mapShownRunnable = new Runnable() {
				@Override
				public void run() 
				{
					owner.resetMapViews();
				}};
		owner.handler.post(owner.mapShownRunnable);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}
	
} // end class FlipToMapListener
