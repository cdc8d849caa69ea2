/*
 * Click handler for the trash-icon button; a click clears progress, recorded seconds and ring, and
 * restores the empty recording screen.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class ResetClickListener implements View.OnClickListener {
    final AudioRecorderView recorderView;

    ResetClickListener(AudioRecorderView audioRecorderView) {
        this.recorderView = audioRecorderView;
    }

    @Override
    public void onClick(View v) {
        this.recorderView.resetRecording();
    }
}
