/*
 * Dialog button handler that clears the calendar-dialog flag, removes managed dialog 9, then calls
 * the activity's onReady once the dialog is gone.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.DialogInterface;

class DialogConfirmListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;

    DialogConfirmListener(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.calendarDialogShowing = false;
        this.activity.removeDialog(9);
        this.activity.onReady();
    }
}
