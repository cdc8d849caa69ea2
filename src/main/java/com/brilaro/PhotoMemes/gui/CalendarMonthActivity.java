/*
 * Shows a calendar's months in a gallery with a year legend along the bottom, and returns the
 * picked month to the caller. onCreate reads title, skin, month, calendar id and ownership from
 * the intent. onPostCreate restores saved state and then calls clearSelection, which builds the
 * gallery, legend and adapter; the legend labels arrive later through onLegendLoaded. Gallery taps
 * are resolved by the adapter, and legend picks jump to January of the chosen year. The action
 * item's icon reflects pending work in the calendar's MonthCache, and pressing it opens a popup of
 * flag choices.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.gui.widget.MyGallery;
import com.brilaro.PhotoMemes.gui.widget.TimeLegend;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.MonthCache;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.util.ArrayList;

/**
 * Shows the months of a calendar in a gallery together with a year legend.
 */
public class CalendarMonthActivity extends BaseActivity implements MyGallery.GalleryObserver, TimeLegend.TimeLegendObserver {
	private RelativeLayout rootLayout;
	// Other fields
	private String title, skin;
	/**
	 * Defaults to true when the intent has no is_own extra, and is handed to the adapter.
	 */
	private boolean isOwn;
	/**
	 * Stored as year * 100 + month, since dividing by 100 gives the year label: 201507 shows 2015.
	 */
	private int month;
	private long calendarId;
	private MonthTimelineAdapter galleryAdapter;
	private MyGallery gallery;
	private TimeLegend legend;

	/**
	 * Configures the menu items depending on the current flag state of the calendar.
	 * @param menu - the given menu to be configured and stylized.
	 */
	private void configureMenu(Menu menu) {
		/* Configure "add clear flag" item properly */
		MonthCache monthCache = ModelRegistry.getInstance().getModel(calendarId);
		MenuItem item = menu.findItem(R.id.menu_action);
		
		// Shows the highlighted icon while the calendar's cache has pending work; a missing cache
		// counts as none pending.
		if (monthCache != null && monthCache.hasPending()) {
			//Display highlighted "set clear flag item"
			if (item != null) {
				item.setIcon(R.drawable.active);
			}

		} else if (item != null) {
			item.setIcon(R.drawable.none);
		}

		getMenuHelper().setHomeButtonIcon(R.drawable.back_button);
	}

	/**
	 * Displays menu for selecting clear flag.
	 * @param anchor - menu item which shows this menu.
	 */
	private void showFlagMenu(int anchor) {
		// Plays sound 0, then builds the popup anchored on the action item's view. The popup is
		// not shown here; it is handed to setActionMode.
		SoundPlayer.getInstance().playSound(0);

		// Display the dropdown menu
		PopupMenu popup = new PopupMenu(this,
				getMenuHelper().getItemView(anchor));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.clear_flag_menu, popup.getMenu());

