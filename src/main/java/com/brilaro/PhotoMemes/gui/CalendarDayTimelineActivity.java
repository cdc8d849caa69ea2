/*
 * Shows the days of one month as a scrolling timeline with a day legend beside it, and returns the
 * chosen day to the caller as the activity result. The timeline runs vertically in portrait and
 * horizontally in landscape. onCreate reads the month, day, calendar and cover id from the intent
 * and preloads theme bitmaps. onPostCreate then restores any saved state and calls clearSelection,
 * which builds the list, legend, adapter and gestures, so those fields stay null until it runs.
 * Taps, long presses and legend picks drive selection and scrolling, and every exit ends in the
 * overridden finish, which writes the month's day ids back to ModelRegistry.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.gui.widget.TimeLegend;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public class CalendarDayTimelineActivity extends BaseActivity implements
		TimeLegend.TimeLegendObserver {
	private RecyclerView recyclerView = null;
	private LinearLayoutManager layoutManager = null;
	GestureDetector gestureDetector = null;
	private TimelineGestureListener gestureListener = null;
	private Bitmap bitmaps[] = new Bitmap[7];
	/* Timeline views and adapter */
	private CalendarDayTimelineAdapter adapter;
	private TimeLegend timeLegend;
	private RelativeLayout rootLayout;

	/* Activity specific fields */
	private String titleText, skin;
	/**
	 * Sent back as current_cover_id. It holds the DayInfo id of a chosen day, or the negated day
	 * value when there is no DayInfo. When the intent has no id extra, onCreate sets it to -day.
	 */
	private long coverId, calendarId;
	/**
	 * finish builds day ids as month * 100 + dayOfMonth, and onLegendLoaded takes day % 100 as the
	 * label, so day carries its day of month in the last two digits.
	 */
	private int month, day;
	private int width, height;
	/**
	 * Set only when a day with a DayInfo is selected, and then returned under the center extra.
	 */
	private DayInfo centerDay;

	/**
	 * Forwards gestures to the activity through a weak reference, and each handler checks that the
	 * activity is still reachable before calling it.
	 */
	private static class TimelineGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		private final WeakReference<CalendarDayTimelineActivity> activity;

		public TimelineGestureListener(CalendarDayTimelineActivity activity) {
			this.activity = new WeakReference<CalendarDayTimelineActivity>(
					activity);
		}

		/**
		 * Returning true claims the down event, which GestureDetector needs before it will go on
		 * to report taps and long presses.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			if (activity.get() != null) {
				activity.get().handleLongPress(x, y);
			}
		}

		/**
		 * Fires only after the detector has ruled out a double tap.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			if (activity.get() != null) {
				activity.get().handleSingleTap(x, y);
			}
			return true;
		}
	}

	/**
	 * Maps the tap to the row under it. A row with a positive item id and a DayInfo selects that
	 * day. Otherwise, if the tap falls on the row's visible cell, the negated item id is passed as
	 * the day: id -20150307 gives pos 20150307. Both paths finish the activity through
	 * onDaySelected.
	 */
	private void handleSingleTap(float x, float y) {
		if (recyclerView != null) {
			View child = recyclerView.findChildViewUnder(x, y);
			if (child != null) {
				int pos = recyclerView.getChildAdapterPosition(child);
				DayInfo day = adapter.getDayInfoAt(pos);
				long id = adapter.getItemId(pos);
				if (id > 0 && day != null) {
					onDaySelected(day, day.getDay());
				} else if (adapter.isCellVisible((int) x, (int) y, child)) {
					onDaySelected(null, (int) -id);
				}
			}
		}
	}

	/**
	 * Removes the zoom_month_done item when the inflated menu contains it, then puts the back icon
	 * on the home button.
	 */
	private void configureMenu(Menu menu) {
		if (menu.findItem(R.id.zoom_month_done) != null) {
			MenuItem item = menu.findItem(R.id.zoom_month_done);
			menu.removeItem(item.getItemId());
		}

		getMenuHelper().setHomeButtonIcon(R.drawable.back_button);
	}

	/**
	 * Opens the photo zoom over all loaded days, starting at the selected one, and does nothing
	 * while the adapter has no day list.
	 */
	private void scrollToDay(DayInfo selected) {
		ArrayList<DayInfo> days = adapter.getDays();
		if (days != null) {
			activityHelper.zoomPhoto(days, selected, null, 0);
		}
	}

	/**
	 * Acts only on rows with a positive id and a DayInfo, so unlike a single tap, a long press on
	 * an empty day does nothing.
	 */
	private void handleLongPress(float x, float y) {
		if (recyclerView != null) {
			View child = recyclerView.findChildViewUnder(x, y);

			if (child != null) {
				int pos = recyclerView.getChildAdapterPosition(child);
				DayInfo day = adapter.getDayInfoAt(pos);
				Long id = adapter.getItemId(pos);

				if (id > 0 && day != null) {
					scrollToDay(day);
				}
			}
		}
	}

	/**
	 * Cancel path reached from the back key: it returns an empty intent with RESULT_CANCELED.
	 */
	private void onTouchReleased() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * Returns month, calendar, day and cover id, plus the centre DayInfo when one was chosen, then
	 * finishes with RESULT_OK.
	 */
	private void onDataReady() {
		Intent i = new Intent();
		i.putExtra("current_month", month);
		i.putExtra("current_calendar", calendarId);
		i.putExtra("current_day", day);
		// A negative cover id marks a day without a DayInfo and is returned as its absolute value,
		// so -20150307 becomes 20150307.
		if (coverId < 0) {
			coverId = -coverId;
		}
		i.putExtra("current_cover_id", coverId);

		if (centerDay != null) {
			i.putExtra("center", centerDay);
		}

		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Must run after onCreate, because the adapter is built from calendarId, titleText and month
	 * and is told to scroll to coverId. The progress bar shown here stays visible until
	 * onLegendLoaded hides it.
	 */
	private void clearSelection() {
		getMenuHelper().setTitle((CharSequence) titleText);
		openAddMenu();
		/* Show the loading indicator */
		FrameLayout timelineHolder = (FrameLayout) findViewById(R.id.zoom_timeline_holder);
		ProgressBar progress = (ProgressBar) timelineHolder
				.findViewById(R.id.zoom_data_loading_progress);
		progress.setIndeterminate(true);
		progress.setVisibility(View.VISIBLE);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;

		// Any orientation other than landscape, including undefined, counts as vertical.
		final boolean vertical = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);

		recyclerView = new RecyclerView(this.getApplicationContext());
		layoutManager = new LinearLayoutManager(this.getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		recyclerView.setLayoutParams(params);
		recyclerView.setTag("table");

		if (vertical) {
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		} else {
			layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		}

		timelineHolder.addView(recyclerView);

		timeLegend = new TimeLegend(getApplicationContext());
		Rect padding = new Rect();
		// In portrait the legend is a right-hand column titleTextPx wide. The bottom of its draw
		// area is the screen height minus 69 times the density factor, rounded: density 2.0 gives
		// 138.5, truncated to 138 px. In landscape the legend is a bottom strip as long as the
		// long screen side.
		if (vertical) {
			params = new FrameLayout.LayoutParams(ScreenLayout.titleTextPx,
					LayoutParams.MATCH_PARENT);
			padding.left = 0;
			padding.top = 0;
			padding.right = ScreenLayout.titleTextPx;
			padding.bottom = ScreenLayout.heightPx
					- (int) (69f * ScreenLayout.densityFactor + 0.5);
			params.rightMargin = ScreenLayout.paddingPx;
			params.gravity = Gravity.RIGHT;
		} else {
			params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					ScreenLayout.titleTextPx);
			padding.left = 0;
			padding.top = 0;
			padding.bottom = ScreenLayout.titleTextPx;
			padding.right = ScreenLayout.longSidePx;
			params.bottomMargin = ScreenLayout.paddingPx;
			params.gravity = Gravity.BOTTOM;
		}

		timeLegend.setPortrait(vertical);
		timeLegend.setLayoutParams(params);
		timeLegend.setObserver(this);
		timeLegend.setDrawArea(padding);
		timelineHolder.addView(timeLegend);

		/* Create the adapter */
		adapter = new CalendarDayTimelineAdapter(this, calendarId, titleText, month);
		adapter.setSourceName(this.skin);
		adapter.setScrollTarget(coverId);
		adapter.attachTo(recyclerView);
		recyclerView.setAdapter(adapter);

		adapter.refreshCounts();

		// Gestures are wired last because the touch listener is set on the recyclerView created
		// above.
		setupGestures();
	}

	/**
	 * Preloads the theme bitmaps the timeline draws and picks the horizontal or vertical line
	 * image to match the orientation. It is called from onCreate, before the views exist.
	 */
	private void refreshCalendar() {
		ThemeResources.loadBitmap("timeline_day");
		ThemeResources.loadBitmap("clock");
		ThemeResources.loadBitmap("minute");
		ThemeResources.loadBitmap("hour");
		ThemeResources.loadBitmap("center");
		ThemeResources.loadBitmap("small_nail_shadow");

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ThemeResources.loadBitmap("timeline_line");
		} else {
			ThemeResources.loadBitmap("timeline_line_vertical");
		}
	}

	/**
	 * Applies the skin's top bar and title, then decodes its background onto the root layout as
	 * RGB_565. It also stores rootLayout, which onDestroy relies on.
	 */
	private void openAddMenu() {
		int button = ThemeResources.getThemeDrawableId(skin, "top");
		getMenuHelper().setTopBackground(button);
		getMenuHelper().applySkin(skin, titleText);

		/* Apply the background to the root view */
		rootLayout = (RelativeLayout) findViewById(R.id.zoom_root);
		button = ThemeResources.getThemeDrawableId(skin, "background");
		ThemeResources.applyBackgroundWithConfig(rootLayout, button, true,
				Bitmap.Config.RGB_565);
	}

	private void setupGestures() {
		gestureListener = new TimelineGestureListener(this);
		gestureDetector = new GestureDetector(this.getApplicationContext(),
				gestureListener);

		recyclerView.setOnTouchListener(new CalendarDayTouchListener(this));
	}

	/**
	 * Records the selection and finishes with RESULT_OK. With a null day, pos is the day value and
	 * coverId becomes its negation, which onDataReady turns back to positive.
	 */
	public void onDaySelected(DayInfo day, int pos) {
		if (day != null) {
			coverId = day.getId();
			centerDay = day;
		} else {
			coverId = -pos;
		}
		this.day = pos;
		onDataReady();
	}

	/**
	 * Called once the legend labels are loaded. It selects the current day's label and hides the
	 * loading indicator that clearSelection showed.
	 */
	public void onLegendLoaded(ArrayList<String> data) {
		this.timeLegend.setLabels(data);
		// The legend's labels are the days of the month; day is yyyymmdd.
		timeLegend.selectLabel(String.valueOf(this.day % 100));
		ProgressBar progress = (ProgressBar) findViewById(R.id.zoom_data_loading_progress);
		progress.setIndeterminate(true);
		progress.setVisibility(View.INVISIBLE);
	}

	/**
	 * Goes to the cancel path, so the back key leaves without a result.
	 */
	@Override
	public void refreshMenuHelper() {
		onTouchReleased();
	}

	/**
	 * Legend labels are day numbers, and the picked number is negated before scrolling, so label 7
	 * scrolls to -7. A non-numeric label throws NumberFormatException.
	 */
	@Override
	public void onLegendValuePicked(String value) {
		int parsed = Integer.parseInt(value);
		this.adapter.scrollToDay((long) -parsed);
	}

	/**
	 * Every exit path ends here, and it needs the adapter, so it must not run before
	 * clearSelection. It writes back all month day ids together with the ids the adapter reports,
	 * clears the day-zoom flag, evicts tmp: images and recycles theme bitmaps, then plays the exit
	 * animation.
	 */
	@Override
	public void finish() {
		/* Ids of all days of the month */
		HashSet<Long> ids = new HashSet<Long>();
		// Always adds 31 ids whatever the month's length: month 201502 gives 20150201 to 20150231.
		for (int i = 0; i < 31; i++) {
			ids.add((long) ((month * 100) + i + 1));
		}
		HashSet<Long> visibleIds = adapter.collectDayIds();

		ModelRegistry.getInstance().updateSets(month, ids, visibleIds, calendarId);
		((PhotoCalendarApplication) getApplication()).setDayZoomActive(false);

		ImageFetcher.evictCached("tmp:", true);
		ThemeResources.recycleBitmap(-1);

		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
	}

	/**
	 * A missing day extra gives -1, and a missing id extra defaults to -day. The day-zoom flag set
	 * here stays on until finish clears it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.zoom_holder);
		this.rootId = R.id.zoom_root;

		/* Gather basic properties */
		Intent in = getIntent();

		// getExtras() is dereferenced directly, so the launching intent must carry extras.
		titleText = in.getExtras().getString("title");
		skin = in.getExtras().getString("skin");
		month = in.getIntExtra("month", -1);
		calendarId = in.getLongExtra("calendar", -1);
		width = in.getIntExtra("width", -1);
		height = in.getIntExtra("height", -1);
		day = in.getIntExtra("day", -1);
		coverId = in.getLongExtra("id", -day);

		this.getMenuHelper().setTitle(this.titleText, 0, -1);
		((PhotoCalendarApplication) getApplication()).setDayZoomActive(true);
		refreshCalendar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.zoom_month_menu_items, menu);
		configureMenu(menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Assumes clearSelection has built rootLayout, adapter and timeLegend. It detaches the
	 * adapter, touch listener and legend observer, releases the adapter and drops its view and
	 * listener references.
	 */
	@Override
	public void onDestroy() {
		this.rootLayout.setBackgroundResource(0);
		this.handler = null;

		if (this.recyclerView != null) {
			this.recyclerView.setAdapter(null);
			this.recyclerView.setOnTouchListener(null);
		}

		this.adapter.release();

		this.timeLegend.setObserver(null);
		this.timeLegend = null;
		this.rootLayout = null;
		this.recyclerView = null;
		this.gestureListener = null;
		this.gestureDetector = null;
		this.adapter = null;
		this.bitmaps = null;
		super.onDestroy();
	}

	/**
	 * Back cancels the screen, Menu is consumed without action, and any other key is reported as
	 * unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean wasHandled = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			refreshMenuHelper();
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			wasHandled = false;
			break;
		}

		return wasHandled;
	}

	/**
	 * Reports long presses of the back key as handled and no others.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	/**
	 * The done item returns the current selection, and every other item goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = false;

		if (item.getItemId() == R.id.menu_layout_done) {
			wasHandled = true;
			onDataReady();
		} else {
			wasHandled = super.onOptionsItemSelected(item);
		}

		return wasHandled;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Saved state, when present, overrides the intent values before clearSelection builds the
	 * views, so a recreated screen reopens on the saved month and day.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.getMenuHelper().initialize();

		if (savedInstanceState != null) {
			titleText = savedInstanceState.getString("title");
			skin = savedInstanceState.getString("skin");
			month = savedInstanceState.getInt("month");
			calendarId = savedInstanceState.getLong("calendar");
			width = savedInstanceState.getInt("width");
			height = savedInstanceState.getInt("height");
			day = savedInstanceState.getInt("day");
			coverId = savedInstanceState.getLong("id");
		}
		clearSelection();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
	}

	/**
	 * Runs before onPostCreate and reads the same keys, so both leave the fields holding the saved
	 * values.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			titleText = savedInstanceState.getString("title");
			skin = savedInstanceState.getString("skin");
			month = savedInstanceState.getInt("month");
			calendarId = savedInstanceState.getLong("calendar");
			width = savedInstanceState.getInt("width");
			height = savedInstanceState.getInt("height");
			day = savedInstanceState.getInt("day");
			coverId = savedInstanceState.getLong("id");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves every field that onPostCreate and onRestoreInstanceState read back, under the same
	 * keys as the launch extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", titleText);
		outState.putString("skin", skin);
		outState.putInt("month", month);
		outState.putInt("day", day);
		outState.putLong("calendar", calendarId);
		outState.putInt("width", width);
		outState.putInt("height", height);
		outState.putLong("id", coverId);
	}
}
