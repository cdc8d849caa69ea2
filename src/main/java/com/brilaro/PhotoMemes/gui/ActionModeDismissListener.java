/*
 * Clears the activity's actionMode field when the popup menu is dismissed, so the activity holds
 * no reference to an open menu.
 */
package com.brilaro.PhotoMemes.gui;

class ActionModeDismissListener implements android.support.v7.widget.PopupMenu.OnDismissListener {
    final BaseActivity activity;

    ActionModeDismissListener(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    @Override
    public void onDismiss(android.support.v7.widget.PopupMenu mode) {
        this.activity.actionMode = null;
    }
}
