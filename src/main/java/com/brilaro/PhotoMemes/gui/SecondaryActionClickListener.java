package com.brilaro.PhotoMemes.gui;

import android.view.View;

class SecondaryActionClickListener implements View.OnClickListener {
    final BaseActivity activity;

    SecondaryActionClickListener(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    @Override
    public void onClick(View v) {
        // A click on the secondary action is handled entirely by the activity.
        this.activity.onForgotPassword();
    }
}
