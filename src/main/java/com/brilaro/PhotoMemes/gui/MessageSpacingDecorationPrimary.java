/*
 * Sets the horizontal gaps of message items in a RecyclerView. Every item gets 8 pixels on each
 * side, except the first: its left gap centres a 320 dp item across the screen's short side.
 */
package com.brilaro.PhotoMemes.gui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brilaro.PhotoMemes.util.ScreenLayout;

class MessageSpacingDecorationPrimary extends RecyclerView.ItemDecoration
{
	final MessageActivity activity;
	
	MessageSpacingDecorationPrimary(MessageActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, 
			RecyclerView parent, RecyclerView.State state) 
	{
		int childIndex = parent.getChildAdapterPosition(view);
		int shortPixel;
		// Example: shortSidePx 1080 and densityFactor 3.0 give 960 pixels for 320 dp (the 0.5
		// rounds the value), so (1080 - 960) / 2 = 60 pixels.
		shortPixel = (ScreenLayout.shortSidePx - (int)(320.0f * ScreenLayout.densityFactor + 0.5)) / 2;
		
		if (childIndex == 0)
			outRect.set(shortPixel, 0, 8, 0);
		else
			outRect.set(8, 0, 8, 0);
	}
	
} // end class MessageSpacingDecorationPrimary
