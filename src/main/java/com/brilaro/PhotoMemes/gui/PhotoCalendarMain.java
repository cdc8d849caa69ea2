/*
 * Home screen that pages through calendars from the shared ModelRegistry store, one
 * MonthCalendarFragment per calendar, with a today strip, weather panel, search panel and help
 * overlay. CalendarPagerAdapter keys each fragment by the calendar's row id, so lookups by id and
 * by page position reach the same cached fragment. Start-up runs onCreate, then onPostCreate into
 * initViews, which wires the pager and starts an asynchronous list reload; onFinished then picks
 * the current calendar and repositions the pager. Handler messages, store notifications and
 * activity results reach fragments by calendar id, and licence runnables posted on the handler can
 * finish the activity after a delay.
 */
package com.brilaro.PhotoMemes.gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.MyFragmentStatePagerAdapter;
import android.support.v4.view.CalendarHolder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;
import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.CalendarHelper;
import com.brilaro.PhotoMemes.engine.DataHolder;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.LicenseChecker;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.gui.widget.PagerControl;
import com.brilaro.PhotoMemes.gui.widget.TodayHolder;
import com.brilaro.PhotoMemes.gui.widget.ToolbarView;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.BaseModel;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.CalendarTemplateModel;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.MonthCache;
import com.brilaro.PhotoMemes.model.SingleMonthModel;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class PhotoCalendarMain extends BaseActivity implements MonthCalendarFragment.MonthCalendarInterface,
		SearchPanel.SearchCallbacks, TodayHolder.TodayHolderObserver, ToolbarView.ToolbarListener,
		MonthCache.MonthListener, CursorModel.CursorModelListener {

	/**
	 * Row id of the calendar the screen is centred on; -1 means none is chosen yet, and onFinished
	 * then falls back to the store's default id.
	 */
	long calendarId = -1;
	/**
	 * Type of the current calendar, taken from onCalendarAttached or saved state; 0 is the value
	 * isDefaultCalendar checks for.
	 */
	int calendarType = 0;

	/**
	 * When true, getScaleX and getScaleY report 0.5 and initViews gives the adapter and pager a
	 * horizontal scale of 0.5; otherwise 1.0.
	 */
	private boolean halfScale = true;

	private CalendarHolder calendarPager = null;
	CalendarPagerAdapter pagerAdapter = null;

	/**
	 * Fragment of the calendar matching calendarId; assigned only in onCalendarAttached, so it
	 * stays null until that calendar's page attaches, and every method that dereferences it needs
	 * that to have happened.
	 */
	MonthCalendarFragment currentFragment = null;

	private ToolbarView toolbar = null;

	/**
	 * Image URI kept across recreation: onSaveInstanceState stores only its numeric id, and
	 * onRestoreInstanceState rebuilds the URI against the external images collection.
	 */
	private Uri newMediaUri = null;
	private ImageView placeholderImage = null;

	private PagerControl pageControl = null;
	RelativeLayout weatherLayout = null;
	private long editingCalendarId = -1;

	private FAImageView weatherIcon = null;

	private ViewGroup calendarContent = null;

	/**
	 * Help overlay, inflated once by showHelp and kept for later shows.
	 */
	FrameLayout helpView;
	/**
	 * Finishes the screen through exitAfterLicenseCheck(true); licenseWatcher schedules it, and
	 * exitAfterLicenseCheck and onDestroy cancel it.
	 */
	Runnable licenseExitTask = null;

	private SettingsMenuController menuController;

	private LicenseChecker dataLoader = null;

	/**
	 * Reads the stored user state and either schedules licenseExitTask, shows the licence guide,
	 * or does nothing; created in onCreate and posted from initViews.
	 */
	private Runnable licenseWatcher = null;

	private CalendarHolder.OnPageChangeListener pageChangeListener = null;

	private Animation.AnimationListener animationListener = null;

	private View.OnClickListener helpClickListener = null;

	Animation.AnimationListener helpShowListener = null;

	Animation.AnimationListener helpHideListener = null;

	Runnable helpRunnable = null;

	private TodayHolder todayHolder = null;

	private SearchPanel searchPanel = null;

	/**
	 * True while the search panel is attached; it blocks the menu toggle, cell clicks and toolbar
	 * menu actions, and makes Back close the search instead of leaving.
	 */
	private boolean searchActive = false;

	/**
	 * Supplies one MonthCalendarFragment per calendar, in store order; fragments are cached under
	 * the calendar's row id as a string, so getFragmentTag and getCalendarFragment must build the
	 * same key.
	 */
	static final class CalendarPagerAdapter extends
			MyFragmentStatePagerAdapter {
		/**
		 * Scales handed to fragments that getItem creates later; setScales also pushes new values
		 * into fragments already cached.
		 */
		private float scaleX = 0.5f;
		private float scaleY = 0.5f;

		/**
		 * Page index of the chosen calendar, set by setCurrentCalendar; refreshFragments compares
		 * the pager's current item against it.
		 */
		private int currentPosition = -1;
		private long currentCalendarId = -1;

		/**
		 * Held weakly so the adapter does not keep a destroyed activity reachable; every lookup of
		 * the store goes through mainRef.get().
		 */
		final WeakReference<PhotoCalendarMain> mainRef;

		public CalendarPagerAdapter(PhotoCalendarMain photoCalendarMain,
				FragmentManager fm) {
			super(fm);

			mainRef = new WeakReference<PhotoCalendarMain>(photoCalendarMain);
		}

		public int getCurrentPosition() {
			return currentPosition;
		}

		public Fragment getFragmentAt(int position) {
			final String fragmentTag = getFragmentTag(position);
			Fragment f = mFragments.get(fragmentTag);

			return f;
		}

		/**
		 * Looks the fragment up by the string form of the row id; returns null when the map holds
		 * nothing under that key.
		 */
		public MonthCalendarFragment getCalendarFragment(long calendarIdentity) {
			return (MonthCalendarFragment) mFragments
					.get(String.valueOf(calendarIdentity));
		}

		public void setScales(float sx, float sy) {

			scaleX = sx;
			scaleY = sy;

			// Every cached fragment is cast, so the map is expected to hold only
			// MonthCalendarFragment instances.
			for (String key : mFragments.keySet()) {
				MonthCalendarFragment cFrag = (MonthCalendarFragment) (Fragment) mFragments
						.get(key);
				cFrag.setScale(sx, sy);
			}
		}

		/**
		 * Copies title, skin, share and position from the store into each live fragment and clears
		 * that entry's dirty flag, then realigns the pager if it drifted from currentPosition.
		 */
		public void refreshFragments() {

			for (String key : mFragments.keySet()) {
				Fragment fragment = mFragments.get(key);

				if (fragment != null) {
					// Fragments being removed or detached are skipped, as are those without an
					// item index.
					if (fragment.isRemoving() == false
							&& fragment.isDetached() == false) {
						MonthCalendarFragment cFrag = (MonthCalendarFragment) fragment;
						if (cFrag.hasItemIndex()) {
							long calendarIdentity = cFrag.getCalendarId();
							CalendarInfo cInfo = mainRef.get().getCalendarRepository().findEntry(calendarIdentity);
							// A calendar no longer in the store leaves its fragment untouched.
							if (cInfo != null) {
								cInfo.dirty = false;
								cFrag.setCalendarInfo(cInfo.title, cInfo.skin,
										cInfo.share, cInfo.position);
							}
						}
					}
				}
			}

			PhotoCalendarMain activity = mainRef.get();
			if (!activity.isFinishing()) {
				if (getCount() > 0) {
					CalendarHolder pager = activity.getCalendarPager();
					int pos = pager.getCurrentItem();
					// A current item of -1, or one that differs from currentPosition (pager on 2
					// while currentPosition is 0), triggers moveToCurrentItem; with zero pages
					// nothing is moved.
					if (pos == -1 || currentPosition != pos) {
						pager.moveToCurrentItem();
					}
				}
			}
		}

		/**
		 * Records the page of the given calendar; an id missing from the store gives a negative
		 * position, which is clamped to 0 so the first calendar is shown.
		 */
		public void setCurrentCalendar(long calendarIdentity) {
			currentPosition = mainRef.get().getCalendarRepository().
					getPositionById(calendarIdentity);

			if (currentPosition < 0) {
				currentPosition = 0;
			}
		}

		/**
		 * Returns the store position of the calendar, with -1 translated to POSITION_NONE for
		 * callers that hand it to the pager.
		 */
		public int findPositionOfCalendar(long calendarIdentity) {
			int pos = mainRef.get().getCalendarRepository().
					getPositionById(calendarIdentity);

			if (pos == -1) {
				pos = POSITION_NONE;
			}
			return pos;
		}

		/**
		 * The page count the pager was last told of: the calendar list can change before the
		 * screen hears of it, and the pager must see a new count only with notifyDataSetChanged.
		 */
		private int pageCount = 0;

		@Override
		public void notifyDataSetChanged() {
			final CalendarTemplateModel cursorModel =
				mainRef.get().getCalendarRepository();
			// A missing store counts as zero pages.
			pageCount = cursorModel == null ? 0 : cursorModel.getEntries().size();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		/**
		 * The tag is the calendar's row id as a string, the same key getCalendarFragment builds
		 * from an id.
		 */
		@Override
		public String getFragmentTag(int position) {
			final CalendarTemplateModel cursorModel =
				mainRef.get().getCalendarRepository();

			CalendarInfo cInfo = cursorModel.getEntryAt(position);
			long calendarIdentity = cInfo.rowId;
			return String.valueOf(calendarIdentity);
		}

		/**
		 * Builds a fresh fragment from the store entry at this position and clears the entry's
		 * dirty flag, since the new fragment already carries the current title, skin and share
		 * values.
		 */
		@Override
		public Fragment getItem(int position) {
			final CalendarTemplateModel cursorModel =
				mainRef.get().getCalendarRepository();

			CalendarInfo cInfo = cursorModel.getEntryAt(position);
			long calendarIdentity = cInfo.rowId;
			int type = cInfo.type;
			String calendarName = cInfo.title;
			String skin = cInfo.skin;
			int month = cInfo.monthKey;

			cInfo.dirty = false;

			return MonthCalendarFragment.newInstance(
					calendarIdentity, month, calendarName, type, skin, scaleX,
					scaleY, cInfo.share, cInfo.editable, cInfo.position, cInfo.calendarId,
					cInfo.owner);
		}

		/**
		 * Looks the fragment's calendar up again, so the pager learns a page's new index after the
		 * list changes, or POSITION_NONE when the calendar is gone.
		 */
		@Override
		public int getItemPosition(Object object) {

			MonthCalendarFragment frag = (MonthCalendarFragment) object;
			final CalendarTemplateModel cursorModel =
				mainRef.get().getCalendarRepository();
			int pos = cursorModel.getPositionById(frag.getCalendarId());
			if (pos == -1) {
				return POSITION_NONE;
			}

			return pos;
		}

		/**
		 * Overridden with no body, so the base class's start-of-update work does not run.
		 */
		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * Both branches only schedule finish 5000 ms later, so the screen stays up briefly; a failed
	 * licence finishes silently, while a non-zero signature state first shows a long toast whose
	 * text is decoded from a Base64 constant.
	 */
	private void checkLicenseAndExit() {

		PhotoCalendarApplication application = (PhotoCalendarApplication) getApplication();

		if (application.isLicenseFailed()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 5000);
		}

		else if (application.getSignatureState() != 0) {
			String errorMsg = null;

			try {
				errorMsg = new String(Base64.decode("VGhpcyBhcHAgcGFja2FnZSBoYXMgYmVlbiBpbGxlZ2FsbHkgdGFtcGVyZWQsIHdpbGwgZXhpdCBub3c="));
			} catch (Base64DecoderException e) {
			}

			// A decode failure leaves errorMsg null, so no toast is shown, but the delayed finish
			// is still posted below.
			if (errorMsg != null) {
				application.showToast(errorMsg, true,
						Toast.LENGTH_LONG);
			}

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 5000);

		}

	}

	/**
	 * Wires the views and pager, posts the licence watcher and starts the calendar list reload;
	 * runs from onPostCreate, after onCreate has created menuController and licenseWatcher, both
	 * of which it uses.
	 */
	private void initViews() {
		final PhotoCalendarApplication application = (PhotoCalendarApplication) getApplication();

		View view = findViewById(R.id.home_toolbar);
		if (view != null) {
			toolbar = ((ToolbarView) view);
			toolbar.setObserver(this);
			toolbar.setMode(0, 0, 0, "default");
			toolbar.applyTheme((String) null);
			toolbar.requestLayout();
			toolbar.invalidate();
		}
		else {
			toolbar = null;
		}

		final int orientation = getResources().getConfiguration().orientation;
		boolean portrait = orientation != Configuration.ORIENTATION_LANDSCAPE;

		final int allowLandscape =
			getResources().getInteger(R.integer.allow_landscape);

		todayHolder = ((TodayHolder) findViewById(R.id.today_slider));

		// The today strip shows only on screens wider than 530 dp and, when landscape layouts are
		// allowed, only in portrait; e.g. 600 dp wide in landscape with allow_landscape 1 hides
		// it.
		if (ScreenLayout.screenWidthDp > 530 && (portrait || allowLandscape <= 0)) {
			todayHolder.setVisibility(View.VISIBLE);
		}
		else {
			todayHolder.setVisibility(View.GONE);
		}

		todayHolder.setObserver(this);

		FrameLayout menu = (FrameLayout) findViewById(R.id.home_menu);

		final ViewGroup rootGroup = (ViewGroup) findViewById(R.id.home_root);
		menuController.attach(menu, rootGroup);

		calendarContent = (ViewGroup) findViewById(R.id.calendar_content);

		calendarPager = (CalendarHolder) findViewById(R.id.calendar_scroll);

		pageControl = (PagerControl) findViewById(R.id.page_control);

		weatherLayout = (RelativeLayout) findViewById(R.id.page_weather);

		final FragmentManager fm = getSupportFragmentManager();
		// Registered before the adapter exists so list load callbacks reach onFinished.
		ModelRegistry.getInstance().getCalendarStore(null)
				.setListener(this);
		pagerAdapter = new CalendarPagerAdapter(PhotoCalendarMain.this, fm);

		DisplayMetrics dmo = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dmo);
		int height = dmo.heightPixels;
		int width = dmo.widthPixels;

		// Only the horizontal scale follows halfScale; the vertical scale given to both adapter
		// and pager here is 1.0.
		float scale = halfScale ? 0.5f : 1.0f;

		pagerAdapter.setScales(scale, 1.0f);
		calendarPager.setScale(scale, 1.0f);

		calendarPager.setPageWidth(ScreenLayout.calendarAreaWidthPx);
		// The gap between pages is a sixteenth of the screen width in pixels, integer-divided:
		// 1080 px gives 67 px.
		calendarPager.setPageMargin (width / 16);

		pageChangeListener = new PageChangeHandler(this);

		calendarPager.setOnPageChangeListener(pageChangeListener);

		// Starts on the first page when the store already has entries, or -1 when it is empty; a
		// remembered calendarId replaces this with its position, which is POSITION_NONE if that
		// calendar is not listed.
		int pos =
				ModelRegistry.getInstance().getCalendarStore(null).getEntries()
						.size() > 0 ? 0 : -1;

		if (calendarId != -1) {
			pos = pagerAdapter.findPositionOfCalendar(calendarId);
		}

		calendarPager.setAdapter(pagerAdapter, pos);

		// Landscape with landscape layouts allowed hides the toolbar; every other case shows it.
		if (!portrait && allowLandscape > 0) {
			toolbar.setVisibility(View.GONE);
		}
		else {
			toolbar.setVisibility(View.VISIBLE);
		}

		updateWeatherVisibility();

		// The watcher reads the licence state once the check the application started on
		// registering this screen has answered; any watcher still pending is replaced.
		handler.removeCallbacks(licenseWatcher);
		handler.post(licenseWatcher);

		showUpgradeIfNeeded();

		// Asynchronous reload; onFinished later picks the current calendar and repositions
		// the pager.
		ModelRegistry.getInstance().getCalendarStore(null).reload(
				false);

		checkLicenseAndExit();
	}

	/**
	 * Assumes currentFragment is set; it is only called from onCalendarAttached after that
	 * assignment.
	 */
	final void refreshToday() {
		final PhotoCalendarApplication application = (PhotoCalendarApplication) getApplication();

		currentFragment.refreshIfAttached();

		// Stats are shown only when fetchBundle returns a bundle for this calendar.
		final Bundle info = ModelRegistry.getInstance().fetchBundle(
				currentFragment.getCalendarId(), currentFragment.isOwn());
		if (info != null) {
			currentFragment.showStats(info);
		}

		todayHolder.bind(getApplicationContext(),
				currentFragment.getCalendarId(), application, "default", true,
				true, false);

		final int baseHeight =
				getResources().getDimensionPixelSize(
						R.dimen.small_calendar_today_height);

		int topHeight = baseHeight;
		// Two exact screen shapes, 600 dp short side with 1024 dp width and 432 with 768, get a
		// strip 20 dp taller; at density 1.5 that adds (int)(30 + 0.5) = 30 px.
		if ((ScreenLayout.shortSideDp == 600 && ScreenLayout.screenWidthDp == 1024) ||
				(ScreenLayout.shortSideDp == 432 && ScreenLayout.screenWidthDp == 768)) {
			topHeight += (int) (20 * ScreenLayout.density + 0.5);
		}
		// The strip spans the full width and is pinned to the bottom of its parent.
		RelativeLayout.LayoutParams params =
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);

		todayHolder.applyLayoutParams(params);
		// selectDay(-1, id) is the same call onDataRefreshed, onActivityResult and
		// onConfigurationChanged make after a calendar's data or layout changes.
		todayHolder.selectDay(-1, currentFragment.getCalendarId());
	}

	/**
	 * Runs on every resume: resets the action bar, re-themes toolbar and background, refreshes the
	 * current calendar's stats, re-enables pager touches and shows the last known weather.
	 */
	private void refreshData() {

		resetActionBar();

		String calendarSkin =
				currentFragment != null ? currentFragment
						.getCalendarSkin() : null;

		if (toolbar != null) {
			toolbar.setMode(0, 0, calendarType, calendarSkin);
		}

		applyTheme();

		final PhotoCalendarApplication application = (PhotoCalendarApplication) getApplication();

		if (currentFragment != null) {
			final Bundle info =
					ModelRegistry.getInstance().fetchBundle(currentFragment.getCalendarId(),
							currentFragment.isOwn());
			if (info != null) {
				currentFragment.showStats(info);
			}
		}

		getMenuHelper().setTitle((CharSequence) getString(R.string.app_name));

		if (calendarPager != null) {
			calendarPager.enableTouchEvent(true);
		}

		// loadWeather returns the previously stored response; a "request" id inside it is
		// registered with addPendingRequest, and the stored data is shown at once through
		// applyResponse.
		JSONObject previous = CalendarModel.getInstance().loadWeather(handler, -1,
				application.getLocationInfo());
		final String requestId = previous.optString("request", null);
		if (requestId != null) {
			addPendingRequest(requestId);
		}
		applyResponse(previous);

		if (currentFragment != null) {
			currentFragment.refreshIfAttached();
		}
	}

	/**
	 * Uses the "default" theme assets whatever the calendar's skin: top bar, a background decoded
	 * as RGB_565 (two bytes per pixel), and the today strip title.
	 */
	private void applyTheme() {

		if (toolbar != null) {
			toolbar.applyTheme((String) null);
		}

		final int topId =
				ThemeResources.getThemeDrawableId("default", "top");
		getMenuHelper().setTopBackground(topId);

		final int id =
				ThemeResources.getThemeDrawableId("default",
						"background");
		ThemeResources.applyBackgroundWithConfig(findViewById(R.id.home_root), id, true, Bitmap.Config.RGB_565);

		todayHolder.setTitle("default");
	}

	private void resetActionBar() {
		getMenuHelper().refresh();
	}

	/**
	 * Any exception from reloadData is swallowed, so the current fragment is still refreshed
	 * afterwards.
	 */
	private void reloadCalendar() {
		try {
			reloadData();
		}
		catch (Exception e) {
		}

		if (currentFragment != null) {
			currentFragment.refresh();
		}
	}

	/**
	 * Returns true whenever pending days exist, even when no upgrade request is found; the
	 * progress dialog appears only when a request is found under this activity's canonical class
	 * name.
	 */
	private boolean showUpgradeIfNeeded() {
		boolean upgrading = false;
		final PhotoCalendarApplication application =
				(PhotoCalendarApplication) getApplication();
		if (CalendarHelper.hasPendingDays(application)) {
			upgrading = true;
			currentRequest = application.findUpgradeRequest(getClass().getCanonicalName());
			if (currentRequest != null) {
				dialogTitle = getString(R.string.title_progress_dialog);
				dialogMessage = getString(R.string.msg_upgrade_calendar);
				showProgressDialog(0, dialogMessage, -1, dialogTitle);
			}
		}

		return upgrading;
	}

	/**
	 * Lazily creates the click listener, overlay view and hide runnable, then adds the overlay 88
	 * dp tall at the top of the root layout, aligned with the action bar, and slides it in; at
	 * density 2.0 the height is (int)(176 + 0.5) = 176 px.
	 */
	final void showHelp() {

		if (helpClickListener == null) {
			helpClickListener = new MainClickListener(this);
		}

		if (helpView == null) {
			helpView =
					(FrameLayout) getLayoutInflater().inflate(
							R.layout.help1, null);

			helpView.setClickable(true);
			helpView.setOnClickListener(helpClickListener);
		}

		if (helpRunnable == null) {
			helpRunnable = new Runnable() {
				@Override
				public void run() {
					hideHelp();
				}
			};
		}

		RelativeLayout rootLayout =
				(RelativeLayout) findViewById(R.id.home_root);
		RelativeLayout.LayoutParams params =
				new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int) (88 * ScreenLayout.density + 0.5));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_TOP, R.id.actionbar_compat);

		rootLayout.addView(helpView, params);

		startHelpAnimation();
	}

	/**
	 * The help hand stays invisible while the overlay moves from an offset of delta back to 0 over
	 * 1000 ms; helpShowListener receives the end of that animation.
	 */
	private void startHelpAnimation() {

		helpView.clearAnimation();

		View hand = (View) helpView.findViewById(R.id.help_hand);
		hand.setVisibility(View.INVISIBLE);

		View menuView = findViewById(R.id.home_root);

		AnimationSet set = new AnimationSet(true);

		float delta = (float) menuView.getWidth();
		TranslateAnimation anim =
				new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_PARENT, delta,
						TranslateAnimation.RELATIVE_TO_PARENT, 0,
						TranslateAnimation.RELATIVE_TO_PARENT, 0,
						TranslateAnimation.RELATIVE_TO_PARENT, 0);
		anim.setDuration(1000);

		set.addAnimation(anim);

		if (helpShowListener == null) {
			helpShowListener = new HelpHandAnimationListener(this);
		}

		set.setAnimationListener(helpShowListener);

		helpView.startAnimation(set);
	}

	/**
	 * Cancels any pending helpRunnable, then plays the reverse move, from 0 to delta, leaving what
	 * happens at its end to helpHideListener.
	 */
	final void hideHelp() {

		helpView.removeCallbacks(helpRunnable);

		helpView.clearAnimation();

		View hand = (View) helpView.findViewById(R.id.help_hand);
		hand.setVisibility(View.INVISIBLE);

		View menuView = findViewById(R.id.home_root);

		AnimationSet set = new AnimationSet(true);

		float delta = (float) menuView.getWidth();

		TranslateAnimation anim =
				new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_PARENT, 0,
						TranslateAnimation.RELATIVE_TO_PARENT, delta,
						TranslateAnimation.RELATIVE_TO_PARENT, 0,
						TranslateAnimation.RELATIVE_TO_PARENT, 0);
		anim.setDuration(1000);

		set.addAnimation(anim);

		if (helpHideListener == null) {
			helpHideListener = new RemoveViewAnimationListener(this);
		}

		set.setAnimationListener(helpHideListener);

		helpView.startAnimation(set);
	}

	/**
	 * Ignored while searching; otherwise plays sound 0 and toggles the settings menu.
	 */
	private void handleBack() {

		if (searchActive) {
			return;
		}
		SoundPlayer.getInstance().playSound(0);

		menuController.toggle();
	}

	/**
	 * Creates a new SearchPanel for each search, filling the root below the action bar; the
	 * searchActive guard keeps a second panel from being attached, and searchClosed removes and
	 * releases it.
	 */
	private void openSearch() {
		if (searchActive) {
			return;
		}

		SoundPlayer.getInstance().playSound(0);

		searchActive = true;

		ViewGroup rootLayout =
				(ViewGroup) findViewById(R.id.home_root);

		searchPanel =
				new SearchPanel(getApplicationContext(),
						(PhotoCalendarApplication) getApplication());

		RelativeLayout.LayoutParams param =
				new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		param.addRule(RelativeLayout.BELOW, R.id.actionbar_compat);

		getMenuHelper().refresh();

		searchPanel.setCallbacks(this);

		searchPanel.attachTo(rootLayout, param);

	}

	/**
	 * Hides the weather panel with GONE, keeping no space, in allowed landscape when the long side
	 * is under 768 dp; otherwise shows it, but drops it to INVISIBLE, keeping its space, while the
	 * temperature text is empty.
	 */
	private void updateWeatherVisibility() {

		final int orientation = getResources().getConfiguration().orientation;
		boolean portrait = orientation != Configuration.ORIENTATION_LANDSCAPE;

		final int allowLandscape =
			getResources().getInteger(R.integer.allow_landscape);

		boolean visibility = true;
		if (!portrait && allowLandscape > 0) {
			if (ScreenLayout.longSideDp < 768) {
				weatherLayout.setVisibility(View.GONE);
				visibility = false;
			} else {
				weatherLayout.setVisibility(View.VISIBLE);
			}
		} else {
			weatherLayout.setVisibility(View.VISIBLE);
		}

		if (visibility) {
			TextView tempText = (TextView) weatherLayout.findViewById(R.id.weather_temp);
			if (tempText.getText() == null || tempText.getText().toString().length() == 0) {
				weatherLayout.setVisibility(View.INVISIBLE);
			}
		}

	}

	private CalendarHolder getCalendarPager() {
		return calendarPager;
	}

	/**
	 * The calendar list comes from the shared ModelRegistry store rather than a field of this
	 * activity; the adapter reaches it through this method.
	 */
	private CalendarTemplateModel getCalendarRepository() {

		return ModelRegistry.getInstance().getCalendarStore(null);
	}

	/**
	 * Runtime permissions exist from API 23, so older versions request nothing here; the five
	 * permissions go to requestMissingPermissions with a null second argument.
	 */
	private void requestPermissions() {
		if (Build.VERSION.SDK_INT >= 23) {
			final String[] permissions =
					new String[] {
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.READ_PHONE_STATE
					};
			requestMissingPermissions(permissions, (String) null);
		}
	}

	/**
	 * Routes a stats bundle to the fragment of the calendar named in its "calendar" entry; a
	 * fragment being removed is skipped.
	 */
	private void updateCalendarFragment(int messageId, Bundle info) {

		final long calendarId = info.getLong("calendar");

		if (pagerAdapter != null) {
			MonthCalendarFragment cFrag =
					pagerAdapter.getCalendarFragment(calendarId);
			if (cFrag != null && cFrag.isRemoving() == false) {
				cFrag.showStats(info);
			}
		}
	}

	/**
	 * In search mode the search and add icons are cleared and the home icon set to none; otherwise
	 * they take the theme's drawables and the settings menu receives the home icon view. A null
	 * menu is treated like search mode for the home icon.
	 */
	private void updateMenuIcons(Menu menu) {

		int backId;

		if (menu != null) {

			if (!searchActive) {
				backId = ThemeResources.getThemeDrawableId(null, "menu_button");
			}
			else {
				backId = R.drawable.none;
			}

			MenuItem item = menu.findItem(R.id.menu_search);
			if (item != null) {
				item.setIcon(!searchActive ? ThemeResources
						.getThemeDrawableId(null, "search") : 0);
			}

			item = menu.findItem(R.id.menu_add);
			if (item != null) {
				item.setIcon(!searchActive ? ThemeResources
						.getThemeDrawableId(null, "add_button") : 0);
			}

		}
		else {
			backId = R.drawable.none;
		}

		if (backId == R.drawable.none) {
			getMenuHelper().setHomeButtonIcon(backId);
		} else {
			menuController.setMenuButton(getMenuHelper().getHomeIcon());
		}
	}

	/**
	 * With a calendar id, sets only that fragment's loading state; with -1, walks every calendar
	 * in the store and clears loading on each fragment, whatever refreshing says.
	 */
	private void setCalendarRefreshing(boolean refreshing, long identity) {

		if (pagerAdapter != null) {
			if (identity != -1) {
				MonthCalendarFragment cFrag =
						pagerAdapter.getCalendarFragment(identity);
				if (cFrag != null) {
					cFrag.setLoading(refreshing);
				}
			}
			else {
				final CalendarTemplateModel cursorModel =
						ModelRegistry.getInstance().getCalendarStore(null);

				for (CalendarInfo cInfo : cursorModel.getEntries()) {
					MonthCalendarFragment cFrag =
							pagerAdapter.getCalendarFragment(
									cInfo.rowId);
					if (cFrag != null) {
						cFrag.setLoading(false);
					}
				}
			}
		}
	}

	/**
	 * Opens the full calendar screen for calendarId, or for the current fragment's calendar when
	 * it is -1, and skips entries that are removed or being deleted. If that calendar is not on
	 * screen the pager first jumps to it. A month of -1 means the stored monthKey. Request code 19
	 * brings the result back to onActivityResult.
	 */
	private void openCalendar(long calendarId, int month) {
		PhotoCalendarApplication application =
				(PhotoCalendarApplication) getApplication();

		long target = calendarId;
		if (target == -1) {
			target = currentFragment.getCalendarId();
		}

		final CalendarTemplateModel cursorModel =
				ModelRegistry.getInstance().getCalendarStore(null);

		CalendarInfo cInfo = cursorModel.findEntry(target);
		if (cInfo == null || cInfo.removed || cInfo.deleting) {
			return;
		}

		application.setCurrentCalendar(cInfo.rowId, -1, true);

		if (currentFragment.getCalendarId() != target) {
			pagerAdapter.setCurrentCalendar(target);
			calendarPager.showCurrentItem(pagerAdapter.getCurrentPosition());
		}

		int mode = cInfo.type;
		String name = cInfo.title;
		String skin = cInfo.skin;
		int monthToShow = month == -1 ? cInfo.monthKey : month;

		Intent intent = new Intent();

		intent.setAction("com.brilaro.PhotoMemes.action.SHOW_CALENDAR");
		intent.putExtra("current_calendar", target);
		intent.putExtra("current_calendar_type", mode);
		intent.putExtra("current_month", monthToShow);
		intent.putExtra("current_calendar_name", name);
		intent.putExtra("calendar_skin", skin);
		// The disk cache is turned off and theme bitmaps recycled before the next screen starts;
		// onDayOpened does the same.
		ImageFetcher.setDiskCacheEnabled(false);
		ThemeResources.recycleBitmap(-1);

		startActivityForResult(intent, 19);
		overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
	}

	/**
	 * Cancels any scheduled licence exit so it does not run again, shows the rules (true) or the
	 * guide (false) after a long toast, and finishes.
	 */
	void exitAfterLicenseCheck(boolean bViewRules) {

		handler.removeCallbacks(licenseExitTask);
		PhotoCalendarApplication application =
				(PhotoCalendarApplication) getApplication();
		if (bViewRules) {
			application.showToast(
					R.string.not_licensed,
					true,
					Toast.LENGTH_LONG);
			application.showLicenseRules();
		}
		else {

			application.showToast(
					R.string.not_licensed_guide,
					true, Toast.LENGTH_LONG);

			((PhotoCalendarApplication) getApplication()).showLicenseGuide();
		}

		finish();
	}

	/**
	 * A negative count is shown as one page, while zero stays zero; the active page is set only
	 * for non-negative positions, so -1 leaves the indicator where it was.
	 */
	final void updatePageControl(int active) {

		int numPages = ModelRegistry.getInstance().getCalendarStore(null).count();
		int numPages2 = numPages < 0 ? 1 : numPages;

		pageControl.setNumPages(numPages2);
		if (active >= 0) {
			pageControl.setCurrentPage(active);
		}
	}

	@Override
	public void editItems() {
	}

	@Override
	public void copyItems() {
	}

	@Override
	public void moveItems() {
	}

	@Override
	public void shareItems() {
	}

	@Override
	public void cleanItems() {
	}

	/**
	 * Returns false for the home screen.
	 */
	@Override
	public boolean isOwnCalendar() {

		return false;
	}

	/**
	 * The current calendar is the default one when its type is 0.
	 */
	@Override
	public boolean isDefaultCalendar() {
		return currentFragment != null && currentFragment.getCalendarType() == 0;
	}

	/**
	 * Uses the calendarId field rather than currentFragment, so it works before any fragment
	 * attaches and returns null for an id missing from the store.
	 */
	@Override
	public CalendarInfo getCurrentCalendar() {

		final CalendarTemplateModel cursorModel =
				ModelRegistry.getInstance().getCalendarStore(null);
		CalendarInfo info = cursorModel.findEntry(calendarId);

		return info;
	}

	public void onMonthChanged(int month) {

		calendarPager.invalidate();
	}

	/**
	 * Dismisses any open popup first so only one add menu shows, then anchors a new one at the
	 * clicked view for the given month position.
	 */
	@Override
	public void onPageClick(int position, View anchor, int monthPosition) {

		if (overlay != null) {
			overlay.dismiss();
			overlay = null;
		}

		if (overlayListener == null) {
			overlayListener = new AddMenuItemListener(this);
		}

		overlay = new PopupMenuWindow(getApplicationContext());
		overlay
				.show(anchor, monthPosition, getString(R.string.today),
						R.menu.new_item_menu, overlayListener);
	}

	/**
	 * Opens the single-day screen. dateValue packs a date as year×10000 + month×100 + day, so
	 * integer division and remainders recover the parts, and the month is lowered by one for
	 * Calendar's zero-based MONTH field.
	 */
	@Override
	public void onDayOpened(final int dateValue, final DayInfo cell,
			final long calendarId2, final DayInfo dayEntries[],
			boolean search, int monthDays) {

		final PhotoCalendarApplication application =
				(PhotoCalendarApplication) getApplication();

		final CalendarTemplateModel cursorModel =
				ModelRegistry.getInstance().getCalendarStore(null);
		CalendarInfo cInfo = cursorModel.findEntry(calendarId2);

		String calendarName = cInfo.title;
		int mode = cInfo.type;
		String skin = cInfo.skin;

		Calendar day = GregorianCalendar.getInstance();
		int year = dateValue / 10000;
		int month = (dateValue % 10000) / 100;
		int dayOfMonth = (dateValue % 100);

		day.set(Calendar.YEAR, year);
		day.set(Calendar.MONTH, month - 1 + 0);
		day.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		String dayValue = MemeUtils.formatTimestamp(this, day.getTimeInMillis());

		String backValue = "";
		if (search) {
			backValue = getString(R.string.description_search);
		}

		Intent intent = new Intent();
		intent.setAction("com.brilaro.PhotoMemes.action.SHOW_SINGLE_DAY");
		intent.putExtra("day_str", dayValue);
		intent.putExtra("back_str", backValue);
		intent.putExtra("day", dateValue);
		// The centre day's bundle is cloned, giving the intent its own shallow copy, while the
		// other day bundles go in as they are.
		intent.putExtra("center", (Bundle) cell.getBundle()
				.clone());

		intent.putExtra("current_calendar", calendarId2);
		intent.putExtra("current_month_days", monthDays);
		intent.putExtra("skin", skin);
		intent.putExtra("current_calendar_name", calendarName);
		intent.putExtra("current_calendar_type", mode);
		intent.putExtra("is_search", search);

		final ArrayList<Bundle> bundles = new ArrayList<Bundle>();
		for (DayInfo day2 : dayEntries) {
			bundles.add(day2.getBundle());
		}
		intent.putParcelableArrayListExtra(
				"com.brilaro.PhotoMemes.days",
				bundles);

		ImageFetcher.setDiskCacheEnabled(false);
		ThemeResources.recycleBitmap(-1);

		// Request code 16 routes the result to onActivityResult, which preloads the skin and
		// reselects the day in the today strip.
		startActivityForResult(intent, 16);
		overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
	}

	/**
	 * Event 3 preloads the theme drawables of the current calendar's skin; events 23, 1 and 2
	 * carry a ServiceResult whose day value divided by 100 gives the month the current fragment
	 * moves to, and its day info is applied only when the bundle names a calendar.
	 */
	@Override
	public void onActionResult(int event, Object data) {
		if (event == 3) {
			int[] assets = ThemeResources.getThemeDrawableIds(
					getCurrentCalendar() != null ? getCurrentCalendar().skin : null);
			if (assets != null) {
				ImageFetcher.preload(assets, true);
			}
		}
		else if (event == 23 || event == 1 || event == 2) {
			ServiceResult result = (ServiceResult) data;
			int date = DayInfo.getDay(result.dataBundle);
			currentFragment.setMonth(date / 100);
			if (DayInfo.getCalendar(result.dataBundle) != -1) {
				currentFragment.updateDayInfo(result.dataBundle);
			}
			currentFragment.refreshIfAttached();
		}
	}

	/**
	 * Opens the months overview for a calendar that is still present and not being deleted; it
	 * returns under request code 14, where RESULT_OK opens the chosen month.
	 */
	@Override
	public void onPageDataClicked(long calendarId2) {
		PhotoCalendarApplication application =
				(PhotoCalendarApplication) getApplication();

		CalendarInfo cInfo = ModelRegistry.getInstance().getCalendarStore(null).findEntry(calendarId2);
		if (cInfo != null && !cInfo.removed && !cInfo.deleting) {
			Intent intent = new Intent();
			intent.setAction("com.brilaro.PhotoMemes.action.SHOW_MONTHS");
			intent.putExtra("calendar", calendarId2);
			intent.putExtra("title", cInfo.title);
			intent.putExtra("skin", cInfo.skin);
			intent.putExtra("month", cInfo.monthKey);
			intent.putExtra("is_own", cInfo.editable);
			intent.putExtra("current_calendar_type", cInfo.type);
			intent.putExtra("current_app_mode", 0);
			intent.putExtra("current_calendar_mode", 0);
			startActivityForResult(intent, 14);
			overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
		}
	}

	/**
	 * Refreshes only when the loaded month is the one the fragment shows.
	 */
	@Override
	public void onMonthLoaded(long calendarId2, int position) {

		MonthCalendarFragment frag =
				pagerAdapter.getCalendarFragment(calendarId2);
		if (frag != null && frag.getMonth() == position) {
			frag.refreshIfAttached();
			onMonthChanged(position);
		}
	}

	@Override
	public void onCellClicked(long calendarId2, int position, View v) {
		if (searchActive) {
			return;
		}

		openCalendar(calendarId2, -1);
	}

	/**
	 * Only the page of the chosen calendar becomes currentFragment; attachments of other pages are
	 * ignored. The today strip and page indicator are then refreshed for its position.
	 */
	@Override
	public void onCalendarAttached(long calendarId2, int type, MonthCalendarFragment fragment) {
		if (calendarId2 == calendarId) {
			currentFragment = fragment;
			calendarType = type;
			calendarId = calendarId2;
			if (pagerAdapter != null) {
				int pos = pagerAdapter.findPositionOfCalendar(calendarId2);
				refreshToday();
				updatePageControl(pos);
			}
		}
	}

	/**
	 * Result 5 runs a search with the returned tags and id list, or reopens the input when no
	 * extras come back; result 8 with extras saves a calendar with the returned skin, name and
	 * type, and -1 as the third argument.
	 */
	@Override
	protected void onDialogResult(Bundle extras, int resultCode) {

		if (resultCode == 5) {

			if (extras != null) {

				String search = extras.getString("tags");
				ArrayList results =
						extras
								.getParcelableArrayList("ids");
				searchPanel.submitSearch(search, results);
			}
			else {

				searchPanel.showSearchInput();
			}
		}
		else if (resultCode == 8) {

			if (extras != null) {
				final long skin = extras.getLong("skin");
				final String skinName = extras.getString("name");
				final int calendarType = extras.getInt("type");
				activityHelper.saveCalendar(skin, skinName, -1,
						calendarType);
			}
			else if (resultCode == 8) {
				onActionResult(3, (Object) null);
			}
		}
	}

	/**
	 * The day value divided by 100 is the month key used to fetch the month from the calendar's
	 * model; if that month is not loaded, nothing opens.
	 */
	@Override
	public void onDayClick(DayInfo cell) {

		if (cell != null) {

			long calendarId2 = cell.getCalendar();
			int dateValue = cell.getDay();
			SingleMonthModel monthData =
					ModelRegistry.getInstance().getModel(calendarId2).getMonth(dateValue / 100);
			if (monthData != null) {
				onDayOpened(dateValue, cell, calendarId2, monthData.getDays(), false, monthData.getDaysInMonth());
			}
		}

	}

	/**
	 * Zooms from the today strip's full data list, starting at the tapped entry and view.
	 */
	@Override
	public void onDayViewClick(DayInfo entity, View v) {
		ArrayList<DayInfo> allData = todayHolder.getAllData();
		activityHelper.zoomPhoto(allData, entity, v, 0);
	}

	/**
	 * Opens the owner's profile using the account's session id and the user's server id, name and
	 * avatar.
	 */
	@Override
	public void onOwnerClicked(ApusUser user) {

		showUserProfile(CalendarModel.getInstance().getAccountState().getSid(),
				user.serverId, user.username, user.avatarUrl, 2);

	}

	/**
	 * Runs when the calendar store finishes loading: subscribes to every calendar's month model,
	 * then chooses the calendar to show. An id gone from the list is dropped, a pending switch
	 * overrides it, and with neither the store's default id is used with type 0.
	 */
	@Override
	public void onFinished(BaseModel provider, DataHolder results) {

		if (provider == ModelRegistry.getInstance()
				.getCalendarStore(null)) {
			if (pagerAdapter != null) {
				final CalendarTemplateModel cursorModel =
						ModelRegistry.getInstance().getCalendarStore(null);

				boolean needPos = true;
				long switchTo = -1;
				for (CalendarInfo cInfo : cursorModel.getEntries()) {
					ModelRegistry.getInstance().getModel(cInfo.rowId).addListener(this);
					// If several entries carry pendingSwitch, the last in list order wins, and
					// every flag is cleared as the loop passes it.
					if (cInfo.pendingSwitch) {
						switchTo = cInfo.rowId;
						cInfo.pendingSwitch = false;
					}

					if (calendarId != -1) {
						if (calendarId == cInfo.rowId) {
							needPos = false;
						}
					}
				}

				if (needPos) {
					calendarId = -1;
				}

				if (switchTo != -1) {
					calendarId = switchTo;
				}
				if (calendarId == -1) {
					calendarId = (int) ModelRegistry
							.getInstance().getCalendarStore(null).getDefaultId();
					calendarType = 0;
				}

				// The adapter's position is updated before the pager is moved to it.
				pagerAdapter.setCurrentCalendar(calendarId);

				calendarPager.setCurrentItem(pagerAdapter.getCurrentPosition());
				// notifyDataSetChanged runs before refreshFragments so getCount, read there,
				// reflects the new list; the calls after it redraw the pager around the chosen
				// page.
				pagerAdapter.notifyDataSetChanged();
				pagerAdapter.refreshFragments();
				calendarPager.showCurrentItem();
				calendarPager.requestLayout();
				calendarPager.invalidate();
				calendarPager.setPageMargin(calendarPager.getPageMargin());
			}
		}

	}

	/**
	 * Handles the calendar store only: a Long extra targets one calendar's loading state, while a
	 * null extra applies to all, which through setCalendarRefreshing clears loading everywhere.
	 */
	@Override
	public void onNotify(BaseModel provider, boolean forced,
			Object extra) {

		if (provider == ModelRegistry.getInstance()
				.getCalendarStore(null)) {
			if (pagerAdapter != null) {
				if (extra != null) {
					long calendarId = (Long) extra;
					setCalendarRefreshing(forced, calendarId);
				}
				else {
					setCalendarRefreshing(forced, -1);
				}
			}
		}
	}

	/**
	 * A "current" object, when present, replaces "today"; the parsed values hold the icon URL in
	 * slot 0 and the temperature text in slot 1. No icon, or no weather object at all, clears
	 * both. Visibility is recomputed even for a null response, and an empty temperature hides the
	 * panel.
	 */
	@Override
	protected void applyResponse(JSONObject result) {
		if (result != null) {

			super.applyResponse(result);

			JSONObject current = result.optJSONObject("current");
			JSONObject today = result.optJSONObject("today");

			if (current != null) {
				today = current;
			}

			if (today != null) {
				String[] weatherValues = MemeUtils.parseWeatherJson(today);
				FAImageView weatherIcon = (FAImageView) weatherLayout.findViewById(R.id.weather_icon);
				TextView tempText = (TextView) weatherLayout.findViewById(R.id.weather_temp);

				if (weatherValues[0] != null) {
					weatherIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
					weatherIcon.setImageUrlWithMax(weatherValues[0], -1, 64);
					tempText.setText(weatherValues[1]);
				} else {
					weatherIcon.setNoImageDrawable(-1);
					tempText.setText(null);
				}
			} else {
				FAImageView weatherIcon = (FAImageView) weatherLayout.findViewById(R.id.weather_icon);
				TextView tempText = (TextView) weatherLayout.findViewById(R.id.weather_temp);
				weatherIcon.setNoImageDrawable(-1);
				tempText.setText(null);
			}
		}
		updateWeatherVisibility();
	}

	@Override
	public void cleanPhotos(boolean loading) {
	}

	/**
	 * Acts only on a granted single-permission request: audio opens its dialog on the next handler
	 * pass, while camera launches at once. Other permissions, multi-permission results and denials
	 * are ignored.
	 */
	@Override
	protected void onPermissionsGranted(String[] permissions,
			boolean[] grantResults) {

		if (grantResults == null || grantResults[0] != true) {
			return;
		}
		if (permissions.length != 1) {
			return;
		}

		if (permissions[0].compareToIgnoreCase(Manifest.permission.RECORD_AUDIO) == 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					activityHelper.showAudioDialog();
				}
			});
		}
		else if (permissions[0].compareToIgnoreCase(Manifest.permission.CAMERA) == 0) {
			activityHelper.launchCameraIntent();
		}
	}

	/**
	 * The base class gets the first chance; only unhandled codes reach the switch, and the
	 * settings menu controller sees every message afterwards whatever was handled.
	 */
	@Override
	protected boolean handleMessage(Message msg) {

		boolean handled = super.handleMessage(msg);
		if (!handled) {
			switch (msg.what) {

				case 200022: {
					ServiceResult result = (ServiceResult) msg.obj;
					if (result == null) {
						handled = true;
						break;
					}

					result.actionBundle.getString("msg");
					// The calendar id arrives as a string; a missing or unparsable value stays -1,
					// which makes setCalendarRefreshing clear loading on every calendar instead of
					// marking one as refreshing.
					String calendarId =
							result.actionBundle.getString("calendar");

					long identity = -1;
					try {
						if (calendarId != null) {
							identity = Long.valueOf(calendarId);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					setCalendarRefreshing(true, identity);
					handled = true;
					break;
				}

				case 200023: {

					ServiceResult result = (ServiceResult) msg.obj;
					if (result == null) {
						handled = true;
						break;
					}

					final String calendarId =
							result.actionBundle.getString("calendar");
					long identity = -1;
					try {
						if (calendarId != null) {
							identity = Long.valueOf(calendarId);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					setCalendarRefreshing(false, identity);
					handled = true;
					break;
				}

				case 200030: {
					ServiceResult result = (ServiceResult) msg.obj;
					if (result == null) {
						handled = true;
						break;
					}

					result.actionBundle.getString("msg");
					final String calendarId =
							result.actionBundle.getString("calendar");
					long identity = -1;
					try {
						if (calendarId != null) {
							identity = Long.valueOf(calendarId);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					setCalendarRefreshing(false, identity);
					handled = true;
					break;
				}

				// These three codes carry the stats Bundle itself in msg.obj.
				case 300101:
				case 300102:
				case 300103: {
					updateCalendarFragment(msg.what, (Bundle) msg.obj);
					handled = true;
					break;
				}

				case 300105: {
					reloadCalendar();
					handled = true;
					break;
				}

				case 300107: {
					if (msg.obj == null) {
						handled = true;
						break;
					}

					JSONObject json = (JSONObject) msg.obj;
					if (json != null) {
						applyResponse(json);
					}
					handled = true;
					break;
				}

				default: {
					handled = super.handleMessage(msg);
					break;
				}
			}
		}

		if (menuController != null) {
			menuController.handleMessage(msg);
		}

		return handled;
	}

	/**
	 * The base class answers first; the menu controller is asked only when it declines.
	 */
	@Override
	protected boolean handleServerResponse(JSONObject resp, int requestCode) {

		boolean handled = super.handleServerResponse(resp, requestCode);
		if (!handled) {

			if (menuController != null) {
				handled = menuController.handleJsonResult(requestCode, resp);
			}
		}
		else {
			handled = true;
		}

		return handled;
	}

	@Override
	public float getScaleX() {
		return halfScale ? (0.5f) : (1.0f);
	}

	/**
	 * position here is a day value: dividing by 100 yields its month key, and the day is selected
	 * only if the fragment shows that month.
	 */
	@Override
	public void onMonthChanged(long calendarId2, int position) {

		MonthCalendarFragment frag =
				pagerAdapter.getCalendarFragment(calendarId2);
		if (frag != null && frag.getMonth() == position / 100) {
			frag.selectDay(position);
		}
	}

	/**
	 * onConfigurationChanged calls it when landscape is allowed; each calendar fragment is re-laid
	 * out for the new orientation, then the top bar, menu controller and toolbar are re-themed.
	 */
	@Override
	protected void clearOverlays(boolean portrait) {
		super.clearOverlays(portrait);

		if (pagerAdapter != null) {
			final CalendarTemplateModel cursorModel =
					ModelRegistry.getInstance().getCalendarStore(null);

			for (CalendarInfo cInfo : cursorModel.getEntries()) {

				MonthCalendarFragment frag =
						pagerAdapter.getCalendarFragment(cInfo.rowId);
				if (frag != null) {
					frag.applyLandscapeLayout(portrait);
				}
			}

		}

		final int topId =
				ThemeResources.getThemeDrawableId("default", "top");
		getMenuHelper().setTopBackground(topId);

		getMenuHelper().refresh();

		if (menuController != null) {
			menuController.applyTheme();
		}

		if (toolbar != null) {
			toolbar.updateLayout();
		}
	}

	@Override
	public float getScaleY() {
		return halfScale ? (0.5f) : (1.0f);
	}

	@Override
	public void setSelectionMode(boolean shown) {
	}

	@Override
	public void onResult(int position) {
	}

	@Override
	protected void onRootReady() {

		rootId = R.id.home_menu;
	}

	/**
	 * Permissions are requested once the password lock is lifted; onPostCreate asks directly only
	 * when the application is not locked.
	 */
	@Override
	protected void onPasswordUnlocked() {
		super.onPasswordUnlocked();

		requestPermissions();
	}

	@Override
	protected void onDataRefreshed() {
		// Ids of 0 or below are skipped, so -1 never reaches the today strip.
		if (todayHolder != null && calendarId > 0) {
			todayHolder.selectDay(-1, calendarId);
		}
	}

	public void toggleMenu() {
		handleBack();
	}

	/**
	 * Every returning screen clears the first-launch flag. Request 19 returns from openCalendar,
	 * 16 from onDayOpened and 14 from onPageDataClicked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		final PhotoCalendarApplication application =
				(PhotoCalendarApplication) getApplication();

		application.setFirstLaunch(false);

		if (requestCode == 24) {
			if (menuController != null) {
				menuController.updateLayout();
			}
		}
		else if (requestCode == 14) {

			if (data != null) {
				if (resultCode == RESULT_OK) {
					// An OK result from the months screen opens the full calendar at the month it
					// returned.
					final int month = data.getExtras().getInt("current_month");
					openCalendar(
							data.getExtras().getLong("current_calendar"),
							month);
				}
				else {
					// Otherwise the skin's theme drawables are preloaded, passing false where
					// onActionResult passes true.
					int[] assets =
							ThemeResources.getThemeDrawableIds(data
									.getStringExtra("skin"));
					ImageFetcher.preload(assets, false);
				}
			}
		}
		else if (requestCode == 19) {
			if (data != null) {
				// The returned id, if still in the store and with a cached fragment, either
				// refreshes that page's info and month or, when the calendar is removed or being
				// deleted, marks the page as updating with the delete message.
				long calendarId3 = data.getLongExtra("id", -1);
				if (calendarId3 != -1) {
					final CalendarTemplateModel cursorModel =
							ModelRegistry.getInstance().getCalendarStore(null);
					CalendarInfo cInfo = cursorModel.findEntry(calendarId3);
					if (cInfo != null) {
						MonthCalendarFragment frag = pagerAdapter.getCalendarFragment(calendarId3);
						if (frag != null) {
							boolean deleting = cInfo.removed || cInfo.deleting;
							if (deleting == false) {
								frag.setUpdating(false, null);
								frag.setCalendarInfo(cInfo.title, cInfo.skin, cInfo.share, cInfo.position);
								frag.setMonth(cInfo.monthKey);
								if (todayHolder != null) {
									todayHolder.selectDay(-1, calendarId3);
								}
							} else {
								frag.setUpdating(true, getString(R.string.progress_delete));
							}
						}
					}
				}
			}

			// The active calendar is reset on every return under code 19, even without data.
			application.setActiveCalendar(-1, -1, false);
		}
		else if (requestCode == 16) {
			if (data != null) {
				int[] assets = ThemeResources.getThemeDrawableIds(data
						.getStringExtra("skin"));
				ImageFetcher.preload(assets, false);
				final long calendarId3 =
						data.getLongExtra(
								"current_calendar", -1);
				if (calendarId3 != -1) {

					if (todayHolder != null) {
						todayHolder.selectDay(-1,
								calendarId3);
					}
				}
			}
		}
		else if (requestCode == 3) {
			if (data != null) {
				int[] assets = ThemeResources.getThemeDrawableIds(data
						.getStringExtra("skin"));
				ImageFetcher.preload(assets, false);
			}
		}
	}

	/**
	 * Orientations other than portrait and landscape count as landscape here. With landscape
	 * disabled the activity is locked to portrait and the toolbar shown; otherwise toolbar and
	 * today strip follow the orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		boolean portrait = false;
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT: {
				portrait = true;
				break;
			}
			case Configuration.ORIENTATION_LANDSCAPE: {
				portrait = false;
				break;
			}
		}

		final int allowLandscape =
			getResources().getInteger(R.integer.allow_landscape);
		if (allowLandscape == 0) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			toolbar.setVisibility(View.VISIBLE);
		}
		else {
			if (!portrait) {
				todayHolder.setVisibility(View.GONE);
				toolbar.setVisibility(View.GONE);
			}
			else {
				todayHolder.setVisibility(View.VISIBLE);
				toolbar.setVisibility(View.VISIBLE);
			}
		}

		updateWeatherVisibility();

		if (todayHolder != null) {
			todayHolder.selectDay(-1,
					calendarId);
		}

		if (allowLandscape > 0) {
			clearOverlays(portrait);
		}

		if (menuController != null) {
			menuController.updateLayout();
		}

	}

	/**
	 * Sets up the window and layout, restores or reads the starting calendar, and creates the menu
	 * controller and licence runnables that initViews, run later from onPostCreate, relies on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must come before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		final int allowLandscape =
			getResources().getInteger(R.integer.allow_landscape);
		if (allowLandscape == 0) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_home);
		rootId = R.id.home_menu;
		getMenuHelper().setTitleWithIcons(null, 0, R.drawable.menu_button, null, R.drawable.photomemes);

		Intent intent = getIntent();

		final PhotoCalendarApplication application =
				(PhotoCalendarApplication) getApplication();

		// Saved state restores the previous calendar and skips the first-launch path; a fresh
		// start takes the calendar from the intent extras, defaulting to -1 and type 0.
		if (savedInstanceState != null) {
			calendarId =
					savedInstanceState.getLong("current_calendar");
			calendarType =
					savedInstanceState.getInt("current_calendar_type");
			halfScale = true;
		}
		else {
			application.setFirstLaunch(true);
			// The first start after install shows the help overlay once the screen is laid out;
			// the calendar list's first load clears the flag.
			if (ScreenLayout.isFirstLaunch(this)) {
				// main must be set before the task runs, since run calls main.showHelp.
				PhotoCalendarMain$9 help = new PhotoCalendarMain$9();
				help.main = this;
				handler.postDelayed(help, 1000);
			}
			if (intent != null && intent.getExtras() != null) {
				calendarId =
						intent.getExtras().getLong("current_calendar", -1);
				calendarType =
						intent.getExtras().getInt("current_calendar_type", 0);
				halfScale = true;
			}
		}

		menuController = new SettingsMenuController(this);
		menuController.setMenuButton(getMenuHelper().getHomeIcon());

		licenseExitTask = new Runnable() {
			@Override
			public void run() {
				exitAfterLicenseCheck(true);
			}
		};

		// A user state of -1 with a licence not yet failed logs the event, shows dialog 17 and
		// allows 45 seconds before licenseExitTask finishes the screen; with a failed licence the
		// exit comes after 25 seconds and no dialog. State 0 shows the licence guide; any other
		// state does nothing.
		licenseWatcher = new Runnable() {
			@Override
			public void run() {

				int userState = PhotoDatabase
						.getUserState(PhotoCalendarMain.this);
				if (userState == -1) {

					if (!((PhotoCalendarApplication) getApplication()).isLicenseFailed()) {

						AnalyticsManager.getInstance(PhotoCalendarMain.this)
								.logEvent("not licensed", null);
						// Removing first keeps only one exit task pending.
						handler.removeCallbacks(licenseExitTask);
						handler.postDelayed(licenseExitTask, 45000);
						showDialog(17);

					}
					else {
						handler.removeCallbacks(licenseExitTask);
						handler.postDelayed(licenseExitTask, 25000);
					}
				}
				else if (userState == 0) {
					((PhotoCalendarApplication) getApplication())
							.showLicenseGuide();
				}
			}
		};

		dataLoader = ((PhotoCalendarApplication) getApplication()).getLicenseChecker();
	}

	/**
	 * A dialog from the base class wins; this class adds only the about dialog (14) and the
	 * non-cancelable licence error (17). Other ids return null.
	 */
	@SuppressLint("NewApi")
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = super.onCreateDialog(id);
		if (dialog != null) {
			return dialog;
		}

		dialog = null;
		switch (id) {

			case 14: {
				View view =
						LayoutInflater.from(this).inflate(R.layout.about, null);
				((TextView) view.findViewById(R.id.about_title))
						.setText(R.string.app_name);
				((TextView) view.findViewById(R.id.about_email))
						.setOnClickListener(new SupportEmailListener(this));

				dialog =
						new AlertDialog.Builder(PhotoCalendarMain.this).setTitle(
								R.string.about_app_caption).setCancelable(false)
								.setView(view).setPositiveButton(
										R.string.btn_ok,
										new DismissDialogListener(this))
								.create();
				break;
			}

			case 17: {
				dialog =
						new AlertDialog.Builder(PhotoCalendarMain.this)
								.setTitle(R.string.title_error_dialog)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false).setMessage(
										R.string.not_licensed_reason)
								.setPositiveButton(R.string.btn_ok,
										new ResetDialogListener(this))
								.create();
				break;
			}

		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		updateMenuIcons(menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Cancels the licence tasks, detaches the pager and unsubscribes from the store and every
	 * calendar's month model, so no callback reaches a destroyed screen; super.onDestroy runs
	 * last.
	 */
	@Override
	public void onDestroy() {
		handler.removeCallbacks(licenseExitTask);
		handler.removeCallbacks(licenseWatcher);

		licenseExitTask = null;
		licenseWatcher = null;

		if (toolbar != null) {
			toolbar.release();
		}

		calendarPager.setAdapter(null);
		calendarPager.setOnPageChangeListener(null);

		for (CalendarInfo cInfo : ModelRegistry.getInstance().getCalendarStore(null)
				.getEntries()) {
			MonthCache cache = ModelRegistry.getInstance().getOrCreateModel(cInfo.rowId, false);
			if (cache != null) {
				cache.removeListener(this);
			}
		}
		ModelRegistry.getInstance().getCalendarStore(null)
				.setListener(null);
		pagerAdapter = null;
		calendarPager = null;
		pageChangeListener = null;
		animationListener = null;

		currentFragment = null;
		toolbar = null;

		if (helpView != null) {
			if (helpRunnable != null) {
				helpView.removeCallbacks(helpRunnable);
				helpRunnable = null;
			}
			helpView.setOnClickListener(null);
			helpView = null;
		}

		helpClickListener = null;
		helpShowListener = null;
		helpHideListener = null;

		calendarContent = null;

		if (todayHolder != null) {
			todayHolder.release();
			todayHolder = null;
		}

		if (dataLoader != null) {
			dataLoader.cancel();
			dataLoader = null;
		}

		super.onDestroy();
	}

	/**
	 * Menu key presses are consumed with no action. A first Back press starts tracking so onKeyUp
	 * sees isTracking; repeats and other keys fall through to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eaten = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {

		}
		else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			event.startTracking();
		}
		else {
			eaten = super.onKeyDown(keyCode, event);
		}
		return eaten;
	}

	/**
	 * A tracked, uncancelled Back closes the search panel when one is open; otherwise the
	 * application is marked not running before the base class handles the key.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean eaten = true;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
				&& !event.isCanceled()) {

			if (searchActive && searchPanel != null) {
				searchPanel.hideSearch();
			}
			else {
				PhotoCalendarApplication application =
						(PhotoCalendarApplication) getApplication();
				application.setRunning(false);
				eaten = super.onKeyUp(keyCode, event);
			}
		}
		else {
			eaten = super.onKeyUp(keyCode, event);
		}

		return eaten;
	}

	/**
	 * While searching, every item goes to the base class; otherwise search opens the panel and add
	 * shows the toolbar's add popup under the menu item's view.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (!searchActive) {
			if (item.getItemId() == R.id.menu_search) {
				openSearch();
			}
			else if (item.getItemId() == R.id.menu_add) {
				toolbar.showAddPopup(
						getMenuHelper().getItemView(R.id.menu_add),
						Gravity.BOTTOM);
			}
			else {
				handled = super.onOptionsItemSelected(item);
			}
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Restores the calendar and editing ids from saved state before initViews reads calendarId to
	 * choose the starting page.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		getMenuHelper().initialize();

		if (savedInstanceState != null) {
			calendarId =
					savedInstanceState.getLong("current_calendar");
			calendarType =
					savedInstanceState.getInt("current_calendar_type");

			editingCalendarId = savedInstanceState.getLong("current_editing_calendar", -1);

		}

		initViews();

		if (!((PhotoCalendarApplication) getApplication()).isLocked()) {
			requestPermissions();
		}
	}

	/**
	 * Every resume refreshes theme, stats and weather through refreshData before the application
	 * is told about the resume.
	 */
	@Override
	public void onPostResume() {
		super.onPostResume();

		refreshData();

		final PhotoCalendarApplication application =
				(PhotoCalendarApplication) getApplication();
		application.notifyResumed();
	}

	/**
	 * Restores the calendar, an optional media id rebuilt into an external image URI, and the
	 * editing id, which defaults to -1.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		calendarId =
				savedInstanceState.getLong("current_calendar");
		calendarType =
				savedInstanceState.getInt("current_calendar_type");

		if (savedInstanceState.containsKey("new_media_id")) {
			long id =
					savedInstanceState.getLong("new_media_id");
			newMediaUri =
					ContentUris
							.withAppendedId(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									id);
		}

		editingCalendarId = savedInstanceState.getLong("current_editing_calendar", -1);
	}

	/**
	 * Only non-default extras are written: the media id when a URI exists and the editing id when
	 * it is not -1.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("current_calendar", calendarId);
		outState.putInt("current_calendar_type", calendarType);

		if (newMediaUri != null) {
			outState.putLong("new_media_id",
					ContentUris.parseId(newMediaUri));
		}

		if (editingCalendarId != -1) {
			outState.putLong("current_editing_calendar",
					editingCalendarId);
		}
	}

	@Override
	public Context onDataReady() {
		return this;
	}

	/**
	 * Starts adding a note to the current calendar, passing its id, name and skin with -1, -1 and
	 * false; needs currentFragment set.
	 */
	@Override
	public void clearSelection() {

		activityHelper.addNote(
				currentFragment.getCalendarId(),
				currentFragment.getCalendarName(),
				currentFragment.getCalendarSkin(), -1, -1, false);
	}

	/**
	 * Starts an audio recording for the current calendar with the same arguments as
	 * clearSelection.
	 */
	@Override
	public void refreshCalendar() {

		activityHelper.recordAudio(currentFragment.getCalendarId(),
				currentFragment.getCalendarName(),
				currentFragment.getCalendarSkin(), -1, -1, false);
	}

	/**
	 * Opens the calendar editor for a new calendar: id -1, the default new title, the "wood" skin
	 * id, type 1 and max 20.
	 */
	@Override
	public void openAddMenu() {

		final PhotoCalendarApplication application =
				(PhotoCalendarApplication) getApplication();

		Bundle newBundle = new Bundle();
		newBundle.putString("title",
				getString(R.string.description_new_calendar));
		newBundle.putLong("_id", -1);
		long skinId = application.getSkinId("wood");
		newBundle.putLong("skin", skinId);
		newBundle.putInt("type", 1);
		newBundle.putInt("max", 20);
		activityHelper.showCalendarEditor(newBundle);
	}

	/**
	 * Removes the panel view from the root, clears searchActive and releases the panel before
	 * refreshing the menu.
	 */
	@Override
	public void searchClosed(View view) {

		ViewGroup rootLayout =
				(ViewGroup) findViewById(R.id.home_root);
		rootLayout.removeView(view);
		searchActive = false;
		searchPanel.release();
		searchPanel = null;

		getMenuHelper().refresh();
	}

	/**
	 * Starts a photo capture for the current calendar.
	 */
	@Override
	public void openMap() {

		activityHelper.capturePhoto(currentFragment.getCalendarId(),
				currentFragment.getCalendarName(),
				currentFragment.getCalendarSkin(), -1, -1, false);
	}

	/**
	 * Starts the date photo picker for the current calendar.
	 */
	@Override
	public void openSettings() {

		activityHelper.startDatePhotoPicker(currentFragment.getCalendarId(),
				currentFragment.getCalendarName(),
				currentFragment.getCalendarSkin(), -1, -1, false);
	}

	@Override
	public void playSlideshow() {
	}

	@Override
	public void shareCalendar() {
	}

	@Override
	public void blockCalendar() {
	}

	@Override
	public BaseActivity getActivity2() {
		return this;
	}

	@Override
	public void deleteSelected() {
	}

}
