/*
 * Click handler for the cancel button; a click stops ticking, plays sound 0 and calls the
 * recorder's onSaveFinished callback.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class CancelClickListener2 implements View.OnClickListener {
    final AudioRecorderView recorderView;

    CancelClickListener2(AudioRecorderView audioRecorderView) {
        this.recorderView = audioRecorderView;
    }

    @Override
    public void onClick(View v) {
        this.recorderView.onCancel();
    }
}
