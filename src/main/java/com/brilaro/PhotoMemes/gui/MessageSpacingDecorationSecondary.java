/*
 * Sets the horizontal gaps of message items in a RecyclerView. Every item gets 8 pixels on each
 * side, except the first: its left gap centres a 320 dp item across the screen's long side.
 */
package com.brilaro.PhotoMemes.gui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brilaro.PhotoMemes.util.ScreenLayout;

class MessageSpacingDecorationSecondary extends RecyclerView.ItemDecoration
{
	final MessageActivity activity;
	
	MessageSpacingDecorationSecondary(MessageActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, 
			RecyclerView parent, RecyclerView.State state) 
	{
		int index = parent.getChildAdapterPosition(view);
		int longPixel;
		// Example: longSidePx 1920 and densityFactor 3.0 give 960 pixels for 320 dp, so (1920 -
		// 960) / 2 = 480 pixels.
		longPixel = (ScreenLayout.longSidePx - (int)(320.0f * ScreenLayout.densityFactor + 0.5)) / 2;

		if (index == 0)
			outRect.set(longPixel, 0, 8, 0);
		else
			outRect.set(8, 0, 8, 0);
	}

} // end class MessageSpacingDecorationSecondary
