/*
 * Opens the day behind a tapped search-result row; header rows map to no day and are ignored.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;
import android.widget.AdapterView;

import com.brilaro.PhotoMemes.engine.DayInfo;

class SearchResultClickListener implements AdapterView.OnItemClickListener {
	final SearchPanel panel;

	SearchResultClickListener(SearchPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DayInfo info = panel.resultAdapter.getDayInfo(position);
		if (info != null) {
			panel.openDay(info);
		}
	}
}
