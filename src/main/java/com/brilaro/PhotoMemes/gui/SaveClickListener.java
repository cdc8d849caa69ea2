/*
 * Click handler for the accept button; a click fixes the ring at the recorded length, returns to
 * idle, plays sound 1 and reports onRecordStopped.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class SaveClickListener implements View.OnClickListener {
    final AudioRecorderView recorderView;

    SaveClickListener(AudioRecorderView audioRecorderView) {
        this.recorderView = audioRecorderView;
    }

    @Override
    public void onClick(View v) {
        this.recorderView.onSave();
    }
}
