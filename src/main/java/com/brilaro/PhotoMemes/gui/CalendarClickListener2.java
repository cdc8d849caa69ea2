/*
 * Click handler for the top-left button; a click reports that button's global rectangle through
 * the recorder's onCalendarRect callback.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class CalendarClickListener2 implements View.OnClickListener {
    final AudioRecorderView recorderView;

    CalendarClickListener2(AudioRecorderView audioRecorderView) {
        this.recorderView = audioRecorderView;
    }

    @Override
    public void onClick(View v) {
        this.recorderView.notifyCalendarRect();
    }
}
