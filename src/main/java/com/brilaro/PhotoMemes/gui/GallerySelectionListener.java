/*
 * Keeps the host activity's month label in step with the gallery. On each selection change it
 * takes the first month key of the chosen row and passes it on.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

class GallerySelectionListener implements AdapterView.OnItemSelectedListener {
    final MonthTimelineAdapter adapter;

    GallerySelectionListener(MonthTimelineAdapter t) {
        this.adapter = t;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Activity a = adapter.activityRef.get();
        // Skipped when the activity is gone or finishing, as the adapter holds it only weakly.
        if(a != null && !a.isFinishing()) {
            int monYear = adapter.rows.get(position).get(0);
            ((CalendarMonthActivity)a).setMonthLabel(monYear);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
