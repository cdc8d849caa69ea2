/*
 * Sets up the album grid once its width is known. This runs only while the adapter reports zero
 * columns and the grid width is positive; it then sets two columns and a cell width.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.ViewTreeObserver;

import com.brilaro.PhotoMemes.util.ScreenLayout;

class AlbumGridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	final AlbumPickerActivity activity;

	AlbumGridLayoutListener(AlbumPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		// Layout cols by width
		if (activity.albumAdapter.getColumnCount() == 0) {
			int layoutWidth = activity.albumGrid.getWidth();
			if (layoutWidth > 0) {
				int spacing = (int)(4 * ScreenLayout.densityFactor + 0.5);
				// Two columns with spacing on both sides and between them
				int columnWidth = (layoutWidth - spacing * 3) / 2;
				activity.albumGrid.setNumColumns(2);
				activity.albumAdapter.setColumnCount(2);
				activity.albumAdapter.setCellSize(columnWidth);
			}
		}
	}
}