		popup.setOnMenuItemClickListener(new ClearFlagMenuListener(this));
		setActionMode(popup);
	}

	/**
	 * Cancel path reached from the back key: it finishes with an empty RESULT_CANCELED intent,
	 * then plays the zoom-out transition.
	 */
	private void onTouchReleased() {
		setResult(RESULT_CANCELED, new Intent());
		this.finish();
		overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
	}

	/**
	 * Returns month and calendar id with RESULT_OK and leaves the transition to the caller, as
	 * handleRequestDone does.
	 */
	private void onDataReady() {
		Intent i = new Intent();
		i.putExtra("current_month", this.month);
		i.putExtra("current_calendar", this.calendarId);
		setResult(RESULT_OK, i);
		this.finish();
	}

	/**
	 * Builds the month gallery and the year legend.
	 */
	private void clearSelection() {
		this.getMenuHelper().setTitle((CharSequence) title);
		// The skin is applied first because doing so also stores rootLayout, which onDestroy
		// clears.
		refreshCalendar();

		/* Add gallery view */
		FrameLayout timelineHolder = (FrameLayout) this
				.findViewById(R.id.zoom_timeline_holder);
		ProgressBar progress = (ProgressBar) timelineHolder
				.findViewById(R.id.zoom_data_loading_progress);
		progress.setIndeterminate(true);
		progress.setVisibility(View.VISIBLE);

		gallery = new MyGallery(getApplicationContext());

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;

		gallery.setLayoutParams(params);
		timelineHolder.addView(gallery);

		legend = new TimeLegend(getApplicationContext());
		params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				ScreenLayout.titleTextPx);
		params.bottomMargin = ScreenLayout.paddingPx;
		params.gravity = Gravity.BOTTOM;
		legend.setLayoutParams(params);
		legend.setObserver(this);

		// Unlike the day screen, the legend here is a bottom strip in both orientations. Only the
		// draw-area width changes: the short side in portrait and the long side in landscape.
		final boolean vertical = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
		Rect padding = new Rect();

		if (vertical) {
			padding.left = 0;
			padding.top = 0;
			padding.bottom = ScreenLayout.titleTextPx - 1;
			padding.right = ScreenLayout.shortSidePx;
		} else {
			padding.left = 0;
			padding.top = 0;
			padding.bottom = ScreenLayout.titleTextPx - 1;
			padding.right = ScreenLayout.longSidePx;
		}

		legend.setDrawArea(padding);
		timelineHolder.addView(legend);

		// The gallery, colour key and selected month are all given to the adapter before reload
		// starts loading.
		galleryAdapter = new MonthTimelineAdapter(this, calendarId, title, isOwn);
		gallery.setAdapter(galleryAdapter);
		gallery.setSpacing(10);
		gallery.setObserver(this);
		galleryAdapter.setGallery(gallery);
		galleryAdapter.setColorKey(skin);
		galleryAdapter.setSelectedMonth(this.month);
		galleryAdapter.reload();
	}
	
	/**
	 * Applies the current skin to the activity window.
	 */
	private void refreshCalendar() {
		final int button = ThemeResources
				.getThemeDrawableId(skin, "top");
		this.getMenuHelper().setTopBackground(button);
		this.getMenuHelper().applySkin(skin, title);
		this.rootLayout = (RelativeLayout) findViewById(R.id.zoom_root);
		final int theme = ThemeResources.getThemeDrawableId(skin, "background");
		ThemeResources.applyBackgroundWithConfig(rootLayout, theme, true,
				Bitmap.Config.RGB_565);
	}
	
	/**
	 * Clears the flag of this calendar and refreshes the gallery cells and menu.
	 */
	final void openAddMenu() {
		// Stores selection -1 for this calendar, pauses loading and invalidates the cells, then
		// refreshes the menu helper.
		ModelRegistry.getInstance().updateSelection(-1, this.calendarId);
		this.galleryAdapter.pauseLoading();
		this.galleryAdapter.invalidateCells();
		this.getMenuHelper().refresh();
		
	}

	/**
	 * Scale changes from the gallery need no handling here.
	 */
	@Override
	public void onScaleChanged(float scale, int position, int id) {
	}

	/**
	 * Stores the month, returns it with RESULT_OK, then plays the zoom-in transition.
	 */
	public void handleRequestDone(final int data) {
		this.month = data;
		this.onDataReady();
		overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
	}

	/**
	 * Selects the year label for the current month, so 201507 selects 2015, and hides the progress
	 * indicator that clearSelection showed.
	 */
	public void onLegendLoaded(ArrayList<String> data) {
		this.legend.setLabels(data);
		legend.selectLabel(String.valueOf(this.month / 100));
		ProgressBar progress = (ProgressBar) findViewById(R.id.zoom_data_loading_progress);
		progress.setIndeterminate(true);
		progress.setVisibility(View.INVISIBLE);

	}

	/**
	 * The adapter checks the tap position inside the cell view, and its answer is returned as
	 * whether the tap was handled.
	 */
	@Override
	public boolean onItemTap(View v, int position, int x, int y) {
		return galleryAdapter.selectMonthAt(v, x, y);
	}

	@Override
	public void refreshMenuHelper() {
		onTouchReleased();
	}

	/**
	 * Turns a year label into January of that year, so 2015 gives 201501, and keeps whatever month
	 * the adapter's selectMonth returns. A non-numeric label throws NumberFormatException.
	 */
	@Override
	public void onLegendValuePicked(String year) {
		int in = Integer.parseInt(year) * 100 + 1;
		this.month = galleryAdapter.selectMonth(in);
	}

	/**
	 * Keeps month and the legend selection in step, so 201511 selects label 2015.
	 */
	public void setMonthLabel(final int meta) {
		this.month = meta;
		legend.selectLabel(String.valueOf(meta / 100));
	}

	/**
	 * Clears the month-zoom flag set in onCreate and evicts tmp: cached images on every exit.
	 */
	@Override
	public void finish() {
		((PhotoCalendarApplication) getApplication()).setMonthZoomActive(false);
		ImageFetcher.evictCached("tmp:", true);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.zoom_holder);
		this.rootId = R.id.zoom_root;
		
		// Missing month or calendar extras default to -1, and getExtras() must not be null.
		final Intent in = this.getIntent();
		this.title = in.getExtras().getString("title");
		this.skin = in.getExtras().getString("skin");
		this.month = in.getIntExtra("month", -1);
		this.calendarId = in.getLongExtra("calendar", -1);
		this.isOwn = in.getBooleanExtra("is_own", true);
		this.getMenuHelper().setTitle(this.title, 0, -1);

		((PhotoCalendarApplication) getApplication()).setMonthZoomActive(true);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.top_action_menu, menu);
		configureMenu(menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Relies on clearSelection having created the gallery, adapter and legend. It unhooks the
	 * observers, detaches and closes the adapter, then drops its references.
	 */
	@Override
	public void onDestroy() {
		this.rootLayout.setBackgroundResource(0);
		this.handler = null;
		this.gallery.setObserver(null);
		this.gallery.setAdapter(null);
		this.galleryAdapter.close();
		this.legend.setObserver(null);
		this.legend = null;
		this.rootLayout = null;
		super.onDestroy();
	}

	/**
	 * Back cancels the screen, Menu is consumed without action, and any other key is reported as
	 * unhandled.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean wasHandled = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.refreshMenuHelper();
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			wasHandled = false;
			break;
		}

		return wasHandled;
	}

	@Override
	public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	/**
	 * The action item opens the flag popup anchored on itself, and every other item goes to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean wasHandled = false;

		if (item.getItemId() == R.id.menu_action) {
			showFlagMenu(item.getItemId());
			wasHandled = true;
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
	 * Saved state overrides the intent values before clearSelection builds the gallery.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.getMenuHelper().initialize();

		if (savedInstanceState != null) {
			this.title = savedInstanceState.getString("title");
			this.skin = savedInstanceState
					.getString("skin");
			this.month = savedInstanceState.getInt("month");
			this.calendarId = savedInstanceState.getLong("calendar");
			this.isOwn = savedInstanceState.getBoolean("is_own");
		}
		clearSelection();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			this.title = savedInstanceState.getString("title");
			this.skin = savedInstanceState
					.getString("skin");
			this.month = savedInstanceState.getInt("month");
			this.calendarId = savedInstanceState.getLong("calendar");
			this.isOwn = savedInstanceState.getBoolean("is_own");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Saves the fields that onPostCreate and onRestoreInstanceState read back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", this.title);
		outState.putString("skin", this.skin);
		outState.putInt("month", this.month);
		outState.putLong("calendar", this.calendarId);
		outState.putBoolean("is_own", this.isOwn);
	}
}
