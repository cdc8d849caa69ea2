/*
 * Empties the search panel's input field when its clear button is clicked.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class SearchClearListener implements View.OnClickListener {
	final SearchPanel panel;
	
	SearchClearListener(SearchPanel panel){
		this.panel = panel;
	}
	
	@Override
	public void onClick(View v) {
		panel.searchInput.setText(null);
	}
}
