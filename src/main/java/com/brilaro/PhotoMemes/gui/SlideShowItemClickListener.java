/*
 * Forwards gallery item clicks to the slide-show activity, passing the row id first and the
 * position second to seekToSlide.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;
import android.widget.AdapterView;

class SlideShowItemClickListener implements AdapterView.OnItemClickListener {

	final SlideShowActivity activity;
	
	SlideShowItemClickListener(SlideShowActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	activity.seekToSlide(id, position);
    }	

}
