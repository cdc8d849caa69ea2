/*
 * Click handler for the tag button; a click reports that button's global rectangle through the
 * recorder's onTrashRect callback.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class TagClickListener2 implements View.OnClickListener {
    final AudioRecorderView recorderView;

    TagClickListener2(AudioRecorderView audioRecorderView) {
        this.recorderView = audioRecorderView;
    }

    @Override
    public void onClick(View v) {
        this.recorderView.notifyTrashRect();
    }
}
