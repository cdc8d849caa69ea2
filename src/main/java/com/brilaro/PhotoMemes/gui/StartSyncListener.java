/*
 * On click, calls SyncSettingsAdapter.startSync, which checks the account and battery before
 * asking for a sync.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class StartSyncListener implements View.OnClickListener {
    final SyncSettingsAdapter owner;
    StartSyncListener(SyncSettingsAdapter syncSettingsAdapter) {
        owner = syncSettingsAdapter;
    }
    @Override
    public void onClick(View view) {
        owner.startSync();
    }
}
