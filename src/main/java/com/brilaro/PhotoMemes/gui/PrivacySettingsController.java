package com.brilaro.PhotoMemes.gui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.SettingItem;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.UserStore;

import java.util.ArrayList;

/**
 * Settings panel with two on/off rows, password lock and private photo, each followed by a guide
 * row and stored as booleans in the default shared preferences.
 */
public class PrivacySettingsController extends BaseSettingsPanel {

    public PrivacySettingsController(BaseActivity activity, PanelCallbacks c) {
        super(activity, c);
    }

    // row layout type for each position
    @Override
    public int getViewType(int position) {
        // Positions follow the row order built in updateItems: spacer, password lock, guide, spacer,
        // private photo, guide. Moving a row in updateItems means updating these cases.
        switch (position) {
            case 0:
            case 3:
                return 3;
            case 1:
            case 4:
                return 1;
            case 2:
            case 5:
                return 5;
            default:
                return 3;
        }
    }

    @Override
    public void onItemToggled(SettingItem item, int position, boolean checked, CompoundButton buttonView) {
        int val = checked ? 1 : 0;
        // Only a real change is acted on, so a refresh that reports the stored state again writes
        // nothing.
        if (item.state != val) {
            boolean valid = true;
            if (position == 1 && checked) {
                // the password lock needs a signed-in account
                UserStore us = CalendarModel.getInstance().getAccountState();
                // Turning the lock on needs an account with a sid whose type has bit 0 or bit 1
                // set. Turning it off is never blocked.
                if (us == null || us.getSid() == null || (us.getType() & 3) < 1) {
                    valid = false;
                    activityRef.get().showWarningDialog(null, R.string.error_no_account);
                }
            }
            if (valid) {
                item.state = val;
                // state is updated only when the preference is written, so the in-memory
                // state and the stored state stay in step.
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                e.putBoolean(item.key, checked);
                e.commit();
            }
            else {
                if (checked) {
                    //revert
                    activityRef.get().getHandler().post(() -> {
                            if (callbacks != null) {
                                callbacks.refreshItem(position);
                            }
                    });

                }
            }
        }
    }

    @Override
    public void updateItems(ArrayList<SettingItem> items) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Rows are added in the order getViewType expects, with the toggles at positions 1 and
        // 4.
        SettingItem item = new SettingItem();
        item.spacer = true;
        items.add(item);
        item = new SettingItem();
        item.key = "password_lock";
        item.options = appContext.getResources().getStringArray(R.array.setting_on_off);
        item.state = prefs.getBoolean("password_lock", false) ? 1 : 0;
        item.single = true;
        item.title = appContext.getString(R.string.ask_password);
        items.add(item);
        item = new SettingItem();
        item.spacer = true;
        item.value = appContext.getString(R.string.guid_ask_password);
        items.add(item);
        item = new SettingItem();
        item.spacer = true;
        items.add(item);
        item = new SettingItem();
        item.key = "private_photo";
        item.options = appContext.getResources().getStringArray(R.array.setting_on_off);
        item.state = prefs.getBoolean("private_photo", false) ? 1 : 0;
        item.single = true;
        item.title = appContext.getString(R.string.private_photo);
        items.add(item);
        item = new SettingItem();
        item.spacer = true;
        item.value = appContext.getString(R.string.guide_private_photo);
        items.add(item);
    }
}
