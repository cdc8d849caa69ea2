/*
 * Restores the search header on any focus change of the input, gained or lost. It shows the clear
 * button by text content and the mood button with its tag icon, then places and shows the close
 * button.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

import com.brilaro.PhotoMemes.R;

class SearchFocusListener implements View.OnFocusChangeListener {
	final SearchPanel panel;
	SearchFocusListener(SearchPanel panel){
		this.panel = panel;
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		String s = panel.searchInput.getText().toString().trim();
		if (s.length() > 0) {
			panel.clearButton.setVisibility(View.VISIBLE);
		} else {
			panel.clearButton.setVisibility(View.INVISIBLE);
		}
		panel.headerView.setVisibility(View.VISIBLE);

		
		panel.moodButton.setImageResource(R.drawable.tag);
		panel.moodButton.setVisibility(View.VISIBLE);

		// Mode 3 pins the close button to the bottom while results show; mode 6 puts it under the
		// header.
		if (panel.resultList.getVisibility() == View.VISIBLE) {
			panel.applyCloseButtonLayout(3);
		} else {
			panel.applyCloseButtonLayout(6);
		}
		panel.closeButton.setVisibility(View.VISIBLE);
	}
}
