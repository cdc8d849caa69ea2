/*
 * Fills the general settings list with a sound-effect on/off toggle and, for a signed-in account
 * whose type has either of its two low bits set, a notification settings entry. Toggles are saved
 * as 0 or 1 ints in the default shared preferences under the item's key. Releasing the panel makes
 * the sound player refresh its sound setting.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.SettingItem;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.util.SoundPlayer;

import java.util.ArrayList;

public class SettingsListMenu extends BaseSettingsPanel {

	public SettingsListMenu(BaseActivity parent) {
		super(parent, null);
	}
	
	@Override
	public int getViewType(int Type) {
		switch(Type){
		case 1:
			return 1;
		case 3:
			return 0;
		default :			
			return 3;
		}
	}
	
	@Override
	public void onItemClick(SettingItem item, int type) {
		switch (type) {
			case 3 : {
				Intent brdIntent = new Intent();							
				brdIntent.setAction("com.brilaro.PhotoMemes.action.SHOW_NOTIFICATION_SETTING");				
				brdIntent.putExtra("title", appContext.getString(R.string.setting_notification));
				activityRef.get().startActivityForResult(brdIntent, 35);				
			}
			break; 
			}
	}
		
	@Override
	public void onItemToggled(SettingItem item, int type, boolean toggled, CompoundButton cb) {		
		// Writes only when the state changes, so toggling to the value already held does no
		// preference write; commit saves synchronously.
		int value = toggled ? 1 : 0;
		if(item.state != value) {
			item.state = value;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
			editor.putInt(item.key, value  != 0 ? 1 : 0);
			editor.commit();
		}
	}
		
	@Override
	public void updateItems(ArrayList<SettingItem> items) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
		
		//sound
		SettingItem divider = new SettingItem();
		divider.divider=true;
		items.add(divider);
		SettingItem sounds = new SettingItem();
		sounds.isSetting = true;
		sounds.isAction = false;
		sounds.key = "sound effect";
		sounds.title = appContext.getString(R.string.setting_sound_effect);
		sounds.options = appContext.getResources().getStringArray(
				R.array.setting_on_off);
		sounds.state = settings.getInt(sounds.key, 1);
		
		items.add(sounds);
		
		UserStore account = CalendarModel.getInstance().getAccountState();
		// (type & 3) >= 1 holds when either low bit is set: type 2 gives 2 and passes, type 4
		// gives 0 and fails.
		if(account != null && account.getSid() != null && (account.getType() & 3) >= 1) {
			
			//push notification
			SettingItem divider2 = new SettingItem();
			divider2.divider=true;
			items.add(divider2);
			
			// The notification entry has no key, so nothing is read from preferences for it.
			SettingItem notificationButton = new SettingItem();
			notificationButton.isSetting = true;
			notificationButton.isAction = true;
			notificationButton.title = appContext.getString(R.string.setting_notification);
			items.add(notificationButton);
			
		}
		 
		
	}
	
	@Override
	public void release() {
		super.release();
		// Runs after the base release, so the sound player refreshes its setting after any sound
		// effect value that onItemToggled saved.
		SoundPlayer.getInstance().refreshSoundSetting();
	}
	
}
