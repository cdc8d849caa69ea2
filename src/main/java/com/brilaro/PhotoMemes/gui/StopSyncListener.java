/*
 * On click, calls SyncSettingsAdapter.stopSync, which asks the application to stop syncing without
 * any account check.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class StopSyncListener implements View.OnClickListener {
    final SyncSettingsAdapter owner;
    StopSyncListener(SyncSettingsAdapter syncSettingsAdapter) {
        owner = syncSettingsAdapter;
    }

    @Override
    public void onClick(View view) {
        owner.stopSync();
    }
}
