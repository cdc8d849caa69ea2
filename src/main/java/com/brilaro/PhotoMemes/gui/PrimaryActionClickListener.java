package com.brilaro.PhotoMemes.gui;

import android.view.View;

class PrimaryActionClickListener implements View.OnClickListener {
    final BaseActivity activity;

    PrimaryActionClickListener(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    @Override
    public void onClick(View v) {
        // A click on the primary action is handled entirely by the activity.
        this.activity.checkPassword();
    }
}
