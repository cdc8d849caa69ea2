/*
 * Click handler for the bell button; a click reports the tag button's global rectangle through the
 * recorder's onTagRect callback.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class BellClickListener implements View.OnClickListener {
    final AudioRecorderView recorderView;

    BellClickListener(AudioRecorderView audioRecorderView) {
        this.recorderView = audioRecorderView;
    }

    @Override
    public void onClick(View v) {
        this.recorderView.notifyTagRect();
    }
}
