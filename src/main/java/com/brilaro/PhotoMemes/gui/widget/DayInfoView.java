/*
 * Shows one day's date, weekday, optional lunar text, weather icon with temperature, and mood
 * image inside a RelativeLayout. bindViews must run before either setter, because they use the
 * child references it looks up; clearViews drops those references and the background.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.util.ThemeResources;

public class DayInfoView extends RelativeLayout {
	private TextView dateView;
	private TextView weekdayView;
	private TextView temperatureView;
	private TextView lunarView;
	private FAImageView weatherIconView;
	private ImageView moodView;

	public DayInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DayInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DayInfoView(Context context) {
		super(context);
	}

	public void clearViews() {
		weekdayView = null;
		dateView = null;
		temperatureView = null;
		weatherIconView = null;
		moodView = null;
		lunarView = null;
		setBackgroundResource(0);
	}

	/**
	 * Updates only the text fields; null or empty lunar text hides the lunar view and removes its
	 * space.
	 */
	public void setDayText(String dateText, String weekdayText, String lunarText) {
		weekdayView.setText(weekdayText);
		dateView.setText(dateText);

		if (lunarText != null && lunarText.length() != 0) {
			lunarView.setText(lunarText);
			lunarView.setVisibility(View.VISIBLE);
		} else {
			lunarView.setVisibility(View.GONE);
		}
	}
	
	public void setDayInfo(String dateText, String weekdayText, String temperatureText, String iconUrl, boolean preview, String imageId, String lunarText) {
		weekdayView.setText(weekdayText);
		dateView.setText(dateText);

		// Weather is updated only for a preview, when the icon is hidden, or when it is visible
		// with no URL, so an icon that has already loaded is kept.
		if (preview || weatherIconView.getVisibility() == View.GONE ||
				(weatherIconView.getVisibility() == View.VISIBLE && weatherIconView.getImageUrl() == null)) {
			temperatureView.setText(temperatureText);
			
			// The temperature shows only with an icon URL and non-null text; without a URL both
			// are hidden.
			if (iconUrl != null) {
				weatherIconView.setImageUrlWithMax(iconUrl, -1, 32);
				weatherIconView.setVisibility(View.VISIBLE);

				if (temperatureText != null) {
					temperatureView.setVisibility(View.VISIBLE);
				} else {
					temperatureView.setVisibility(View.GONE);
				}
			} else /* iconUrl == null */ {
				weatherIconView.setVisibility(View.GONE);
				temperatureView.setVisibility(View.GONE);
			}
		}
		
		if (imageId != null && imageId.length() != 0) {
			String imageName = imageId;
			// A leading # strips both the first and the last character, so "#smile#" becomes
			// "smile".
			if (imageId.startsWith("#")) {
				imageName = imageId.substring(1, imageId.length() - 1);
			}
			Drawable imgDrawableMood=ThemeResources.getNamedDrawable(imageName);
			moodView.setImageDrawable(imgDrawableMood);
		} else {
			moodView.setImageDrawable(null);
		}
		
		if (lunarText != null && lunarText.length() != 0) {
			lunarView.setText(lunarText);
			lunarView.setVisibility(View.VISIBLE);
		} else {
			lunarView.setVisibility(View.GONE);
		}
	}

	public void bindViews() {
		weekdayView = (TextView) findViewById(R.id.day_weekday);
		dateView = (TextView) findViewById(R.id.day_date);
		temperatureView = (TextView) findViewById(R.id.day_weather_temperature);
		weatherIconView = (FAImageView) findViewById(R.id.day_weather_icon);
		moodView = (ImageView) findViewById(R.id.day_mood);
		lunarView = (TextView) findViewById(R.id.lunar);
	}

	/**
	 * False after clearViews or when no mood drawable is set.
	 */
	public boolean hasMoodImage() {
		return moodView != null && moodView.getDrawable() != null;
	}
}
