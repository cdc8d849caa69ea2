/*
 * Shows exactly one editing panel of the owning CalendarListView when a toggle becomes checked:
 * the date picker for the alarm_date toggle, the time picker for alarm_time, and the text
 * container for any other toggle id. Unchecking is ignored, so the panels stay as the last checked
 * toggle set them.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;
import android.widget.CompoundButton;

import com.brilaro.PhotoMemes.R;

class AlarmToggleListener  implements CompoundButton.OnCheckedChangeListener {

    final CalendarListView owner;
    AlarmToggleListener(CalendarListView view) {
        owner = view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (buttonView.getId() == R.id.alarm_date) {
                owner.datePicker.setVisibility(View.VISIBLE);
                owner.timePicker.setVisibility(View.INVISIBLE);
                owner.textContainer.setVisibility(View.INVISIBLE);
            } else if (buttonView.getId() == R.id.alarm_time) {
                owner.datePicker.setVisibility(View.INVISIBLE);
                owner.timePicker.setVisibility(View.VISIBLE);
                owner.textContainer.setVisibility(View.INVISIBLE);
            } else {
                owner.datePicker.setVisibility(View.INVISIBLE);
                owner.timePicker.setVisibility(View.INVISIBLE);
                owner.textContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
