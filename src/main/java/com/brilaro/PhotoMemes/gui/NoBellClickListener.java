/*
 * Click handler for the no-bell button; a click makes the host transparent, hides this button and
 * sets the tag icon from hasTag.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class NoBellClickListener implements View.OnClickListener {
    final AudioRecorderView recorderView;

    NoBellClickListener(AudioRecorderView audioRecorderView) {
        this.recorderView = audioRecorderView;
    }

    @Override
    public void onClick(View v) {
        this.recorderView.toggleTag();
    }
}
