/*
 * When the flip back to the content view ends, posts a task on the controller's handler that takes
 * the map view out of the container.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.animation.Animation;

class FlipToContentListener implements Animation.AnimationListener
{
	final MonthMapController owner;
	
	FlipToContentListener(MonthMapController owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) 
	{ 
		// The task is built once and kept on the controller, so the controller's release can drop
		// a pending run from the handler queue.
		if (owner.mapHiddenRunnable == null)
			owner.mapHiddenRunnable = new Runnable() {
				@Override
				public void run() 
				{
					owner.removeMapView();
				}};
		owner.handler.post(owner.mapHiddenRunnable);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}
	
} // end class FlipToContentListener
