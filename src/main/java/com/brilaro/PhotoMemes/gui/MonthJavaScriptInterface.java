/*
 * Exposes calendar day data to page script through @JavascriptInterface methods, each looking up a
 * DayInfo by index in a weakly held DayListLoader. The label, image and caption getters turn that
 * day into strings for the page, and infoClicked forwards the chosen day to a weakly held
 * DaySelectListener. Weak references keep the bridge from holding the model or listener alive.
 * Latitude and longitude always return 0.0.
 */
package com.brilaro.PhotoMemes.gui;

import android.webkit.JavascriptInterface;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.model.DayListLoader;
import com.brilaro.PhotoMemes.util.LunarCalendar;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

class MonthJavaScriptInterface {

	private WeakReference<DayListLoader> mModel = null;
	
	private final WeakReference<MonthMapController.DaySelectListener> mObserver;
	
	public MonthJavaScriptInterface(final DayListLoader model, 
			final MonthMapController.DaySelectListener observer)
	{
		mModel = new WeakReference<DayListLoader>(model);
		mObserver = new WeakReference<MonthMapController.DaySelectListener>(observer);
	}
	
	@JavascriptInterface	
	public String getDayLabel(final long dayIndex) {
				
		// The day value packs year, month and date as yyyymmdd; the month is reduced by one
		// because Calendar months count from zero. The time is packed as hhmm, so 1430 gives hour
		// 14, minute 30.
		final DayInfo day = mModel.get().getDay(dayIndex);
		final int dayNum = day.getDay();
		final int year = dayNum / 10000;
		final int month = (dayNum / 100) % 100 - 1;
		final int date = dayNum % 100;
		final int time = day.getTime();
		final int hour = time / 100;
		final int minute = time % 100;		
		
		final Calendar cal = GregorianCalendar.getInstance();
		
		
		cal.set(year, month, date, hour, minute, 0);
		
		final boolean isChinese = LunarCalendar.isChineseRegion();
		
		// In a Chinese region the full date style is used; elsewhere the medium style. The time is
		// always medium.
		return SimpleDateFormat.getDateTimeInstance(isChinese ? DateFormat.FULL : DateFormat.MEDIUM, DateFormat.MEDIUM)
				.format(cal.getTime());
	}
	

	@JavascriptInterface
	public String getImage(final long dayIndex) {
		String url = null;
		
		final DayInfo day = mModel.get().getDay(dayIndex);
		if(day != null) {
			
			int type = day.getType();
			
			if(type == 3) {
    			final String imageUri = ScreenLayout.toResourceUri(day.getPreview());

    			String resId = imageUri;
    			if(resId.endsWith("_10_thumb")) {
    				resId = resId.replaceFirst("_10_thumb", "_10_thumb_bk");
    			}
    			url = "file:///android_res/drawable/"+resId.substring(9)+".png";
    		}
    		else if(type == 1) {
    			url = "file:///android_res/drawable/audio_cell.png";
    		}
    		else {
    			url = day.getPreview();
    			if(!url.startsWith("http")) {
    				url =  "file:///"+url;
    			}
    		}
		}
		  		
		// Null when no day exists at the index.
		return url;
	}
	
	@JavascriptInterface
	public String getImageLabel(final long dayIndex) {
				
		final DayInfo day = mModel.get().getDay(dayIndex);
		String label = null;
						
		if(day != null) {
			int type = day.getType();
			
			// Type 3 shows the note; every other type shows the description.
			if(type == 1) {			
				label = day.getDescription();
				
			}
			else if(type == 3) {
				label = day.getNote();
			}
			else {
				label = day.getDescription();
			}
		}
		
		// The page always receives a string, never null.
		if(label == null) {
			label = "";
		}

		return label;
	}
	
	@JavascriptInterface
	public double getLatitude() {
		return 0.0;
	}
	
	
	@JavascriptInterface
	public double getLongitude() {
		return 0.0;
	}
	
	@JavascriptInterface
	public void infoClicked(final long dayIndex) {
		
		final DayInfo day = mModel.get().getDay(dayIndex);
		
		// The day is forwarded as returned and may be null.
		mObserver.get().onDaySelected(day);
	}
}
