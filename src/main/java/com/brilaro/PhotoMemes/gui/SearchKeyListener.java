/*
 * Keeps the search panel's clear button visible only while the trimmed input is non-empty,
 * checking on every key release.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.KeyEvent;
import android.view.View;

class SearchKeyListener implements View.OnKeyListener {
	
	final SearchPanel panel;
	
	SearchKeyListener(SearchPanel panel){
		this.panel = panel;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_ENTER) {
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			String t = panel.searchInput.getText().toString()
					.trim();
			if (t.length() > 0) {
				panel.clearButton.setVisibility(View.VISIBLE);
			} else {
				panel.clearButton.setVisibility(View.INVISIBLE);
			}
		}
		// Never consumes a key, so the field still receives all typing.
		return false;
	}	
}
