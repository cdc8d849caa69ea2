/*
 * Hosts a TodayScroller together with three header TextViews (title, holiday and lunar) and
 * forwards the scroller's click callbacks to a TodayHolderObserver. bind creates the scroller and
 * sets up the header; applyLayoutParams then attaches the scroller with the height left under the
 * title row; selectDay moves the selection and refreshes the header texts; release detaches the
 * scroller. Days are ints packed as year * 10000 + month * 100 + day of month, and -1 stands for
 * today or the current day.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.gui.TodayScroller;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.LunarCalendar;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TodayHolder extends RelativeLayout implements TodayScroller.TodayListener {

	public interface TodayHolderObserver {

		void onDayClick(DayInfo dayItem);

		void onPageClick(int tag, View v, int position);

		void onDayViewClick(DayInfo day, View v);
	}

	/**
	 * Created by the first bind, reused by later binds, and set to null by release.
	 * applyLayoutParams and getAllData dereference it, so bind must come first.
	 */
	private TodayScroller dayRepository;
	private long timeMillis;
	private boolean lunarEnabled = true;
	private TodayHolderObserver observer = null;
	private boolean headerVisible = true;
	/**
	 * The packed day last passed through selectDay; it is 0 before the first selection.
	 */
	private int currentDay = 0;

	private String title;

	public TodayHolder(Context context) {
		super(context);
	}

	public TodayHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TodayHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void updateLabels(int day) {

		// -1 falls back to the day last chosen by selectDay.
		if (day == -1) {
			day = currentDay;
		}

		boolean ethnic = LunarCalendar.isLunarAvailable(getContext());
		boolean orthodox = LunarCalendar.isHolidayAvailable(getContext());

		String holiday = LunarCalendar.getCalendarLabel(day, orthodox, false);
		String holidayAlt = LunarCalendar.getCalendarLabel(day, false, ethnic);

		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		// Packs the current date the same way as day; Calendar.MONTH is zero-based, hence the + 1
		// here and the - 1 below.
		int today = (c.get(Calendar.YEAR) * 100 + (c.get(Calendar.MONTH) + 1)) * 100 + c.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.YEAR, day / 10000);
		c.set(Calendar.MONTH, day / 100 % 100 - 1 + 0);
		c.set(Calendar.DAY_OF_MONTH, day % 100);
		// Hour 1 is set for the formatted timestamp.
		c.set(Calendar.HOUR_OF_DAY, 1);

		String lunarDate = null;

		// lunarDate is filled only for today, from MemeUtils.formatTimestamp; other days get holidays
		// only.
		if (today == day) { // We've got today
			lunarDate = MemeUtils.formatTimestamp(getContext(), c.getTimeInMillis());
		}

		TextView text2 = (TextView) findViewById(R.id.slider_holiday);
		TextView text3 = (TextView) findViewById(R.id.slider_lunar);

		// In the Chinese region, the lunar line gets the holiday followed by today's formatted
		// date, joined by a space, and the holiday line gets the alternate label. Elsewhere, the
		// lunar line holds the date only for today and the holiday line holds the holiday.
		if (LunarCalendar.isChineseRegion()) {
			if (holiday != null && lunarDate != null) {
				lunarDate = String.format(Locale.US, "%s %s", holiday, lunarDate);
			} else if (holiday != null) {
				lunarDate = holiday;
			} else if (lunarDate != null) {
				/* use lunar date */
			} else {
				lunarDate = null;
			}
			text3.setText(lunarDate);
			text2.setText(holidayAlt);
		} else {
			text3.setText(lunarDate);
			text2.setText(holiday);
		}
	}

	/**
	 * Detaching hands the scroller back and drops it; a new bind creates a fresh one.
	 */
	public void release() {
		if (dayRepository != null) {
			dayRepository.detach();
			dayRepository = null;
		}
		// Dropping the observer silences later callbacks; selectDay does nothing until the next
		// bind.
		observer = null;
	}

	public void selectDay(int day, long timeMillis) {

		// This does nothing until bind has created the scroller.
		if (dayRepository != null) {
			Calendar c = GregorianCalendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			int today = (c.get(Calendar.YEAR) * 100 + (c.get(Calendar.MONTH) + 1)) * 100 + c.get(Calendar.DAY_OF_MONTH);
			if (day == -1) {
				day = today;
			} else {
				// For other days the calendar moves to that date while keeping the current time of
				// day.
				c.set(day / 10000, day / 100 % 100 - 1, day % 100);
			}
			String formatted = MemeUtils.formatTimestamp(getContext(), c.getTimeInMillis());

			// The scroller is updated before the header texts change.
			dayRepository.setSelection(day, this.timeMillis);
			TextView title = (TextView) findViewById(R.id.slider_title);
			// The title reads the today string for the current date and the formatted date
			// otherwise; getDayLabel returns this text.
			if (day == today) {
				title.setText(R.string.today);
			} else {
				title.setText(formatted);
			}

			this.currentDay = day;
			updateLabels(this.currentDay);
		}
	}

	@Override
	public void onItemClick(int tag, View v, int position) {
		if (observer != null) {
			observer.onPageClick(tag, v, position);
		}
	}

	public void bind(Context context, long timeMillis, PhotoCalendarApplication model, String title, boolean lunarEnabled,
			boolean headerVisible, boolean compact) {
		this.timeMillis = timeMillis;
		this.lunarEnabled = lunarEnabled;
		this.headerVisible = headerVisible;

		// A second bind reuses the existing scroller, so its lunar and compact settings come from
		// the first bind.
		if (dayRepository == null) {
			dayRepository = new TodayScroller(context, this.timeMillis, model, lunarEnabled, compact);
		}
		setTitle(title);

		TextView text1 = (TextView) findViewById(R.id.slider_title);
		TextView text2 = (TextView) findViewById(R.id.slider_holiday);
		TextView text3 = (TextView) findViewById(R.id.slider_lunar);
		// GONE also removes the header rows from the layout space.
		if (!headerVisible) {
			text1.setVisibility(View.GONE);
			text2.setVisibility(View.GONE);
			text3.setVisibility(View.GONE);
		} else {
			text1.setVisibility(View.VISIBLE);
			text2.setVisibility(View.VISIBLE);
			text3.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The scroller's height is the given params height, or a dimension resource when params is
	 * null, minus the title row height. On a 600 dp by 1024 dp screen, 10 dp more is removed; for
	 * example, at density 2 that is 20 px.
	 */
	public void applyLayoutParams(RelativeLayout.LayoutParams parent) {
		Resources res = getContext().getResources();
		int height;
		if (parent != null) {
			setLayoutParams(parent);
			height = parent.height;
			if (ScreenLayout.shortSideDp == 600 && ScreenLayout.screenWidthDp == 1024) {
				height -= (int) (ScreenLayout.density * 10 + 0.5);
			}
		} else {
			height = res.getDimensionPixelSize(R.dimen.small_calendar_today_height);
		}
		int titleHeight = res.getDimensionPixelSize(R.dimen.small_calendar_today_title_height);
		height -= titleHeight;
		// The listener is set before attaching, so callbacks are routed here; the current title is
		// then pushed to the scroller.
		dayRepository.setListener(this);
		dayRepository.attachTo(this, height);
		dayRepository.onTagChanged(title);
	}

	@Override
	public void onDayClick(DayInfo dayItem) {
		if (observer != null) {
			observer.onDayClick(dayItem);
		}
	}

	@Override
	public void onDayLongClick(DayInfo day, View v) {
		if (observer != null) {
			observer.onDayViewClick(day, v);
		}

	}

	public void setTitle(String title) {
		this.title = title;
		// The title string styles all three header labels and is also passed on to the scroller
		// once it exists.
		ThemeResources.styleLabel(title, (TextView) findViewById(R.id.slider_title), false);
		TextView text2 = (TextView) findViewById(R.id.slider_holiday);
		TextView text3 = (TextView) findViewById(R.id.slider_lunar);
		ThemeResources.styleLabel(title, text2, false);
		ThemeResources.styleLabel(title, text3, false);
		if (dayRepository != null) {
			dayRepository.onTagChanged(this.title);
		}
	}

	public ArrayList<DayInfo> getAllData() {
		return dayRepository.getDays();
	}

	public int getDay() {
		return currentDay;
	}

	public String getDayLabel() {
		TextView text1 = (TextView) findViewById(R.id.slider_title);
		// Holds either the today string or the date formatted by selectDay.
		return text1.getText().toString();
	}

	public void setObserver(TodayHolderObserver observer) {
		this.observer = observer;
	}
}
