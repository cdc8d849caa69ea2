/*
 * Builds and drives the notification settings list. updateItems reads three stored numbers and the
 * vibrate preference into a fixed sequence of eighteen rows, and the click, toggle and result
 * handlers write changes back, updating both row models and any row views the list returns. Rows
 * are mostly reached by fixed index, so getViewType, onItemToggled and onExtraResult depend on the
 * exact order updateItems builds. Delivery is a bit mask of four notification kinds, silence packs
 * start and end times as hhmm, and sound is one of three codes mapped to a list picker index.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.engine.SettingItem;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class NotificationSettings extends BaseSettingsPanel {

	public NotificationSettings(BaseActivity activity, PanelCallbacks callbacks) {
		super(activity, callbacks);
	}

	@Override
	public int getViewType(int position) {
		// view type of the row at this position
		int t = 1;
		// Row types follow the fixed order built in updateItems; adding or moving a row there means
		// updating every index here, in onItemToggled and in onExtraResult.
		if(position == 0 || position == 2 || position == 8 || position == 7 || position == 12 || position == 14) {
			// Type 3 covers the blank and titled header rows.
			t = 3;
		} else if(position == 13 || position == 17) {
			// Type 5 covers the two guide text rows.
			t = 5;
		} else if(position != 1 && position != 3 && position != 4 && position != 5 && position != 6 && position != 9 && position != 15){
			// Rows 10, 11 and 16, the value rows that open a picker, get type 0, as does any
			// position past 17; the listed on/off rows keep 1.
			t = 0;
		}
		return t;
	}

	@Override
	public void updateItems(ArrayList<SettingItem> items) {
		SettingItem it;
		// A key missing from the map falls back to the defaults below; a stored value that is not
		// an integer makes Integer.valueOf throw.
		HashMap<String, String> settings = PhotoDatabase.loadSettings(appContext);
		String s;
		// silence period is stored as end * 10000 + start, both as hhmm
		int set = settings.get("notification_silence") != null ? Integer.valueOf(settings.get("notification_silence")) : 22000800;
		// The sound default is neither 2400 nor 0, so it maps to the middle sound_period entry,
		// index 1.
		int snd = settings.get("notification_sound") != null ? Integer.valueOf(settings.get("notification_sound")) : 22000800;
		// The default 15 is 1 + 2 + 4 + 8, so every kind bit is set and all four kinds start on.
		int push = settings.get("notification_delivery") != null ? Integer.valueOf(settings.get("notification_delivery")) : 15;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(appContext);
		boolean vibrate = p.getBoolean("vibrate", true);

		it = new SettingItem();//0, push notification
		it.isHeader = true;
		items.add(it);
		
		it = new SettingItem();
		it.isSingle = true;
		it.hasIcon = false;
		it.title = appContext.getString(R.string.push_notification);
		it.options = appContext.getResources().getStringArray(R.array.setting_on_off);
		// Any nonzero mask reads as on; onItemToggled saves this row with the four kinds below it.
		it.state = push == 0 ? 0 : 1;
		items.add(it);

		it = new SettingItem();//2, notification type
		it.isHeader = true;
		it.value = appContext.getString(R.string.notification_type);
		items.add(it);
		
		it = new SettingItem();//3, notification type - new friend
		it.isSingle = false;
		it.isFirst = true;
		it.title = appContext.getString(R.string.notification_new_friend);
		it.options = appContext.getResources().getStringArray(R.array.setting_on_off);
		it.state = (push & 1) == 0 ? 0 : 1;
		items.add(it);		
		
		it = new SettingItem();//4, notification type - new calendar
		it.isSingle = false;
		it.isFirst = false;
		it.title = appContext.getString(R.string.notification_new_calendar);
		it.options = appContext.getResources().getStringArray(R.array.setting_on_off);
		it.state = (push & 2) == 0 ? 0 : 1;
		items.add(it);
		
		it = new SettingItem();//5, notification type - new chat
		it.isSingle = false;
		it.isFirst = false;
		it.title = appContext.getString(R.string.notification_new_chat);
		it.options = appContext.getResources().getStringArray(R.array.setting_on_off);
		// Chat reads bit value 8 while content (row 6) reads 4, so bit order differs from row
		// order.
		it.state = (push & 8) == 0 ? 0 : 1;
		items.add(it);		
		
		it = new SettingItem();//6, notification type - new content
		it.isSingle = false;
		it.isLast = true;
		it.title = appContext.getString(R.string.notification_new_content);
		it.options = appContext.getResources().getStringArray(R.array.setting_on_off);
		it.state = (push & 4) == 0 ? 0 : 1;
		items.add(it);		

		it = new SettingItem();//7, notification period
		it.isHeader = true;
		items.add(it);

		it = new SettingItem();//8, notification period
		it.isHeader = true;
		it.value = appContext.getString(R.string.notification_period);
		items.add(it);

		it = new SettingItem();//9, notification period - whole day
		it.isSingle = false;
		it.isFirst = true;
		it.title = appContext.getString(R.string.notification_whole_day);
		it.options = appContext.getResources().getStringArray(R.array.setting_on_off);
		// Whole day is on exactly when the stored silence is 0; the key lets onItemToggled
		// recognise this row.
		it.state = set == 0  ? 1 : 0;
		it.key = "notification_silence";
		items.add(it);

		SimpleDateFormat sdf = MemeUtils.getTimeFormat(appContext);
		Calendar c = GregorianCalendar.getInstance();
        // Only hour and minute are replaced below; the date part stays at the current time.
        c.setTimeInMillis(System.currentTimeMillis());
		it = new SettingItem();//10, notification period - start time
		it.isSingle = false;
		it.isFirst = false;
		it.hasIcon = true;
		it.title = appContext.getString(R.string.notification_start_time);
		// Start is the low four digits: with the default, 22000800 % 10000 = 800, so hour 8 and
		// minute 0.
		int mins = set % 10000;
		c.set(Calendar.HOUR_OF_DAY, mins / 100);
		c.set(Calendar.MINUTE, mins % 100);
		s = sdf.format(c.getTime());
		it.value = s;
		it.key = "silence_start";
		// rawValue keeps the hhmm number that onItemClick passes to the picker and onExtraResult
		// compares and packs.
		it.rawValue = String.valueOf(mins);
		items.add(it);		

		it = new SettingItem();//11, notification period - end time
		it.isSingle = false;
		it.isLast = true;
		it.hasIcon = true;
		it.title = appContext.getString(R.string.notification_stop_time);
		it.key = "silence_end";
		// End is the high part: 22000800 / 10000 = 2200, so hour 22 and minute 0.
		mins = set / 10000;
		c.set(Calendar.HOUR_OF_DAY, mins / 100);
		c.set(Calendar.MINUTE, mins % 100);
		s = sdf.format(c.getTime());
		it.value = s;		
		it.rawValue = String.valueOf(mins);
		items.add(it);
		

		it = new SettingItem();//12
		it.isHeader = true;
		items.add(it);


		it = new SettingItem();//13, time period guide
		it.isHeader = true;
		it.value = appContext.getString(R.string.notification_time_period_guide);
		items.add(it);

		it = new SettingItem();//14, no disturb
		it.isHeader = true;
		it.value = appContext.getString(R.string.notification_no_disturb);
		items.add(it);

		it = new SettingItem();//15, vibrate
		it.isSingle = false;
		it.isFirst = true;
		it.title = appContext.getString(R.string.notification_vibrate);
		it.options = appContext.getResources().getStringArray(R.array.setting_on_off);
		it.state = vibrate ? 1 : 0;
		it.key = "vibrate";
		items.add(it);		
		
		// 2400 picks entry 0, 0 picks entry 2, and any other value picks entry 1; the guide row
		// uses the same index.
		s = appContext.getResources().getStringArray(R.array.sound_period)[
		        snd == 2400 ? 0 : (snd == 0 ? 2 : 1)];
		it = new SettingItem();//16, sound setting
		it.isSingle = false;
		it.isLast = true;
		it.hasIcon = true;
		it.title = appContext.getString(R.string.notification_sound);
		it.value = s;
		it.key = "notification_sound";
		it.rawValue = String.valueOf(snd);
		items.add(it);
		
		String [] guides = appContext.getResources().getStringArray(R.array.sound_guide);
		it = new SettingItem();//17,sound setting guide
		it.isHeader = true;
		it.value = guides[snd == 2400 ? 0 : (snd == 0 ? 2 : 1)];
		items.add(it);
		
		// The list is kept so the handlers can reach rows by index.
		this.items = items;
	}
	
	@Override
	public void onItemClick(SettingItem item, int position) {
		if(item.key != null) {
			if(item.key.equalsIgnoreCase("silence_start")) {
				// The whole-day row sits one above start and two above end; the picker opens only
				// while whole day is off (state 0).
				SettingItem lt = items.get(position-1);
				if( lt.state == 0) {
					showTimePicker(Integer.valueOf(item.rawValue), true);
				}
			} else if(item.key.equalsIgnoreCase("silence_end")) {
				SettingItem lt = items.get(position-2);
				if( lt.state == 0) {
					showTimePicker(Integer.valueOf(item.rawValue), false);
				}
			} else if(item.key.equalsIgnoreCase("notification_sound")) {

				// rawValue holds the stored sound code, turned back into a list index so the
				// picker preselects the current entry.
				int snd = Integer.valueOf(item.rawValue);
				int idx = 1;
				// These comparisons must stay in step with the mapping in updateItems and
				// onBundleResult.
				if(snd == 2400) {//24:00
					idx = 0;
				} else if(snd == 0) {//0:00
					idx = 2;
				}
				
				String [] vals = appContext.getResources().getStringArray(R.array.sound_period);
				callbacks.showListPicker(vals, null, idx, item.title);
			}
		}
	}
	/**
	 * Opens a PickerFragment with the hhmm time, type 5 for start or 6 for end, through the
	 * activity held by activityRef.
	 */
	private void showTimePicker(int time, boolean isStart) {

		Bundle bundle = new Bundle();
		bundle.putInt("picker_type", isStart ? 5 : 6);
		bundle.putString("title", isStart ? appContext.getString(R.string.notification_start_time) : appContext.getString(R.string.notification_stop_time));
		bundle.putInt("time", time);

		PickerFragment dlg = new PickerFragment();
		dlg.setArguments(bundle);
		activityRef.get().showFragment(dlg, "alarm dialog");
	}

	
	/**
	 * Rewrites one time row's text and hhmm rawValue and sets its TextView when the list returns a
	 * view for pos; returns true when no view was available, so only the model was updated.
	 */
	private boolean updateTimeItem(int time, int pos) {
		boolean scrolling = false;

		SettingItem lt = items.get(pos);

		SimpleDateFormat sdf = MemeUtils.getTimeFormat(appContext);
		
		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.set(Calendar.HOUR_OF_DAY, time / 100);
		c.set(Calendar.MINUTE, time % 100);

		lt.value = sdf.format(c.getTime());
		lt.rawValue = String.valueOf(time);
		
		View v = callbacks.getItemView(pos);
		if(v != null) {
			((TextView)v.findViewById(R.id.setting_item_value)).setText(lt.value);
		} else {
			scrolling = true;
		}
		
		return scrolling;
	}
	
	@Override
	public boolean onBundleResult(int code, Bundle args) {
		SettingItem item = null;
		
		// Assumes updateItems has run and added the sound row; otherwise item stays null and the
		// next line fails.
		for(SettingItem it : items) {
			if(it.key != null && it.key.equalsIgnoreCase("notification_sound")) {
				item = it;
				break;
			}
		}
		
		int snd = Integer.valueOf(item.rawValue);
		int idx = snd == 2400 ? 0 : (snd == 0 ? 2 : 1);

		boolean scrolling = false;
		
		// Choosing the entry already in effect saves nothing.
		if(idx != code) {
			snd = code == 0 ? 2400 : (code == 1 ? 22000800 : 0);
			
			String [] vals = appContext.getResources().getStringArray(R.array.sound_period);

			int pos = items.indexOf(item);
			item.value = vals[code];
			item.rawValue = String.valueOf(snd);
			PhotoDatabase.saveSetting(appContext, "notification_sound", item.rawValue);
			
			View v = callbacks.getItemView(pos);
			if(v != null) { 
				((TextView)v.findViewById(R.id.setting_item_value)).setText(item.value);
			} else {
				scrolling = true;
			}
		}

		return scrolling;
	}
	
	@Override
	public void onItemToggled(SettingItem item, int position, boolean isChecked, CompoundButton buttonView) {
		int v = isChecked ? 1 : 0;
		// Only a real change is handled; a callback repeating the current state does nothing.
		if(item.state != v) {
			item.state = v;
			if(item.key != null && item.key.equalsIgnoreCase("vibrate")) {
				// Vibrate lives in default SharedPreferences, not PhotoDatabase, and commit writes
				// it before returning.
				PreferenceManager.getDefaultSharedPreferences(appContext)
				.edit()
				.putBoolean("vibrate", isChecked).commit();
			}else if(item.key != null && item.key.equalsIgnoreCase("notification_silence")) {

				int silence = 0;
				// Whole day on stores 0; turning it off stores 22000800, which unpacks to 08:00
				// start and 22:00 end.
				if(!isChecked) {
					silence = 22000800;
				}
				
				PhotoDatabase.saveSetting(appContext, "notification_silence", String.valueOf(silence));

				// With silence 0, both rows become 0 and show 00:00.
				int mins = silence % 10000;

				SimpleDateFormat sdf = MemeUtils.getTimeFormat(appContext);
				
				Calendar c = GregorianCalendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				c.set(Calendar.HOUR_OF_DAY, mins / 100);
				c.set(Calendar.MINUTE, mins % 100);
				String s = sdf.format(c.getTime());
				// The start and end rows are found relative to the whole-day row, so they must
				// stay directly below it. Both rawValue and value are updated here.
				View v1 = callbacks.getItemView(position + 1);
				SettingItem lt = items.get(position + 1);
				lt.rawValue = String.valueOf(mins);
				lt.value = s;
				if(v1 != null) { 
					((TextView)v1.findViewById(R.id.setting_item_value)).setText(s);
				}
				
				mins = silence / 10000;
				c.set(Calendar.HOUR_OF_DAY, mins / 100);
				c.set(Calendar.MINUTE, mins % 100);
				s = sdf.format(c.getTime());
				View v2 = callbacks.getItemView(position + 2);
				lt = items.get(position + 2);
				lt.rawValue = String.valueOf(mins);
				lt.value = s;
				if(v2 != null) { 
					((TextView)v2.findViewById(R.id.setting_item_value)).setText(s);
				}
			} else if(position >= 1 && position <= 6) {
				/** bit 0 = new friend, bit 1 = new calendar, bit 2 = new content, bit 3 = new chat  */
				// The main switch (row 1) turns all four kinds on or off.
				for(int i = 3; position == 1 && i <= 6; i++) {
					items.get(i).state = v;
				}
				// The mask is rebuilt from the four rows; for example, friend and chat on with the
				// others off gives 1 + 8 = 9.
				int push = items.get(3).state == 1 ? 1 : 0;
				push += items.get(4).state == 1 ? 2 : 0;
				push += items.get(5).state == 1 ? 8 : 0;
				push += items.get(6).state == 1 ? 4 : 0;
				PhotoDatabase.saveSetting(appContext, "notification_delivery", String.valueOf(push));
				// The main switch follows the kinds and shows off only when all four are off.
				items.get(1).state = push == 0 ? 0 : 1;
				callbacks.refreshItem(position);
			}
		}
	}
	
	@Override
	public boolean onExtraResult(Bundle args, int pickerType) {
		int time;
		boolean update;
		if(pickerType == 9) {
			update = false;
			time = args.getInt("time");
			if(time != Integer.valueOf(items.get(10).rawValue)) {
				int silence = Integer.valueOf(items.get(11).rawValue) * 10000 + time;
				PhotoDatabase.saveSetting(appContext, "notification_silence", String.valueOf(silence));
				update = updateTimeItem(time, 10);
			}
		} else if(pickerType == 10) {
			update = false;
			time = args.getInt("time");
			if(time != Integer.valueOf(items.get(11).rawValue)) {
				int silence = Integer.valueOf(items.get(10).rawValue) + time * 10000;
				PhotoDatabase.saveSetting(appContext, "notification_silence", String.valueOf(silence));
				update = updateTimeItem(time, 11);
			}
		} else {
			update = false;
		}
		
		return update;
	}
}
