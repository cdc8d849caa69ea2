/*
 * Handles changes in the sync-mode radio group. It maps the checked button to a mode number and
 * passes that mode to CalendarModel.syncCalendar, but only when an account is active. It then
 * rewrites the guide text in the owner's settings row at position 1.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;
import android.widget.RadioGroup;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.UserStore;

class SyncModeListener implements RadioGroup.OnCheckedChangeListener
{
    final SyncSettingsAdapter owner;
    
    SyncModeListener(SyncSettingsAdapter syncSettingsAdapter) {
        owner = syncSettingsAdapter;
    }
    
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedRadio)
    {
        // Mode 0 is the default, so switch_off or any unknown id gives 0; switch_wifi gives 1 and
        // switch_on gives 2.
        int syncCount = 0;
        if (checkedRadio == R.id.switch_wifi) {
            syncCount = 1;
        } else if (checkedRadio == R.id.switch_on) {
            syncCount = 2;
        }
        
        UserStore accountState = CalendarModel.getInstance().getAccountState();
        // This is the active-account test used throughout SyncSettingsAdapter: the account has a
        // session id and either of the two low type bits set.
        if (accountState != null && accountState.getSid() != null
                && (accountState.getType() & 3) >= 1) {
            CalendarModel.getInstance().syncCalendar(syncCount);
        }

        // Row 1 holds the guide text. A null view from getItemView skips the update, but the mode
        // has already been applied above.
        View view = this.owner.callbacks.getItemView(1);
        if (view != null) {
            this.owner.updateSyncOption(view, syncCount, 1);
        }
    }
}
