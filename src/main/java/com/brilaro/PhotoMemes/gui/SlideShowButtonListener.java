/*
 * Dispatches taps on slide-show buttons by the Integer stored in each view's tag, 1 through 7, to
 * one activity action each; a tag outside that range does nothing.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class SlideShowButtonListener implements View.OnClickListener {

	final SlideShowActivity activity;
	
	SlideShowButtonListener(SlideShowActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// Unboxing requires every button wired to this listener to carry an Integer tag.
		switch ((int) (Integer) v.getTag()) {

		case 1:
			activity.setTransitionFade();
			break;

		case 2:
			activity.openMap();
			break;

		case 3:
			activity.setTransitionKenBurns();
			break;

		case 4:
			activity.openAddMenu();
			break;

		case 5:
			activity.refreshCalendar();
			break;
			
		case 6:
			activity.onBackRequested();
			break;
			
		case 7:
			activity.togglePlayPause();
			break;
		}
	}	

}
