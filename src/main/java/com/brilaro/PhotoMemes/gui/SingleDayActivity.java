/*
 * Shows one calendar month as flip pages, one per day, and acts on the item shown. onCreate turns
 * the intent's day bundles into days, swaps in the picked centre item, picks the starting page and
 * builds the layout in code: a bar strip, the flip view and a DayMenuBar. dayInfo always follows
 * the cover item of the current page and is updated on every flip. Menu-bar, add-menu and alert
 * actions pass calendarId, calendarName, skinName and dayInfo to activityHelper, and their results
 * come back through onReady, onExtraResult and onActionResult, which update dayInfo and redraw the
 * page. The map mode puts a WebView into the current page, and back returns the month last shown.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.gui.widget.DayMenuBar;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import se.emilsjolander.flipview.FlipPage;
import se.emilsjolander.flipview.FlipView;

/**
 * One day of a calendar, a page per day of its month in a flip view, with the day's actions in a
 * DayMenuBar and its place on the day map. Started with SHOW_SINGLE_DAY; the result carries the
 * month and calendar shown last.
 */
public class SingleDayActivity extends BaseActivity implements FlipView.OnFlipListener, SingleDayView.DayHost,
		DayMenuBar.DayMenuHost, DayJavaScriptInterface.DayJavaScriptObserver {

	/** The item of the page shown, as its SingleDayView holds it. */
	DayInfo dayInfo = null;
	/** The day map, while it is shown. */
	WebView webView = null;

	/**
	 * Index i holds day i+1 of the month; an entry whose day is 0 or less stands for a day with no
	 * item, and dayAt works out its date.
	 */
	private final ArrayList<DayInfo> days = new ArrayList<DayInfo>();
	private long calendarId = -1L;
	private String calendarName = null;
	private String skinName = null;
	/**
	 * The page on screen; it is saved across recreation and used for titles, additions and the
	 * returned month.
	 */
	private int currentPosition = 0;
	private FlipView flipView = null;
	private DayMenuBar menuBar = null;
	private DayJavaScriptInterface jsInterface = null;
	/**
	 * Kept so that onDestroy can dismiss a popup that is still open.
	 */
	private PopupMenu alertMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		calendarId = intent.getLongExtra("current_calendar", -1L);
		calendarName = intent.getStringExtra("current_calendar_name");
		skinName = intent.getStringExtra("skin");
		int day = intent.getIntExtra("day", -1);
		ArrayList<Bundle> bundles = intent.getParcelableArrayListExtra("com.brilaro.PhotoMemes.days");
		if (bundles != null) {
			for (Bundle bundle : bundles) {
				days.add(new DayInfo(bundle));
			}
		}
		// The centre item, the one picked, is shown on its day.
		Bundle center = intent.getBundleExtra("center");
		// The last two digits of the day give the page: a day ending in 07 gives index 6. A
		// missing day (-1) gives -2, since -1 % 100 is -1.
		int index = day % 100 - 1;
		if (center != null && index >= 0 && index < days.size()) {
			days.set(index, new DayInfo(center));
		}
		// Clamped to a valid page: index -2 becomes 0, and with no days at all min gives -1 and
		// max then gives 0.
		currentPosition = Math.max(0, Math.min(index, days.size() - 1));
		if (savedInstanceState != null) {
			// A saved position wins over the intent's day after recreation.
			currentPosition = savedInstanceState.getInt("current_position", currentPosition);
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		bar.setId(R.id.actionbar_compat);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height)));
		flipView = new FlipView(this);
		// Zero height with weight 1 lets the flip view take all the height left between the bar
		// strip and the menu bar.
		root.addView(flipView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		menuBar = new DayMenuBar(this);
		root.addView(menuBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		// The bar: back (labelled with the screen it returns to), the day as its title.
		getMenuHelper().setTitleWithAction(intent.getStringExtra("day_str"), 0, R.drawable.back_button,
				intent.getStringExtra("back_str"));
		getMenuHelper().setTopBackground(ThemeResources.getThemeDrawableId(skinName, "top"));
		getMenuHelper().applySkin(skinName, intent.getStringExtra("day_str"));
		menuBar.setObserver(this);
		menuBar.setTheme(skinName);
		jsInterface = new DayJavaScriptInterface(this);
		jsInterface.setObserver(this);
		flipView.setOnFlipListener(this);
		flipView.setAdapter(new DayPageAdapter(this), currentPosition);
		// Read after setAdapter so the current page exists and the starting dayInfo matches it.
		dayInfo = currentPage().getCoverItem();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getMenuHelper().initialize();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current_position", currentPosition);
	}

	@Override
	protected void onDestroy() {
		if (jsInterface != null) {
			// The observer is cleared so that JavaScript calls arriving after destruction no
			// longer reach this activity.
			jsInterface.setObserver(null);
		}
		if (alertMenu != null) {
			alertMenu.dismiss();
		}
		menuBar.reset();
		// Removing the adapter detaches the pages from the flip view before the activity goes.
		flipView.setAdapter(null);
		super.onDestroy();
	}

	/** Inflates a day page bound to this screen; a buddy page has no host. */
	private SingleDayView createDayView(boolean buddy) {
		SingleDayView page = (SingleDayView) LayoutInflater.from(this).inflate(R.layout.single_day, flipView, false);
		page.setIsBuddy(buddy);
		// Buddy pages get no host, so they do not report taps to this screen, and they get no
		// alert click listener.
		page.attach(buddy ? null : this, (PhotoCalendarApplication) getApplication(), calendarId);
		page.setup(ScreenLayout.getPhotoAreaHeight());
		if (!buddy) {
			page.getAlertView().setOnClickListener(v -> showAlertMenu(v));
		}
		return page;
	}

	private SingleDayView currentPage() {
		return (SingleDayView) flipView.getCurrentPageView();
	}

	/** The day at position, or the day itself for an empty day of the month. */
	private int dayAt(int position) {
		DayInfo info = days.get(position);
		if (info.getDay() > 0) {
			return info.getDay();
		}
		// For an empty day, the intent's day divided by 100 and multiplied by 100 keeps the year
		// and month and clears the day. A day ending in 15 with position 2 then gives the same
		// year and month ending in 03.
		return getIntent().getIntExtra("day", 0) / 100 * 100 + position + 1;
	}

	/** The day at position as the screens that open this one title it. */
	private String dayTitle(int position) {
		int day = dayAt(position);
		Calendar date = GregorianCalendar.getInstance();
		// Calendar months count from 0, hence the -1; year, month and day come from the four, two
		// and two digits of the value.
		date.set(day / 10000, day / 100 % 100 - 1, day % 100);
		return MemeUtils.formatTimestamp(this, date.getTimeInMillis());
	}

	private void showAlertMenu(View anchor) {
		alertMenu = new PopupMenu(this, anchor);
		alertMenu.getMenu().add(0, R.id.day_change_alert, 0, R.string.description_set_alert);
		// The remove entry is offered only when the application already holds an alert for the
		// shown item's id.
		if (getApp().getAlert(dayInfo.getId()) != null) {
			alertMenu.getMenu().add(0, R.id.day_change_remove_alert, 1, R.string.description_remove_alert);
		}
		alertMenu.setOnMenuItemClickListener(new SingleDayMenuItemListener(this));
		alertMenu.show();
	}

	private void showMap(boolean show) {
		SingleDayView page = currentPage();
		// The map is created only once: a second showMap(true) does nothing, and showMap(false)
		// takes the view out of the page and drops the reference so isDayActive becomes true
		// again.
		if (show && webView == null) {
			webView = new WebView(this);
			webView.setTag("day_map");
			webView.getSettings().setJavaScriptEnabled(true);
			// The page script reaches jsInterface under the name "day_map".
			webView.addJavascriptInterface(jsInterface, "day_map");
			webView.setWebChromeClient(new SingleDayChromeClient(this));
			webView.setWebViewClient(new SingleDayWebViewClient(this));
			webView.loadUrl("file:///android_asset/day.html");
			page.setWebView(webView, true, true);
			page.setDisplayMode(1);
		} else if (!show && webView != null) {
			page.setWebView(webView, false, false);
			page.setDisplayMode(0);
			webView = null;
		}
	}

	// ---- the flip view ----

	@Override
	public void onFlippedToPage(FlipView view, int position, long id) {
		currentPosition = position;
		dayInfo = currentPage().getCoverItem();
		// Each flip retitles the bar with the new day and returns the menu bar to mode 0.
		getMenuHelper().applySkin(skinName, dayTitle(position));
		menuBar.setMode(0, false);
	}

	@Override
	public void onFlipFinished(View page, int position) {
		if (page != null) {
			((SingleDayView) page).setBuddy(null);
		}
	}

	@Override
	public FlipPage createPageView() {
		// Pages the flip view asks for by itself are buddies, not the bound day pages the adapter
		// makes.
		return createDayView(true);
	}

	// ---- SingleDayView.DayHost ----

	@Override
	public boolean isDayActive() {
		// Day taps count only while no map is shown and the activity is not finishing.
		return webView == null && !isFinishing();
	}

	/** The description bar was tapped: edit the description of the shown item. */
	@Override
	public void onDayChanged() {
		activityHelper.editMediaDescription(calendarId, calendarName, skinName, dayInfo.getId(), dayInfo.getType(),
				dayInfo.getDay(), dayInfo.getDescription());
	}

	// ---- DayMenuBar.DayMenuHost ----

	@Override
	public int getDayType() {
		// Returns 0 when no item is shown, so the menu bar still gets a type.
		return dayInfo != null ? dayInfo.getType() : 0;
	}

	@Override
	public PhotoCalendarApplication getApplication2() {
		return getApp();
	}

	@Override
	public Context getContext2() {
		return this;
	}

	@Override
	public DayInfo getDayInfo() {
		return dayInfo;
	}

	@Override
	public void onExport() {
		activityHelper.saveMediaToGallery(dayInfo);
	}

	@Override
	public void onCopy() {
		showCopyTargets(calendarId);
	}

	@Override
	public void onMove() {
		showMoveTargets(calendarId);
	}

	@Override
	public void onTime() {
		Bundle extras = new Bundle();
		extras.putInt("picker_type", 2);
		extras.putString("title", getString(R.string.description_change_time));
		// Each picker gets the shown item's current values as its starting values; the change
		// picker types 2, 0 and 3 only differ in which fields they get.
		extras.putInt("time", dayInfo.getTime());
		activityHelper.showAlarmDialog(extras);
	}

	@Override
	public void onDate() {
		Bundle extras = new Bundle();
		extras.putInt("picker_type", 0);
		extras.putString("title", getString(R.string.description_change_date));
		extras.putInt("day", dayInfo.getDay());
		extras.putInt("time", dayInfo.getTime());
		activityHelper.showAlarmDialog(extras);
	}

	@Override
	public void onTag() {
		Bundle extras = new Bundle();
		extras.putString("title", getString(R.string.description_set_tag));
		if (dayInfo.getTags() != null) {
			extras.putStringArrayList("tags", dayInfo.getTags());
		}
		activityHelper.showTagDialog(extras);
	}

	@Override
	public void onSetAlert() {
		Bundle extras = new Bundle();
		extras.putInt("picker_type", 3);
		extras.putString("title", getString(R.string.description_set_alert));
		// The current time goes along as min_date for the alert picker.
		extras.putLong("min_date", System.currentTimeMillis());
		extras.putInt("day", dayInfo.getDay());
		extras.putInt("time", dayInfo.getTime());
		activityHelper.showAlarmDialog(extras);
	}

	@Override
	public void onRemoveAlert() {
		activityHelper.deleteAlarm(dayInfo);
	}

	@Override
	public void onEditPhoto() {
		activityHelper.editPhoto(calendarId, calendarName, skinName, dayInfo);
	}

	@Override
	public void onRestorePhoto() {
		activityHelper.restoreOriginal(calendarId, calendarName, skinName, dayInfo);
	}

	@Override
	public void onEditNote() {
		activityHelper.editNoteText(calendarId, calendarName, skinName, dayInfo);
	}

	@Override
	public void onEditNoteLayout() {
		Bundle extras = new Bundle();
		extras.putString("attr", dayInfo.getAttr());
		extras.putString("label", dayInfo.getNote());
		extras.putString("title", getString(R.string.title_note_layout));
		activityHelper.showNoteDialog(extras);
	}

	/** The mode button turned to the map. */
	@Override
	public void clearSelection() {
		showMap(true);
	}

	@Override
	public void onDeleteFromAlbum() {
		activityHelper.deleteFromMediaStore(dayInfo);
	}

	/** The add button: the add menu for the shown day. */
	@Override
	public void openAddMenu() {
		// One listener is made and reused; an add menu that is still open is dismissed before a
		// new one is shown at the menu bar.
		if (overlayListener == null) {
			overlayListener = new SingleDayMenuListener(this);
		}
		if (overlay != null) {
			overlay.dismiss();
		}
		overlay = new PopupMenuWindow(getApplicationContext());
		overlay.show(menuBar, 0, dayTitle(currentPosition), R.menu.new_item_menu, overlayListener);
	}

	/** The share button: a photo goes out as a copy prepared for sharing. */
	@Override
	public void openMap() {
		// Type 0 items go through editPhotoImage; every other type is saved as a copy of its URL
		// and description.
		if (dayInfo.getType() == 0) {
			activityHelper.editPhotoImage(dayInfo);
		} else {
			activityHelper.saveMediaCopy(dayInfo.getUrl(), dayInfo.getDescription(), false);
		}
	}

	/** The mode button turned back to the photo. */
	@Override
	public void refreshCalendar() {
		showMap(false);
	}

	/** The zoom button: the month's items full screen, from the shown one. */
	@Override
	public void setSelectionMode(boolean fadeIcons) {
		ArrayList<DayInfo> items = new ArrayList<DayInfo>();
		// Items with id -1, the empty days, are left out, and nothing opens when the shown item
		// itself has no id.
		for (DayInfo info : days) {
			if (info.getId() != -1L) {
				items.add(info);
			}
		}
		if (dayInfo.getId() != -1L) {
			activityHelper.zoomPhoto(items, dayInfo, currentPage().getPhotoView(), 0);
		}
	}

	/** The cut button: remove the shown item from the calendar. */
	@Override
	public void onDataReady() {
		activityHelper.removeMedia(calendarId, calendarName, skinName, dayInfo, dayInfo.getBundle());
	}

	// ---- SingleDayMenuListener (the add menu); each item adds to the shown day ----

	/** The camera item. */
	final void openPhotoPicker() {
		// Every add-menu entry adds to the day of the current page, worked out by dayAt even when
		// that day is empty.
		activityHelper.capturePhoto(calendarId, calendarName, skinName, dayAt(currentPosition), -1, false);
	}

	/** The note item. */
	final void addPhoto() {
		activityHelper.addNote(calendarId, calendarName, skinName, dayAt(currentPosition), -1, false);
	}

	/** The audio item. */
	final void addNote() {
		activityHelper.recordAudio(calendarId, calendarName, skinName, dayAt(currentPosition), -1, false);
	}

	/** The photo item. */
	final void closeMenuAndOpenPicker() {
		activityHelper.startDatePhotoPicker(calendarId, calendarName, skinName, dayAt(currentPosition), -1, false);
	}

	// ---- DayJavaScriptInterface.DayJavaScriptObserver ----

	@Override
	public void onMapClicked() {
	}

	@Override
	public void onMapClosed() {
		// JavaScript interface calls arrive off the UI thread, so the menu-bar and page changes
		// are moved onto it.
		runOnUiThread(() -> {
			menuBar.setMode(0, false);
			showMap(false);
		});
	}

	@Override
	public double currentLatitude() {
		return dayInfo.getLat();
	}

	@Override
	public double currentLongitude() {
		return dayInfo.getLng();
	}

	// ---- results ----

	/** A calendar was picked for copy (5) or move (6) of the shown item. */
	@Override
	protected void onReady() {
		if ((actionType == 5 || actionType == 6) && inputInfo != null) {
			// The picker's calendars array is indexed by the chosen entry; inputInfo is then
			// cleared so a later unrelated pick does not repeat the copy or move.
			long target = inputInfo.getLongArray("calendars")[singleChoiceIndex];
			ArrayList<String> items = new ArrayList<String>();
			items.add(String.valueOf(dayInfo.getId()));
			if (actionType == 5) {
				activityHelper.copyItems(target, items);
			} else {
				activityHelper.moveItems(target, items);
			}
			inputInfo = null;
		}
	}

	/** Tags (0), alert (1), day and time (2) or time (3) picked for the shown item. */
	@Override
	protected void onExtraResult(Bundle extras, int requestCode) {
		if (extras == null) {
			return;
		}
		if (requestCode == 0) {
			activityHelper.updateMediaTags(dayInfo, extras.getStringArrayList("tags"));
		} else if (requestCode == 1) {
			activityHelper.updateMediaItem(dayInfo, calendarId, extras);
		} else if (requestCode == 2) {
			activityHelper.changeMediaDate(calendarId, calendarName, skinName, extras.getInt("day"), dayInfo, extras);
		} else if (requestCode == 3) {
			activityHelper.changeMediaTime(calendarId, calendarName, skinName, extras.getInt("time"), dayInfo, null);
		}
	}

	/** The shown day's calendar, whose key a tag change of its item carries. */
	@Override
	public CalendarInfo getCurrentCalendar() {
		return ModelRegistry.getInstance().getCalendarStore(null).findEntry(calendarId);
	}

	/**
	 * An item of the shown day was added, changed or removed: show the day again, with the shown
	 * item's new note text (7), day and time (13) or time (14).
	 */
	@Override
	public void onActionResult(int action, Object param) {
		// Results arriving while finishing, or with no page on screen, are ignored.
		if (!isFinishing() && flipView.getCurrentPageView() != null) {
			// Only a ServiceResult carries the changed values; any other parameter leaves changed
			// null, so note text is read from a null bundle.
			Bundle changed = param instanceof ServiceResult ? ((ServiceResult) param).extrasBundle : null;
			if (action == 7) {
				dayInfo.setNote(DayInfo.getNote(changed));
			} else if ((action == 13 || action == 14) && changed != null) {
				dayInfo.setDay(DayInfo.getDay(changed));
				dayInfo.setTime(DayInfo.getTime(changed));
			}
			// days gets a new DayInfo built from the edited item, so later pages and the zoom list
			// see the change.
			days.set(currentPosition, new DayInfo(dayInfo.getBundle()));
			currentPage().refresh();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and takes the same path as the bar's back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			refreshMenuHelper();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Back: return the month and calendar shown last. */
	@Override
	public void refreshMenuHelper() {
		Intent intent = new Intent();
		// Dividing the page's day by 100 drops the day of the month and leaves year*100+month, the
		// same month form SettingSharedCalendarController sends.
		intent.putExtra("current_month", dayAt(currentPosition) / 100);
		intent.putExtra("current_calendar", calendarId);
		intent.putExtra("skin", skinName);
		setResult(RESULT_OK, intent);
		finish();
		// The exit animation is set right after finish so that it applies to this activity's
		// close.
		overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
	}

	/** A page a day of the month; the pages are SingleDayViews bound to their day. */
	private static final class DayPageAdapter extends BaseAdapter {
		private final WeakReference<SingleDayActivity> activityRef;

		DayPageAdapter(SingleDayActivity activity) {
			this.activityRef = new WeakReference<SingleDayActivity>(activity);
		}

		@Override
		public int getCount() {
			// The adapter reads the activity's own days list, so updates made through days.set
			// appear when a page is rebuilt.
			return activityRef.get().days.size();
		}

		@Override
		public Object getItem(int position) {
			return activityRef.get().days.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A page handed back has released its views (releasePage), so a new one is made.
			SingleDayActivity activity = activityRef.get();
			SingleDayView page = activity.createDayView(false);
			// The page gets the computed day as well, so an empty day still knows its date.
			page.bindDay(activity.days.get(position), activity.dayAt(position));
			return page;
		}
	}
}
