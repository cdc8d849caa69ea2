/*
 * Dialog button handler that clears the activity's calendar-dialog flag and removes managed dialog
 * 9, without calling onReady as the confirm handler does.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;

    DialogCancelListener(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.calendarDialogShowing = false;
        this.activity.removeDialog(9);
    }
}
