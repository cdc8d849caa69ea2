/*
 * Builds the calendar display settings list and stores changes. updateItems adds week-start and
 * photo-shape choices, holiday and lunar switches only when LunarCalendar reports their
 * preferences, and a default note style row shown as an image. Because the optional switches shift
 * later rows, getViewType branches on the list size. Holiday and lunar toggles go through
 * LunarCalendar and other toggles go to default SharedPreferences; the picked note style comes
 * back through onExtraResult.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.SettingItem;
import com.brilaro.PhotoMemes.util.LunarCalendar;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.ArrayList;

public class PhotoSettings extends BaseSettingsPanel{

	public PhotoSettings(BaseActivity activity) {
		super(activity, null);
	}

	@Override
	public int getRowHeight() {
		// Rounded to the nearest pixel: a density factor of 2.0 gives 200.
		return (int) (100 * ScreenLayout.densityFactor + 0.5);
	}
	
	@Override
	public int getViewType(int position) {
		// view type of the row; depends on whether holiday/lunar rows are present
		int t = 3;
		if(position == 1 || position == 2) {
			t = 1;
		} else if(position != 0) {
			// Five rows means neither optional switch, so 3 is the split header (3) and 4 the note
			// row (2).
			if(items.size() == 5) {
				if(position != 3) {
					t = 2;
				}
			} else if(items.size() == 6) {
				// Six rows means one optional switch at 3 (1), the header at 4 and the note row at
				// 5.
				if(position == 3) {
					t = 1;
				} else if(position != 4) {
					t = 2;
				}
			} else if(position == 3 || position == 4) {
				t = 1;
			} else if(position != 5) {
				t = 2;
			}
		}
		return t;
	}
	
	@Override
	public void onItemClick(SettingItem item, int position) {
		//show memo chooser
		if(item.key != null && item.key.equalsIgnoreCase("default_note")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			// This default must match the one in updateItems so the picker opens on the same style
			// that is shown.
			String key = prefs.getString(item.key, DayInfo.buildKey("note_3", Color.BLACK));
			Bundle bundle = new Bundle();
			bundle.putString("attr", key);
			bundle.putString("label", appContext.getString(R.string.sample_note));
			bundle.putString("title", appContext.getString(R.string.title_note_layout));
			ListPickerFragment lp =  new ListPickerFragment();
			lp.setArguments(bundle);
			activityRef.get().showFragment(lp, "note layout dialog");
		}
	}
	
	@Override
	public void onItemToggled(SettingItem item, int position, boolean isChecked, CompoundButton buttonView) {
		int v = isChecked ? 1 : 0;
		if(item.state != v) {
			item.state = v;
			// Holiday and lunar go through LunarCalendar; the other rows store 0 or 1 as a string,
			// which updateItems reads back with Integer.parseInt.
			if(item.key.equals("holiday")) {
				LunarCalendar.setHolidayEnabled(appContext, isChecked);
			} else if(item.key.equals("lunar")) {
				LunarCalendar.setLunarEnabled(appContext, isChecked);
			} else {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
				editor.putString(item.key, String.valueOf(v));
				editor.commit();
			}
		}
	}
	
	@Override
	public void updateItems(ArrayList<SettingItem> items) {
		// Rows are 90 density-scaled pixels, rounded to the nearest pixel.
		int rowHeight = (int) (90 * ScreenLayout.densityFactor + 0.5);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(appContext);

		SettingItem it = new SettingItem();
		it.isHeader = true;
		items.add(it);

		it = new SettingItem();
		it.key = "sunday_option";
		it.options = appContext.getResources().getStringArray(R.array.settings_photo_first_day);
		// A stored value that is not an integer makes parseInt throw.
		it.state = Integer.parseInt(p.getString(it.key, "0"));
		it.isSingle = false;
		it.isFirst = true;
		it.title = appContext.getString(R.string.First_day_of_a_week);
		it.height = rowHeight;
		items.add(it);

		it = new SettingItem();//2, photo shape
		it.key = "shape_option";
		it.options = appContext.getResources().getStringArray(R.array.settings_photo_shapes);
		it.state = Integer.parseInt(p.getString(it.key, String.valueOf(1)));
		it.isSingle = false;
		it.isLast = false;
		it.height = rowHeight;
		it.title = appContext.getString(R.string.title_settings_photo);
		items.add(it);

		SettingItem holiday = null;
		if(LunarCalendar.hasHolidayPref(appContext)) {
			holiday = new SettingItem();//holiday mark
			holiday.key = "holiday";
			holiday.options = appContext.getResources().getStringArray(R.array.setting_on_off);
			holiday.state = LunarCalendar.isHolidayEnabled(appContext) ? 1 : 0;
			holiday.isSingle = false;
			holiday.isLast = false;
			holiday.height = rowHeight;
			holiday.title = appContext.getString(R.string.title_setting_holiday);
			items.add(holiday);
		}
			
		SettingItem lunar = null;
		if(LunarCalendar.hasLunarPref(appContext)) {
			lunar = new SettingItem();//lunar calendar
			lunar.key = "lunar";
			lunar.options = appContext.getResources().getStringArray(R.array.setting_on_off);
			lunar.state = LunarCalendar.isLunarEnabled(appContext) ? 1 : 0;
			lunar.isSingle = false;
			lunar.isLast = false;
			lunar.height = rowHeight;
			lunar.title = appContext.getString(R.string.title_setting_lunar);
			items.add(lunar);
		}

		// Only the final switch of the group is marked last: lunar if present, else holiday, else
		// the shape row.
		if(lunar != null) {
			lunar.isLast = true;
			it.isLast = false;
			if(holiday != null) {
				holiday.isLast = false;
			}
		} else if(holiday != null) {
			holiday.isLast = true;
			it.isLast = false;
		} else {
			it.isLast = true;
		}
		
		it = new SettingItem();//last split line
		it.isHeader = true;
		items.add(it);

		it = new SettingItem();//last, default memo style
		it.key = "default_note";
		it.options = null;
		String key = p.getString(it.key, DayInfo.buildKey("note_3", Color.BLACK));
		// A stored key without the ":txt" ending is replaced by the default style.
		if(!key.endsWith(":txt")) {
			key = DayInfo.buildKey("note_3", Color.BLACK);
		}
		it.state = -1;
		// The row shows the style's thumbnail as an image value with a "resource:" prefix.
		it.value = "resource:" + DayInfo.toThumbName(key);
		it.isSingle = true;
		it.showImage = true;
		it.title = appContext.getString(R.string.setting_default_note);
		it.hasIcon = true;
		items.add(it);
		this.items = items;
	}
	
	@Override
	public boolean onExtraResult(Bundle args, int requestCode) {
		if(requestCode == 6) {
			
			String dkey = args.getString("attr");
			SettingItem item = null;
			for(SettingItem it : items) {
				if(it.key != null && it.key.equalsIgnoreCase("default_note")) {
					item = it;
					break;
				}
			}

			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(appContext);
			String key = p.getString(item.key, null);
			if(key != null && key.equalsIgnoreCase(dkey)) {
				return false;
			}
			item.value = "resource:" + DayInfo.toThumbName(dkey);
			SharedPreferences.Editor editor = p.edit();
			editor.putString(item.key, dkey);
			editor.commit();
			return true;
		}
		return false;
	}
}
