/*
 * Shows one calendar as a flippable month grid, with a map panel, a toolbar and a today strip, and
 * sends the actions taken on it to day, month-list, slideshow, timeline and editor screens.
 * PageAdapter turns each FlipView page index into a YYYYMM month counted from currentMonth at page
 * 5001, and asks the shared MonthCache for that month's data; the month on screen is mirrored in
 * monthButton's text and Integer tag. Call order matters: onCreate reads the calendar from saved
 * state or the launching intent, onPostCreate initializes the menu helper before initViews builds
 * the views, and onResume and onPause add and remove this activity as a month-cache listener.
 * Multi-step actions store an actionType code that is later resolved in onReady or
 * onPermissionDismissed, both of which reset it to -1. The back key and several finished actions
 * leave through refreshMenuHelper, which saves the month and finishes with the calendar id as the
 * result.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.AppConstants;
import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.widget.CalendarGridView;
import com.brilaro.PhotoMemes.gui.widget.TodayHolder;
import com.brilaro.PhotoMemes.gui.widget.ToolbarView;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.MonthCache;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.SingleMonthModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import se.emilsjolander.flipview.FlipView;

/**
 * Implements the listener interfaces of the month map, today strip, toolbar, month cache, flip
 * view and touch handler, so all of their callbacks arrive on this one activity.
 */
public class SingleCalendarActivity extends BaseActivity implements
		MonthMapController.DaySelectListener, TodayHolder.TodayHolderObserver, 
		ToolbarView.ToolbarListener, MonthCache.MonthListener, FlipView.OnFlipListener,
		DayTouchListener.DayTouchObserver {

	private ImageView nextButton;
	private ImageView prevButton;
	private TextView sundayLabel;
	private TextView mondayLabel;
	private TextView tuesdayLabel;
	private TextView wednesdayLabel;
	private TextView thursdayLabel;
	private TextView fridayLabel;
	private TextView saturdayLabel;
	/**
	 * Title label for the month on screen. Its tag holds that month as an Integer YYYYMM and is
	 * read back by playSlideshow, onMonthLoaded, onMonthChanged and refreshMenuHelper, so every
	 * place that changes the text also sets the tag.
	 */
	private TextView monthButton;	
	/**
	 * Anchor month as YYYYMM, shown by page firstPageIndex. pageToMonth and monthToPageIndex count
	 * every other page from it, so changing it after pages exist would relabel all of them. It is
	 * restored from saved state or from the intent extra current_month.
	 */
	private int currentMonth = 0;
	/**
	 * Page of the anchor month. Of the adapter's 10001 pages (0 to 10000), this leaves 5001 months
	 * before the anchor and 4999 after it.
	 */
	private final int firstPageIndex = 5001;
	private int pageCount = 10001;
	/**
	 * Selected day as YYYYMMDD, e.g. 20240315, handed to the today strip; updateTodayMarker moves
	 * it into each newly shown month.
	 */
	int selectedDay;
	long calendarId = 0;
	/**
	 * 0 marks the default calendar. confirmDelete refuses to delete it, and handleAddOption shifts
	 * its option indexes by one.
	 */
	private int calendarType = 0;
	String skinName = null;
	String calendarName = null;
	private ToolbarView toolbar = null;
	private RelativeLayout contentLayout = null;
	private RelativeLayout holderLayout = null;
	private View rootView = null;
	private FrameLayout cellLayout = null;
	
	private View.OnClickListener monthClickListener = null;
	private View.OnClickListener prevClickListener = null;
	private View.OnClickListener nextClickListener = null;
	private View.OnClickListener extraClickListener = null;
	
	private PageAdapter pagerAdapter = null;
	FlipView flipView = null;
	/**
	 * 0 shows the month grid and 1 shows the map panel; in mode 1 the menu icons are blanked and
	 * most menu items are ignored.
	 */
	private int viewMode = 0;
		
	/**
	 * Built in onCreate to call refreshMonthView(true). setSelectionMode removes any pending copy
	 * before posting it, so at most one refresh waits in the handler.
	 */
	private Runnable refreshRunnable = null;
	private Runnable cleanupRunnable = null;

	/**
	 * Map panel, built lazily by refreshMonthView and released in onFlippedToPage when a flip
	 * happens outside map mode.
	 */
	private MonthMapController calendarPanel = null;
	private TodayHolder todayHolder = null;
	private ImageView topBackground = null;
	private ImageView bottomBorder = null;
	/**
	 * Skin bitmaps taken in refreshMenuHelper and recycled only after super.onDestroy has run.
	 */
	private Bitmap[] bitmaps = null;
	
	/**
	 * Read by PageAdapter through its weak reference to this activity.
	 */
	private long getCalendarId() {
		return calendarId;
	}
	
	private String getSkinName() {
		return skinName;
	}
	
	/**
	 * Builds the screen once, from onPostCreate: finds the views, paints the skin, decides which
	 * strips fit the screen, adds the FlipView on the anchor page and subscribes to the month
	 * cache.
	 */
	private void initViews() {
		
		View tmp = findViewById(R.id.calendar_toolbar);
		// The toolbar is optional in the layout here; the observer is set and a layout pass
		// requested only when it is present.
		if (tmp != null) {
			this.toolbar = (ToolbarView)tmp;
			this.toolbar.setObserver(this);
			this.toolbar.requestLayout();
			this.toolbar.invalidate();
		}	
		else
			this.toolbar = null;
		
		this.holderLayout = (RelativeLayout)findViewById(R.id.calendar_holder);
		this.contentLayout = (RelativeLayout)this.findViewById(R.id.calendar_content);
		this.cellLayout = (FrameLayout)findViewById(R.id.calendar_cell);
		
		this.topBackground = (ImageView)findViewById(R.id.calendar_top_background);
		this.bottomBorder = (ImageView)findViewById(R.id.bottom_border);

		// Both images are decoded as RGB_565, which uses two bytes per pixel instead of the four
		// of ARGB_8888.
		ImageFetcher.displayResourceConfig(this.topBackground, R.drawable.calendar_top, Bitmap.Config.RGB_565);
		ImageFetcher.displayResourceConfig(this.bottomBorder, R.drawable.bottom_border, Bitmap.Config.RGB_565);
		
		DisplayMetrics metrics = new DisplayMetrics();		
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int screenHelp = metrics.heightPixels;
		int screenHelpWidth = metrics.widthPixels;
		
		this.sundayLabel = (TextView)findViewById(R.id.sunday);
		this.mondayLabel = (TextView)findViewById(R.id.monday);
				
		this.tuesdayLabel = (TextView)findViewById(R.id.tuesday);
		this.wednesdayLabel = (TextView)findViewById(R.id.wednesday);
				
		this.thursdayLabel = (TextView)findViewById(R.id.thursday);
		this.fridayLabel = (TextView)findViewById(R.id.friday);
		this.saturdayLabel = (TextView)findViewById(R.id.saturday);
		this.monthButton = (TextView)findViewById(R.id.month_button);

		this.prevButton = (ImageView)findViewById(R.id.prev_button);
		// The arrow and title listeners hold this activity; onDestroy detaches them from the views
		// and nulls them.
		this.prevClickListener = new PreviousPageListener(this);
		this.prevButton.setOnClickListener(this.prevClickListener);

		this.nextButton = (ImageView)findViewById(R.id.next_button);
		this.nextClickListener = new NextPageListener(this);
		this.nextButton.setOnClickListener(this.nextClickListener);

		this.monthClickListener = new TagClickListener(this);
		
		this.updateWeekdayLabels();
		// applySkin runs before todayHolder and flipView are assigned, so its null checks on those
		// two skip their parts on this first pass.
		this.applySkin();
		
		// allow_landscape is a resource integer. 0 pins the screen to portrait (see onCreate) and
		// is passed to the today strip as the last flag of bind.
		int allowLandscape = this.getResources().getInteger(R.integer.allow_landscape);
		
		//initialize the TodayHolder
		this.todayHolder = (TodayHolder)findViewById(R.id.today_slider);
		this.todayHolder.setObserver(this);
		this.todayHolder.bind(this, calendarId, (PhotoCalendarApplication)this.getApplication(), skinName, true, true, allowLandscape == 0);
		
		boolean landscape = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// Landscape with landscape allowed hides both strips. Otherwise, narrow screens show only
		// the toolbar: up to 530dp wide (e.g. a 411dp phone), or a short side between 530 and
		// 600dp with a width under 850dp. Wider screens show both strips.
		if (landscape && allowLandscape > 0) {
			this.todayHolder.setVisibility(View.GONE);
			this.toolbar.setVisibility(View.GONE);
		}
		else {
			if (ScreenLayout.screenWidthDp <= 530) {
				this.todayHolder.setVisibility(View.GONE);
				this.toolbar.setVisibility(View.VISIBLE);
			}
			else if (ScreenLayout.shortSideDp > 530 && ScreenLayout.shortSideDp < 600 && ScreenLayout.screenWidthDp < 850) {
				this.todayHolder.setVisibility(View.GONE);
				this.toolbar.setVisibility(View.VISIBLE);
			}
			else {
				this.todayHolder.setVisibility(View.VISIBLE);
				this.toolbar.setVisibility(View.VISIBLE);
			}
		}
		
		// The FlipView is created in code and fills the cell frame. Its adapter starts on
		// firstPageIndex, which shows the anchor month currentMonth.
		this.flipView = new FlipView(this);
		
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.cellLayout.addView(this.flipView, p);
        this.pagerAdapter = new PageAdapter(this);
        this.flipView.setOnFlipListener(this);
        // Touches on the pages go to a DayTouchListener, which reports back to this activity as
        // its DayTouchObserver.
        this.flipView.setOnTouchListener(new DayTouchListener(this, this));
        this.flipView.setAdapter(this.pagerAdapter, firstPageIndex);

        // The toolbar starts with view mode 0; refreshMonthView later passes the live viewMode.
        this.toolbar.setMode(1, 0, this.calendarType, this.skinName);
        
        //get the current month and place it at the top title label
        PhotoCalendarApplication app = (PhotoCalendarApplication)getApplication();
        // This local hides the currentMonth field. The title and tag come from the month the
        // application stores for this calendar, not from the anchor.
        int currentMonth = app.getCurrentMonth(calendarId);
        this.monthButton.setText(MemeUtils.formatMonth(SingleCalendarActivity.this, currentMonth));
        this.monthButton.setTag(Integer.valueOf(currentMonth));
        this.monthButton.setOnClickListener(this.monthClickListener);
        
        //register a month cache listener
        MonthCache model = ModelRegistry.getInstance().getModel(calendarId);
        // Registers with the calendar's month cache so the cache can call back here; onResume
        // registers again and onPause removes the listener.
        model.addListener(this);
        
        //update the month cache
        app.updateMonthCache(calendarId, 0);
	}
	
	/**
	 * Writes short weekday names in the default locale onto the seven header labels and returns
	 * the application's Sunday-first setting. getShortWeekdays is indexed by the Calendar.SUNDAY
	 * to SATURDAY constants 1 to 7, and index 0 is not used.
	 */
	private boolean updateWeekdayLabels() {
		PhotoCalendarApplication app = (PhotoCalendarApplication)this.getApplication();
    	boolean sundayFirst = app.isSundayFirst();
    	
        // Use default locale format
    	DateFormatSymbols symbols = new DateFormatSymbols();    	
    	String[] weekdays = symbols.getShortWeekdays();
    	
    	if (this.sundayLabel != null) {
    		if (sundayFirst) {
    			this.sundayLabel.setText(weekdays[Calendar.SUNDAY]);
	    		this.mondayLabel.setText(weekdays[Calendar.MONDAY]);
	    		this.tuesdayLabel.setText(weekdays[Calendar.TUESDAY]);
	    		this.wednesdayLabel.setText(weekdays[Calendar.WEDNESDAY]);
	    		this.thursdayLabel.setText(weekdays[Calendar.THURSDAY]);
	    		this.fridayLabel.setText(weekdays[Calendar.FRIDAY]);
	    		this.saturdayLabel.setText(weekdays[Calendar.SATURDAY]);
    		}
    		else {
    			// For a Monday-first week each label shows the following day's name: sundayLabel
    			// shows Monday, and saturdayLabel wraps round to Sunday.
    			this.saturdayLabel.setText(weekdays[Calendar.SUNDAY]);
	    		this.sundayLabel.setText(weekdays[Calendar.MONDAY]);
	    		this.mondayLabel.setText(weekdays[Calendar.TUESDAY]);
	    		this.tuesdayLabel.setText(weekdays[Calendar.WEDNESDAY]);
	    		this.wednesdayLabel.setText(weekdays[Calendar.THURSDAY]);
	    		this.thursdayLabel.setText(weekdays[Calendar.FRIDAY]);
	    		this.fridayLabel.setText(weekdays[Calendar.SATURDAY]);
    		}
    	}
    	
		return sundayFirst;
	}
	
	/**
	 * Applies skinName's drawables and color to the action bar, the root background, the month
	 * title, the toolbar, the arrow buttons, all three live flip pages and the today strip. It is
	 * called from initViews, from refreshMonthView and after a calendar edit in onActionResult.
	 */
	private void applySkin() {
	
		int topid = ThemeResources.getThemeDrawableId(skinName, "top");
		this.getMenuHelper().setTopBackground(topid);

		this.getMenuHelper().applySkin(skinName, calendarName);
		int bgid = ThemeResources.getThemeDrawableId(skinName, "background");
		// rootView is kept so that onDestroy can clear its background.
		this.rootView = this.findViewById(R.id.calendar_root);
		ThemeResources.applyBackgroundImage(this.rootView, bgid, true, Bitmap.Config.RGB_565, false);
		int color  = ThemeResources.getThemeColor(skinName);
		this.monthButton.setTextColor(color);
		
		this.toolbar.applyTheme(skinName);
		
		int leftid = ThemeResources.getThemeDrawableId(skinName, "left");
		this.prevButton.setImageResource(leftid);
		
		int rightid = ThemeResources.getThemeDrawableId(skinName, "right");
		this.nextButton.setImageResource(rightid);
		
		// The previous and next pages are skinned as well, so a flip never shows a page in the old
		// skin. flipView is still null during the first call from initViews.
		if (this.flipView != null) {
			CalendarGridView container = (CalendarGridView)this.flipView.getCurrentPageView();
			if (container != null)
				container.applySkin(skinName);
			
			//apply the skin to the adjacent pages
			container = (CalendarGridView)this.flipView.getPrevPageView();
			if (container != null)
				container.applySkin(skinName);
			
			container = (CalendarGridView)this.flipView.getNextPageView();
			if (container != null)
				container.applySkin(skinName);
		}
		
		if (this.todayHolder != null)
			this.todayHolder.setTitle(this.skinName);
	}
	
	/**
	 * Sizes the calendar holder to the full screen width and to a height that fits six week rows,
	 * then places the today strip under it when the strip is visible. It is called from onResume
	 * and, after rotation, from clearOverlays.
	 */
	private void updateLayoutSize() {
		DisplayMetrics dim = new DisplayMetrics();
		WindowManager window = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		
		window.getDefaultDisplay().getMetrics(dim);
		int w = dim.widthPixels;
		
		int cellh = ScreenLayout.scaledColumnWidthPx;
		
		int offset_offset = this.getResources().getDimensionPixelOffset(R.dimen.calendar_top_offset);
		int cell_offset_offset = this.getResources().getDimensionPixelOffset(R.dimen.cell_bottom);
		int month_height = this.getResources().getDimensionPixelSize(R.dimen.cell_month_height);
		int week_height = this.getResources().getDimensionPixelSize(R.dimen.cell_week_height);
		
		// Six rows of cellh plus five one-dp gaps, then the fixed top offset, month title, weekday
		// header and bottom margin. For example, cellh of 100px at density 2 gives 600 + 10 =
		// 610px before the dimension resources are added.
		int h = (cellh * 6) + (ScreenLayout.oneDpPx * 5) + offset_offset + month_height + week_height + cell_offset_offset;		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		this.holderLayout.setLayoutParams(params);
		
		if (this.todayHolder != null && this.todayHolder.getVisibility() == View.VISIBLE) {
			int todayHeight = this.getResources().getDimensionPixelSize(R.dimen.small_calendar_today_height);
			
			// Screens of exactly 600x1024dp or 432x768dp get 20dp more strip height, rounded to
			// pixels; at density 1.5 that is 30px.
			if ((ScreenLayout.shortSideDp == 600 && ScreenLayout.screenWidthDp == 1024) 
					|| (ScreenLayout.shortSideDp == 432 && ScreenLayout.screenWidthDp == 768)) {

				int extra = (int)(ScreenLayout.density * 20.0f + 0.5);
				todayHeight += extra;
			}

			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, todayHeight);	
			// -1 is RelativeLayout.TRUE, the value that switches the rule on.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
		
			// The strip starts 13dp above the holder's bottom edge, so the two overlap; at density
			// 2 the margin is h minus 26px.
			params.topMargin = h - (int)(13.0f * ScreenLayout.density + 0.5);
			this.todayHolder.applyLayoutParams(params);
			
			// Reselects selectedDay in the strip after the new layout params are applied.
			this.todayHolder.selectDay(this.selectedDay, this.calendarId);
		}
	}
	
	/**
	 * The default calendar (type 0) cannot be deleted and only gets a warning. Any other calendar
	 * asks for confirmation with actionType 3, which onPermissionDismissed turns into
	 * selectCalendarForDelete.
	 */
	private void confirmDelete() {
		if (this.calendarType != 0) {
			this.actionType = 3;		
			this.showMessageDialog(3, this.getString(R.string.msg_delete_calendar, calendarName), -1);
		}
		else {
			this.errorMsgId = R.string.error_delete_default;
			this.showWarningDialog((String)null, this.errorMsgId);
		}
	}
	
	/**
	 * Opens the month list for this calendar at the page currently shown. The pick comes back as
	 * request 14, and onActivityResult then shows the chosen month.
	 */
	private void openMonthsList() {
	    Intent intent = new Intent();
		intent.setAction("com.brilaro.PhotoMemes.action.SHOW_MONTHS");
		intent.putExtra("calendar", this.calendarId);		
	    intent.putExtra("title", this.calendarName);
	    intent.putExtra("skin", this.skinName);
	    intent.putExtra("is_own", this.isOwnCalendar());
	    intent.putExtra("month", this.pageToMonth(this.flipView.getCurrentPage()));
	    intent.putExtra("current_calendar_type", this.calendarType);
	    this.startActivityForResult(intent, 14);
  		// overridePendingTransition has to follow the start call directly to replace the default
  		// transition.
  		this.overridePendingTransition(R.anim.hold, R.anim.zoom_exit);		
	}
	
	/**
	 * Pops up the import menu, anchored on the action-bar item with the given id.
	 */
	private void showImportMenu(int id) {		
		SoundPlayer.getInstance().playSound(7);
		PopupMenu popupMenu = new PopupMenu(this, this.getMenuHelper().getItemView(id));
        Menu menu = popupMenu.getMenu();

        popupMenu.getMenuInflater().inflate(R.menu.import_menu, menu);
        popupMenu.setOnMenuItemClickListener(new ImportMenuListener(this));
        
        int count = ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener)null).count();
        // With at most one calendar in the store there is no other target, so copy and move are
        // disabled.
        if (count <= 1){
	        MenuItem item = menu.findItem(R.id.menu_import_copy);
	        if (item != null)
	        	item.setEnabled(false);
    	
	        item = menu.findItem(R.id.menu_import_move);
	        if (item != null)
	        	item.setEnabled(false);
        }
        
        this.setActionMode(popupMenu);
	}
	
	/**
	 * Completes a month-cover share from message 300016. A file path saves a titled media copy; a
	 * null path shows error_create_cover.
	 */
	private void shareCover(int month, int index, String tempFile) {
		this.clearPendingState();
		if (tempFile != null) {
			PhotoCalendarApplication app = (PhotoCalendarApplication)this.getApplication();
			String name = app.getCalendarName(calendarId);
			String monthString = this.monthButton.getText().toString();
			// For example, the name "Trips" and the month text "March 2024" give "Trips - March
			// 2024".
			String title = String.format(Locale.US, "%s - %s", name, monthString);			
			this.activityHelper.saveMediaCopy(tempFile, title, true);
		}
		else {
			this.errorMsgId = R.string.error_create_cover;
			this.showInfoDialog((String)null, this.errorMsgId);
		}
	}
	
	/**
	 * Starts the single-day screen for day (YYYYMMDD). It passes the chosen day as "center"
	 * together with every day of its month; the screen returns as request 16.
	 */
	private void openSingleDay(int day, DayInfo info, long calendarId) {
		SingleMonthModel model = ModelRegistry.getInstance().getModel(this.calendarId).getMonth(day / 100);
		// Without a cached month only the given day is sent, and the month length comes from the
		// Calendar instead of the model.
		DayInfo[] days = model != null ? model.getDays() : new DayInfo[] { info };
		
		Calendar cal = GregorianCalendar.getInstance();
		// Splits YYYYMMDD: 20240315 gives year 2024, remainder 0315, day 15 and month 3. Calendar
		// months are 0-based, hence month - 1 below.
		int year = day / 10000;
		int dayOfYear = day % 10000;
		int dayOfMonth = dayOfYear % 100;
		int month = dayOfYear / 100;
		
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		
		String dayTitle = MemeUtils.formatTimestamp(this, cal.getTimeInMillis());
		
		// The pattern LLL formats the stand-alone abbreviated month name, which is used as the
		// back label.
		SimpleDateFormat sdf = new SimpleDateFormat("LLL");
		String backTitle = sdf.format(cal.getTime());
		
		Intent intent = new Intent();
		intent.setAction("com.brilaro.PhotoMemes.action.SHOW_SINGLE_DAY");
		intent.putExtra("day_str", dayTitle);
		intent.putExtra("day", day);	
		// The center bundle is cloned, while the list below adds each day's bundle as returned by
		// getBundle.
		intent.putExtra("center", (Bundle)info.getBundle().clone());
		intent.putExtra("current_calendar", calendarId);
		intent.putExtra("current_month_days", model != null ? model.getDaysInMonth() : cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		intent.putExtra("skin", this.skinName);
		intent.putExtra("current_calendar_name", this.calendarName);
		intent.putExtra("current_calendar_type", this.calendarType);
		intent.putExtra("current_app_mode", 1);
		intent.putExtra("current_calendar_mode", this.viewMode);
		intent.putExtra("back_str", backTitle);
        	        	        	
		ArrayList<Bundle> list = new ArrayList<Bundle>();        	
    	for (int i = 0; i < days.length; ++i) {
    		DayInfo temp = days[i];
    		list.add(temp.getBundle());        		
    	}
    			
		intent.putParcelableArrayListExtra("com.brilaro.PhotoMemes.days", list);
		ImageFetcher.clearCache(false);
		ThemeResources.recycleBitmap(-1);
		
		this.startActivityForResult(intent, 16);
		this.overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
	}
	
	/**
	 * Ends the screen with RESULT_OK and the given intent. dialogShown is set first so that
	 * onActionResult ignores any late results. The restart flag is then cleared, and the
	 * calendar's entry is refreshed by its store index before finish.
	 */
	private void finishWithResult(Intent intent) {
		this.dialogShown = true;
		PhotoCalendarApplication app = (PhotoCalendarApplication)this.getApplication();
		app.setRestartFlag(false);
		
		this.setResult(RESULT_OK, intent);
		CalendarInfo calendar = ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener)null).findEntry(this.calendarId);
		if (calendar != null)
			ModelRegistry.getInstance().refreshDay(calendar.index, this.calendarId);

		this.finish();
  		this.overridePendingTransition(R.anim.hold, R.anim.zoom_exit);		
	}
	
	/**
	 * In map mode (viewMode 1) every action item shows the blank drawable except the map item,
	 * which switches to the calendar icon; import is also disabled. Outside map mode each item
	 * gets its skin icon back.
	 */
	private void updateMenuIcons(Menu menu){
		if (menu != null) {
			String skin = this.skinName;
			MenuItem item = menu.findItem(R.id.menu_month_import);		
			if (item != null) {
				if (this.viewMode == 1) {
					item.setIcon(R.drawable.none);		
					item.setEnabled(false);
				}
				else {
					// The import item takes add_button with a null skin, whereas the other items
					// take skinName.
					item.setIcon(ThemeResources.getThemeDrawableId(null, "add_button"));
					item.setEnabled(true);
				}
			}
			
			item = menu.findItem(R.id.menu_month_camera);		
			if (item != null) {
				if (this.viewMode == 1)
					item.setIcon(R.drawable.none);		
				else
					item.setIcon(ThemeResources.getThemeDrawableId(skin, "camera"));
			}
			
			item = menu.findItem(R.id.menu_month_photo);		
			if (item != null) {
				if (this.viewMode == 1)
					item.setIcon(R.drawable.none);		
				else
					item.setIcon(ThemeResources.getThemeDrawableId(skin, "albums"));
			}
			
			item = menu.findItem(R.id.menu_month_audio);		
			if (item != null) {
				if (this.viewMode == 1)
					item.setIcon(R.drawable.none);		
				else
					item.setIcon(ThemeResources.getThemeDrawableId(skin, "mic"));
			}
			
			item = menu.findItem(R.id.menu_month_note);		
			if (item != null) {
				if (this.viewMode == 1)
					item.setIcon(R.drawable.none);		
				else
					item.setIcon(ThemeResources.getThemeDrawableId(skin, "note"));
			}
			
			item = menu.findItem(R.id.menu_month_edit);		
			if (item != null) {
				if (this.viewMode == 1)
					item.setIcon(R.drawable.none);		
				else
					item.setIcon(ThemeResources.getThemeDrawableId(skin, "edit"));
			}
			
			item = menu.findItem(R.id.menu_month_delete);		
			if (item != null) {
				if (this.viewMode == 1)
					item.setIcon(R.drawable.none);		
				else
					item.setIcon(ThemeResources.getThemeDrawableId(skin, "trash"));
			}
			
			item = menu.findItem(R.id.menu_month_play);		
			if (item != null) {
				if (this.viewMode == 1)
					item.setIcon(R.drawable.none);		
				else
					item.setIcon(ThemeResources.getThemeDrawableId(skin, "slideshow"));
			}
			
			item = menu.findItem(R.id.menu_month_share);		
			if (item != null) {
				if (this.viewMode == 1)
					item.setIcon(R.drawable.none);		
				else
					item.setIcon(ThemeResources.getThemeDrawableId(skin, "share"));
			}
			
			item = menu.findItem(R.id.menu_month_map);		
			if (item != null) {
				if (this.viewMode == 1)
					item.setIcon(ThemeResources.getThemeDrawableId(skin, "calendar"));		
				else
					item.setIcon(ThemeResources.getThemeDrawableId(skin, "map"));
			}
		}
			
		// This step runs even when menu is null, so the home button shows the back arrow only
		// outside map mode on every call.
		int handler = this.viewMode != 1 ? R.drawable.back_button : R.drawable.none;
		this.getMenuHelper().setHomeButtonIcon(handler);
	}
	
	/**
	 * Redraws the action bar, toolbar and skin for the current viewMode, creates the map panel on
	 * first use, and then shows or hides it. setSelectionMode posts this through refreshRunnable.
	 */
	private void refreshMonthView(boolean animate) {
		this.getMenuHelper().refresh();	
		if (this.toolbar != null) 
			this.toolbar.setMode(1, this.viewMode, this.calendarType, this.skinName);
    	
		this.applySkin();
		
		//create a MapPanel
		if (this.calendarPanel == null) {
			// The map controller is made for the month shown at that moment.
			this.calendarPanel = new MonthMapController(this, this.calendarId, this.getApplicationContext(), this.pageToMonth(this.flipView.getCurrentPage()), this.contentLayout, this.holderLayout);
		}		
		
    	// The window progress feature, requested in onCreate, is turned on in map mode and off
    	// otherwise.
    	if (this.viewMode == 1) {
    		//show the map panel instead of the month view
    		this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
			if (this.toolbar != null) 
				this.toolbar.setMonthLabel(this.monthButton.getText().toString());

			this.calendarPanel.setMapVisible(true, animate);
			this.getMenuHelper().setTitle(this.monthButton.getText().toString());
    	}
    	else {
    		//hide the map panel
    		this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
			if (this.toolbar != null) 
				this.toolbar.setMonthLabel(null);
			
			this.calendarPanel.setMapVisible(false, animate);			
    	}
	}

	/**
	 * a and b are passed on unchanged; the menu path calls this with -1, -1.
	 */
	void addNoteEntry(int a, int b) {
		this.activityHelper.addNote(this.calendarId, this.calendarName, this.skinName, a, b, false);
	}
	
	/**
	 * Maps the chosen option index to an action. A non-default calendar lists delete first: 0
	 * deletes, 1 cleans with true and any other index cleans with false. The default calendar has
	 * no delete: 0 cleans with true and any other index cleans with false.
	 */
	private void handleAddOption(int index) {
		if (this.calendarType != 0) {
			if (index == 0) {
				this.confirmDelete();
			}
			else if (index == 1) {
				this.activityHelper.cleanCalendar(calendarId, calendarName, true);
			}
			else {
				this.activityHelper.cleanCalendar(calendarId, calendarName, false);
			}
		}
		else {			
			if (index == 0) {
				this.activityHelper.cleanCalendar(calendarId, calendarName, true);
			}
			else {
				this.activityHelper.cleanCalendar(calendarId, calendarName, false);
			}
		}
	}
	
	final void recordAudio(int a, int b) {
		this.activityHelper.recordAudio(this.calendarId, this.calendarName, this.skinName, a, b, false);
	}	
	
	/**
	 * The picker starts on the first of the month: 202403 * 100 + 1 = 20240301.
	 */
	final void showMonthPicker(int month) {
		Bundle extras = new Bundle();
		extras.putInt("picker_type", 4);
		extras.putString("title", this.getString(R.string.description_change_month));
		extras.putString("guide", this.getString(R.string.guide_choose_month));
		extras.putInt("day", month * 100 + 1);
		
		this.activityHelper.showAlarmDialog(extras);
	}
	
	final void capturePhoto(int a, int b) {
		this.activityHelper.capturePhoto(this.calendarId, this.calendarName, this.skinName, a, b, false);
	}	
	
	/**
	 * Jumps the flip view to month (YYYYMM) and brings the title, tag, selected day and today
	 * strip in line with it.
	 */
	private void showMonth(int month) {
		PhotoCalendarApplication app = (PhotoCalendarApplication)getApplication();
		// run is the page index; with anchor 202403 and month 202501 it is 5001 + 12 - 2 = 5011.
		int run  = this.monthToPageIndex(month);
		
		this.flipView.setCurrentPage(run);
		
		SingleMonthModel model = ModelRegistry.getInstance().getModel(this.calendarId).getMonth(month);
		String monthTitle = model.getMonthTitle();
		this.monthButton.setText(monthTitle);
		this.monthButton.setTag(Integer.valueOf(month));
		this.updateTodayMarker(month);
		if (this.todayHolder != null)
			this.todayHolder.selectDay(this.selectedDay, this.calendarId);
		
		// The page is redrawn here only when refreshIfNeeded returns false.
		if (!model.refreshIfNeeded(false)) {
			if (this.flipView != null) {
				this.flipView.getCurrentPageView().invalidate();
				this.flipView.invalidate();
			}
		}
		
	}
	
	final void addPhoto(int a, int b) {
		this.activityHelper.startDatePhotoPicker(this.calendarId, this.calendarName, this.skinName, a, b, false);
	}

	/**
	 * Loads the day from the database, filtered by the sync handler's owner filter when the
	 * calendar is not the user's own, and then opens it.
	 */
	private void showDay(int day) {
		String accountSid = null;		
		if (!this.isOwnCalendar()) {
			accountSid = ModelRegistry.getInstance().getSyncHandler().buildOwnerFilter();
		}
		
		DayInfo info = PhotoDatabase.loadDayInfo(this, day, this.calendarId, accountSid);
		this.openSingleDay(day, info, this.calendarId);
	}
	
	/**
	 * Inverse of pageToMonth: page = 5001 + 12 × year difference + month difference from the
	 * anchor. For example, anchor 202403 and month 202312 give 5001 - 12 + 9 = 4998.
	 */
	private int monthToPageIndex(int month) {
		int y1 = (this.currentMonth / 100);
		int m1 = this.currentMonth % 100;
		
		int y2 = (month / 100);
		int m2 = month % 100;
		
		int yearOffset = (y2 - y1) * 12;
		int monthOffset = m2 - m1;
		
		return firstPageIndex + (yearOffset + monthOffset);
	}
	
	/**
	 * Converts a page index to YYYYMM by adding the page's offset from firstPageIndex to the
	 * anchor month. next is the 1-based month number counted within the anchor's year.
	 */
	private int pageToMonth(int pageIndex) {
		int year = (this.currentMonth / 100);
		int month = this.currentMonth % 100;
		
		int offset = pageIndex - firstPageIndex;
		int next = offset + month;
		
		// Positive next: page 5011 with anchor 202403 gives next 13 and sub 12, so year + 1 and
		// month 1, which is 202501.
		if (next > 0) {
			int sub = next - 1;
			year += (sub / 12);
			month = (sub % 12) + 1;
		}
		else {
			// next <= 0 falls in an earlier year. Java division and remainder round toward zero,
			// so one more year is subtracted and 12 added. Page 4998 gives next 0, so year - 1 and
			// month 12 (202312); page 4986 gives next -12, so year - 2 and month 12 (202212).
			year += (next / 12) - 1;
			month = (next % 12) + 12;
		}
		
		return year * 100 + month;
	}
	
	/**
	 * Opens day (YYYYMMDD) from the cached month when there is one, else from the database. Day <=
	 * 0, such as the -1 default from request 15, does nothing.
	 */
	private void showDayInfo(int day) {		
		if (day > 0) {
			MonthCache model = ModelRegistry.getInstance().getModel(this.calendarId);
			SingleMonthModel month = model.getMonth(day / 100);
			DayInfo info = null;

			if (month != null) {
				DayInfo[] days = month.getDays();
				// The days array is 0-based by day of month, so 20240315 reads index 14.
				info = days[(day % 100) - 1];
			}
			else {
				String accountSid = null;		
				if (!this.isOwnCalendar()) {
					accountSid = ModelRegistry.getInstance().getSyncHandler().buildOwnerFilter();
				}
				
				info = PhotoDatabase.loadDayInfo(this, day, this.calendarId, accountSid);
			}
									
			this.openSingleDay(day, info, this.calendarId);
		}
	}
	
	/**
	 * Moves selectedDay into calendarMonth when it lies in another month: to today if
	 * calendarMonth is the real current month, otherwise to the month's first day. For example,
	 * selectedDay 20240315 with calendarMonth 202405, when today is in March, gives 20240501. A
	 * selectedDay already inside calendarMonth is kept.
	 */
	private void updateTodayMarker(int calendarMonth) {
		Calendar cal = GregorianCalendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());	

		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		int currentMonth = year * 100 + month;	
		
		if (calendarMonth != (this.selectedDay / 100)) {
			if (currentMonth == calendarMonth) {
				int selectedDay = currentMonth * 100 + cal.get(Calendar.DAY_OF_MONTH);
				this.selectedDay = selectedDay;
			}
			else {
				int selectedDay = calendarMonth * 100 + 1;
				this.selectedDay = selectedDay;
			}
		}	
	}
	
	/**
	 * Sets actionType 3, which onPermissionDismissed turns into selectCalendarForDelete, and then
	 * goes through confirmDelete.
	 */
	@Override
	public void deleteSelected() {
		this.actionType = 3;
		this.confirmDelete();
	}	

	/**
	 * Starts the slideshow for the month held in monthButton's tag, as request 33.
	 */
	@Override
	public void playSlideshow() {
		PhotoCalendarApplication app = (PhotoCalendarApplication)this.getApplication();
		int month = (Integer)this.monthButton.getTag();
		String monthTitle = this.monthButton.getText().toString();
		
	    Intent intent = new Intent();
		intent.setAction("com.brilaro.PhotoMemes.action.SLIDESHOW");
		intent.putExtra("month_str", monthTitle);
		intent.putExtra("month", month);
		intent.putExtra("current_calendar", this.calendarId);
		intent.putExtra("current_calendar_type", this.calendarType);
		intent.putExtra("current_app_mode", 0);
		intent.putExtra("current_calendar_mode", 0);
    	this.startActivityForResult(intent, 33);
	}
	
	/**
	 * Asks the application for a cover image of the month on the current page, with the neighbour
	 * months the grid reports, and shows a progress dialog while it is made. A null request id
	 * means the cover could not be started, and an error is shown instead.
	 */
	@Override
	public void shareItems() {
		PhotoCalendarApplication app = (PhotoCalendarApplication)this.getApplication();
		int month = this.pageToMonth(this.flipView.getCurrentPage());
		
		SingleMonthModel model = ModelRegistry.getInstance().getModel(this.calendarId).getMonth(month);
		model.getDays();
		boolean sundayFirst = app.isSundayFirst();
		String monthTitle = model.getMonthTitle();
		model.getDaysInMonth();		
		model.getFirstDayOffset(sundayFirst);
    	String[] labels = AppConstants.dayLabels;
    	
    	model.getDaysInPrevMonth();
    	model.getTodayIndex();

		// The previous and next months come from the visible grid view itself.
		CalendarGridView view = (CalendarGridView)this.flipView.getCurrentPageView();		
    	int prevMonth = view.getPrevMonth();
    	int nextMonth = view.getNextMonth();
    	
    	//get an id for the current share request
    	this.currentRequest = app.createMonthCover(this.getClass().getCanonicalName(), this.calendarId, month, prevMonth, nextMonth, this.skinName, this.calendarName, monthTitle);
    	
    	if (this.currentRequest != null) {
			this.dialogTitle = this.getString(R.string.title_progress_dialog);
			this.dialogMessage = this.getString(R.string.msg_create_cover, monthTitle);
			this.showProgressDialog(0, this.dialogMessage, -1, this.dialogTitle);
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", this.calendarName);
			map.put("month", monthTitle);
			map.put("skin", this.skinName);

			AnalyticsManager manager = AnalyticsManager.getInstance(this.getApplicationContext());
			manager.logEvent("share month", map);
    	}
    	else {
			this.errorMsgId = R.string.error_create_cover;
			this.showInfoDialog((String)null, this.errorMsgId);
    	}

	}

	/**
	 * Sharing needs an account with a sid whose type has bit 0 or 1 set, and a calendar with a
	 * non-empty remote calendarId. For example, type 4 gives (4 & 3) = 0 and is refused with
	 * error_share_unsync.
	 */
	@Override
	public void shareCalendar() {
		CalendarInfo info = ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener)null).findEntry(this.calendarId);
		
		UserStore user = CalendarModel.getInstance().getAccountState();
		if (user == null || user.getSid() == null || (user.getType() & 3) < 1 || info.calendarId == null || info.calendarId.length() == 0) {
			this.errorMsgId = R.string.error_share_unsync;
			this.showWarningDialog((String)null, this.errorMsgId);
		}
		else {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", info.title);
			
			AnalyticsManager manager = AnalyticsManager.getInstance(this.getApplicationContext());
			manager.logEvent("share calendar", map);
			
			this.activityHelper.startFriendPicker(this.calendarId);
		}
	}

	/**
	 * actionType 7 makes onPermissionDismissed call handleCalendarResult.
	 */
	@Override
	public void blockCalendar() {
		this.actionType = 7;		
		this.showMessageDialog(this.actionType, (String)null , R.string.confirm_block_calendar);
	}
	
	/**
	 * @return whether the current calendar is the user's own.
	 */
	@Override
	public boolean isOwnCalendar() {
		// A calendar counts as the user's own when its store entry is editable; the entry for
		// calendarId has to exist.
		return ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener)null).findEntry(this.calendarId).editable;
	}
	
	@Override
	public boolean isDefaultCalendar() {
		return (this.calendarType == 0);
	}
	
	@Override
	public CalendarInfo getCurrentCalendar() {
		return ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener)null).findEntry(this.calendarId);
	}
	
	/**
	 * Shows the new-item popup over view at initialTab and dismisses any popup already open. The
	 * popup's header is the today strip's day label above the current time.
	 */
	@Override
    public void onPageClick(int day, View view, int initialTab) {
		Calendar cal = GregorianCalendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());	
		
		String timeTitle = MemeUtils.getTimeFormat(this).format(cal.getTime());		

		String backTitle = this.todayHolder.getDayLabel() + "\n" + timeTitle;

		if (this.overlayListener == null)
			this.overlayListener = new SingleMenuListener(this);
		
		if (this.overlay != null) {
			this.overlay.dismiss();
			this.overlay = null;
		}
		
		//create a new popup menu
		this.overlay = new PopupMenuWindow(this.getApplicationContext());		
		this.overlay.show(view, initialTab, backTitle, R.menu.new_item_menu, this.overlayListener);
	}

	/**
	 * Results are ignored once the screen is finishing or finishWithResult has set dialogShown.
	 */
	@Override
	public void onActionResult(int action, Object data) {
		if (!this.dialogShown && !this.isFinishing()) {
			// Actions 23, 1 and 2 carry a ServiceResult whose bundle names a day. On success the
			// grid jumps to that day's month, so the new item is on screen.
			if (action == 23 || action == 1 || action == 2) {
				ServiceResult result = (ServiceResult)data;
				int day = DayInfo.getDay(result.dataBundle);

				if (day > 0 && result.resultCode > 0) {
					this.showMonth(day / 100);
					//show the added item in the correct month view
					if (this.flipView != null) {
						this.flipView.getCurrentPageView().invalidate();
						this.flipView.invalidate();
					}
				}
			}
			else if (action == 3) {
				// Action 3 follows a calendar edit: the name and skin come from the result bundle.
				// Null data, as sent from onDialogResult, skips straight to preloading the top
				// drawables.
				if (data != null) {
					PhotoCalendarApplication app = (PhotoCalendarApplication)this.getApplication();
					ServiceResult result = (ServiceResult)data;
					String oldSkin = this.skinName;
					this.calendarName = result.dataBundle.getString("name");
					this.skinName = app.getSkinName(result.dataBundle.getLong("skin"));
					this.applySkin();
					this.getMenuHelper().refresh();
					
					//release the resources of the previous skin
					if ((oldSkin != null || this.skinName != null) 
							&& (oldSkin == null && this.skinName != null || oldSkin != null && this.skinName == null || !oldSkin.equals(this.skinName))) {
						// Reached only when the old and new skin differ, null counting as a value.
						// The null cases are tested before equals, so oldSkin is never
						// dereferenced while it is null.
						int[] oldIds = ThemeResources.getThemeDrawableIds(oldSkin);
						if (oldIds != null && oldIds.length > 2) {
							int length = oldIds.length;
							// The last two ids are set to 0 before the array goes to takeBitmaps
							// along with the rest of the old skin's drawables.
							oldIds[length - 1] = 0;
							oldIds[length - 2] = 0;
							ImageFetcher.takeBitmaps(oldIds, true);
						}
					}
					
					if (this.flipView != null) {
						this.flipView.getCurrentPageView().invalidate();
						this.flipView.invalidate();
					}
				}
				
	    		// Top drawables are preloaded when missing, for every skin in the store and also
	    		// for "default" when the calendar is not the user's own and landscape is allowed.
	    		HashSet<String> skins = ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener)null).getSkinNames();
	    		
	    		if (!this.isOwnCalendar() && this.getResources().getInteger(R.integer.allow_landscape) > 0)
	        		skins.add("default");
	   	
	    		int[] ids = ThemeResources.getMissingTopDrawables(skins);
	    		
	    		if (ids != null)
	            	ImageFetcher.takeBitmaps(ids, true);
			}
			else if (action == 4) {
				//refresh the interface
				this.flipView.invalidate();
			}
			else if (action == 5) {
				// Action 5 leaves the screen through refreshMenuHelper.
				this.refreshMenuHelper();
			}
		}
	}

	/**
	 * Only loads for this calendar's displayed month redraw the page and refresh the title and
	 * weekday labels; other loads are ignored.
	 */
	@Override
	public void onMonthLoaded(long calendarId, int month) {
		if (!this.isFinishing()) {
			if (this.flipView != null) {
				if (calendarId == this.calendarId) {
					//redraw the days
					int currentMonth = (Integer)this.monthButton.getTag();
					if (month == currentMonth) {
						((CalendarGridView)this.flipView.getCurrentPageView()).invalidate();
						this.monthButton.setText(MemeUtils.formatMonth(this, month));
						this.updateWeekdayLabels();
					}
				}
			}
		}
	}
	
	/**
	 * Update the UI after an action finishes.
	 */
	@Override
	protected void onDialogResult(Bundle extras, int id) {
		// Dialog 4 returns a "day" in its extras and opens that day. Dialog 8 returns the edited
		// calendar fields to save; with null extras it still runs action 3 to refresh the skin
		// drawables.
		if (extras != null) {
			if (id == 4) {
				this.showDay(extras.getInt("day"));
			}
			else if (id == 8) {
				long skinId = extras.getLong("skin");
				String skinName = extras.getString("name");
				int skinType = extras.getInt("type");
				long itemId = extras.getLong("_id");

				this.activityHelper.saveCalendar(skinId, skinName, itemId, skinType);				
			}
		}
		else if (id == 8) {
	        this.onActionResult(3, null);				
		}
	}

	/**
	 * Clears the grid's buddy link once a flip settles on a page.
	 */
	@Override
	public void onFlipFinished(View container, int pageIndex) {
		if (container != null) {
			CalendarGridView grid = (CalendarGridView)container;
			grid.setBuddy(null);
		}
	}
	
	@Override
	public void onDayClick(DayInfo info) {
		this.openSingleDay(info.getDay(), info, info.getCalendar());
	}

	/**
	 * Zooms the photo of info among all the days the today strip holds.
	 */
	@Override
	public void onDayViewClick(DayInfo info, View view) {
		ArrayList<DayInfo> source = this.todayHolder.getAllData();
		if (info != null) 
			this.activityHelper.zoomPhoto(source, info, view, 0);		
	}
	
	/**
	 * Called for each page landed on: retitles and retags the month, resets the selected day and
	 * updates the strip.
	 */
	@Override
	public void onFlippedToPage(FlipView view, int pageIndex, long postion) {
		int month = this.pageToMonth(pageIndex);
		SingleMonthModel model = ModelRegistry.getInstance().getModel(this.calendarId).getMonth(month);
		String monthTitle = model.getMonthTitle();

		this.monthButton.setText(monthTitle);
		this.monthButton.setTag(Integer.valueOf(month));	
		// The map holds the month it was made for, so another month gets a new one.
		if (this.calendarPanel != null && this.viewMode != 1) {
			this.calendarPanel.release();
			this.calendarPanel = null;
		}
		this.updateTodayMarker(month);
		if (this.todayHolder != null)
			this.todayHolder.selectDay(this.selectedDay, this.calendarId);
	}
	
	/**
	 * true enters map mode (viewMode 1) and false goes back to the grid. The view change is posted
	 * rather than done inline. Entering map mode also logs an analytics event and shows a toast
	 * when there is no connection.
	 */
	@Override
	public void setSelectionMode(boolean mode) {
		this.viewMode = mode ? 1 : 0;
		this.handler.removeCallbacks(this.refreshRunnable);
		this.handler.post(this.refreshRunnable);
		
		if (mode) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", this.calendarName);
			map.put("month", this.monthButton.getText().toString());

			//get the tracker
			AnalyticsManager manager = AnalyticsManager.getInstance(this.getApplicationContext());
			manager.logEvent("map month", map);
			
			PhotoCalendarApplication app = (PhotoCalendarApplication)this.getApplication();
			//warn the user if no data connection is found
			if (!MemeUtils.hasAnyConnection(app))
				app.showToast(R.string.no_internet_connection, true, 0);
		}
	}
	
	/**
	 * Acts only on a single granted permission. grantResults[0] is read before the length check,
	 * so both arrays must hold at least one entry.
	 */
	@Override
	protected void onPermissionsGranted(String[] permissions, boolean[] grantResults) {
		//we requested just one permission
		if (grantResults != null && grantResults[0] && permissions.length == 1) {		
			//if it is audio start recording
			if (permissions[0].compareToIgnoreCase("android.permission.RECORD_AUDIO") == 0) {
				// The audio dialog is posted to the handler rather than shown inside this
				// callback; the camera intent below is launched directly.
				Runnable task = () -> activityHelper.showAudioDialog();
								
				this.handler.post(task);
			}
			else if (permissions[0].compareToIgnoreCase("android.permission.CAMERA") == 0) {
				this.activityHelper.launchCameraIntent();
			}
		}
	}
	
	/**
	 * The base class gets each message first. Codes it leaves unhandled are matched here, and any
	 * code not matched here goes to the base class a second time in default.
	 */
	@Override
	protected boolean handleMessage(Message msg) {
		boolean handled = super.handleMessage(msg);
		if (!handled) {
			long calendarId = -1;
			
			switch(msg.what) {			
			// Messages 200022, 200023 and 200030 carry the calendar id as a string; a missing or
			// unparsable id stays -1.
			case 200022: {
				if (msg.obj != null) {
					ServiceResult result = (ServiceResult)msg.obj;
					String message = result.actionBundle.getString("msg");
					String temp = result.actionBundle.getString("calendar");
					calendarId = -1;
					
					if (temp != null) {
						try  { 
							calendarId = Long.valueOf(temp);
						}
						catch(Exception exc) {
							exc.printStackTrace();
							calendarId = -1;
						}						
					}
					
					this.onCalendarUpdate(true, calendarId);
				}
				handled = true;
				break;
			}
			case 200023: {
				if (msg.obj != null) {
					String temp = ((ServiceResult)msg.obj).actionBundle.getString("calendar");
					
					if (temp != null) {
						try  { 
							calendarId = Long.valueOf(temp);
						}
						catch(Exception exc) {
							exc.printStackTrace();
						}						
					}
					
					this.onCalendarUpdate(false, calendarId);
				}
				handled = true;
				break;
			}
			case 200030: {
				if (msg.obj != null) {
					ServiceResult result = (ServiceResult)msg.obj;
					String message = result.actionBundle.getString("msg");
					String temp = result.actionBundle.getString("calendar");
					
					if (temp != null) {
						try  { 
							calendarId = Long.valueOf(temp);
						}
						catch(Exception exc) {
							exc.printStackTrace();
						}						
					}
					
					this.onCalendarUpdate(false, calendarId);
				}
				handled = true;
				break;
			}
			// Message 300016 carries the cover file path in obj, null when there is none, together
			// with its two args.
			case 300016: {
				String fileName = null;
				if (msg.obj != null)
					fileName = (String)msg.obj;

				this.shareCover(msg.arg1, msg.arg2, fileName);
				handled = true;
				break;
			}
			// Message 300043 is the block result; a null obj goes to the failure branch of
			// handleBlockResult.
			case 300043: {
				this.handleBlockResult((ServiceResult)msg.obj);
				handled = true;
				break;
			}
			default:
				handled = super.handleMessage(msg);
				break;
			}
		}
		
		return handled;
	}
	
	/**
	 * Asks the application to block the calendar by its remote id. A started request leaves the
	 * screen through refreshMenuHelper; a null request shows error_block_calendar.
	 */
	private void handleCalendarResult(CalendarInfo info) {
		if (((PhotoCalendarApplication)this.getApplication()).requestBlockCalendar(this.getClass().getCanonicalName(), info.calendarId) != null) {
			this.refreshMenuHelper();
		}
		else {
			//show a warning dialog
			this.setErrorMessage(this.getString(R.string.error_block_calendar), -1);
		}
	}
	
	/**
	 * A missing result or a timestamp of -1 counts as failure.
	 */
	private void handleBlockResult(ServiceResult result) {
		if (result != null && result.timestamp != -1L) {
			this.refreshMenuHelper();
		}
		else {
			//show a warning dialog
			this.setErrorMessage(this.getString(R.string.error_block_calendar), -1);			
		}
	}
	
	private void onCalendarUpdate(boolean refresh, long calendarId) {
		if (calendarId == -1 || calendarId != this.calendarId)
			return;
	}
	
	@Override
	public void onDaySelected(DayInfo info) {
		this.openSingleDay(info.getDay(), info, this.calendarId);
	}
	
	/**
	 * Open the day at the touched position of the current month view.
	 */
	@Override
	public boolean onTouchDay(int xPos, int yPos) {
		// getDayAt returns -1 outside any day; otherwise the day's screen opens and the touch is
		// consumed.
		boolean handled = false;
    	//find what day the user clicked
    	
		int day = ((CalendarGridView)this.flipView.getCurrentPageView()).getDayAt(xPos, yPos);
		if (day != -1) {
			this.showDayInfo(day);
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * Leaves the screen. It stores the shown month as the calendar's current month, keeps the skin
	 * bitmaps in bitmaps for onDestroy to recycle, and finishes with the calendar id under "id".
	 */
	@Override
	public void refreshMenuHelper() {
		((PhotoCalendarApplication)this.getApplication()).setCurrentMonth(this.calendarId, ((Integer)this.monthButton.getTag()).intValue());
		Intent intent = new Intent();
		this.bitmaps = ImageFetcher.takeBitmaps(ThemeResources.getThemeDrawableIds(this.skinName), false);
		intent.putExtra("id", this.calendarId);
		this.finishWithResult(intent);
	}
	
	/**
	 * Selects the day in the visible grid only when it belongs to this calendar and to the
	 * displayed month.
	 */
	@Override
	public void onMonthChanged(long calendarId, int day) {
		if (!this.isFinishing() && this.flipView != null && calendarId == this.calendarId && day / 100 == ((Integer)this.monthButton.getTag()).intValue()) {
			((CalendarGridView)this.flipView.getCurrentPageView()).selectDay(day);
		}
	}
	
	/**
	 * Reapplies strip visibility for the orientation using the same width rules as initViews. It
	 * then rebuilds the action-bar background and the holder size, and requests a new layout for
	 * the off-screen flip pages.
	 */
	@Override
	protected void clearOverlays(boolean portrait) {
		super.clearOverlays(portrait);
		if (!portrait) {
			this.todayHolder.setVisibility(View.GONE);
			this.toolbar.setVisibility(View.GONE);
		}
		else {
			if (ScreenLayout.screenWidthDp <= 530) {
				this.todayHolder.setVisibility(View.GONE);
				this.toolbar.setVisibility(View.VISIBLE);
			}
			else if (ScreenLayout.shortSideDp > 530 && ScreenLayout.shortSideDp < 600 && ScreenLayout.screenWidthDp < 850) {
				this.todayHolder.setVisibility(View.GONE);
				this.toolbar.setVisibility(View.VISIBLE);
			}
			else {
				this.todayHolder.setVisibility(View.VISIBLE);	
				this.toolbar.setVisibility(View.VISIBLE);
			}
		}			
		
		int topid = ThemeResources.getThemeDrawableId(this.skinName, "top");
		this.getMenuHelper().setTopBackground(topid);
		this.getMenuHelper().refresh();
		
		this.updateLayoutSize();
		
		if (this.toolbar != null) 
			this.toolbar.updateLayout();
		
		if (this.flipView != null) {
			View container = this.flipView.getNextPageView();
			if (container != null)
				container.requestLayout();
			
			container = this.flipView.getPrevPageView();
			if (container != null)
				container.requestLayout();
		}
	}

	/**
	 * Select the pressed day in the today holder.
	 */
	@Override
	public boolean onDayPressed(int xPos, int yPos) {
		// Returns true only when a day was hit and the today strip exists to show it; selectedDay
		// is updated on any hit.
		boolean selected = false;
    	//find what day the user clicked
    	
		int day = ((CalendarGridView)this.flipView.getCurrentPageView()).getDayAt(xPos, yPos);
		if (day != -1) {
			this.selectedDay = day;
			if (this.todayHolder != null) {
				this.todayHolder.selectDay(this.selectedDay, this.calendarId);
				selected = true;
			}
		}

		return selected;
	}
	
	/**
	 * true asks to delete photos only (actionType 8), false the whole contents (actionType 9).
	 * onPermissionDismissed then calls cleanCalendar with the matching flag.
	 */
	@Override
	public void cleanPhotos(boolean photosItems) {
		if (photosItems) {
			this.actionType = 8;
			this.showMessageDialog(this.actionType, (String)null , R.string.confirm_delete_photos);
		}
		else {
			this.actionType = 9;
			this.showMessageDialog(this.actionType, (String)null , R.string.confirm_delete_contents);
		}
	}
	
	@Override
	public boolean onDayHold(int xPos, int yPos) {
		// A held day opens its month's day timeline there; the item picked comes back as request 15.
		int day = ((CalendarGridView)this.flipView.getCurrentPageView()).getDayAt(xPos, yPos);
		if (day != -1) {
			Intent intent = new Intent(this, CalendarDayTimelineActivity.class);
			intent.putExtra("title", this.calendarName);
			intent.putExtra("skin", this.skinName);
			intent.putExtra("month", day / 100);
			intent.putExtra("calendar", this.calendarId);
			intent.putExtra("day", day);
			this.startActivityForResult(intent, 15);
			this.overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
		}
		// The hold is consumed only when it landed on a day.
		return day != -1;
	}
	
	/**
	 * Runs the action stored in actionType unless the base class handled the dismissal itself, and
	 * always resets actionType to -1 afterwards. Codes not listed here return the base class's
	 * result.
	 */
	@Override
	protected boolean onPermissionDismissed() {
		boolean handled = true;
		boolean superHandled = super.onPermissionDismissed();
		if (!superHandled) {
			if (actionType == 3) {
				activityHelper.selectCalendarForDelete(this.calendarId, this.calendarName);
			}
			else if (actionType == 7) {
				this.handleCalendarResult(ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener)null).findEntry(this.calendarId));
			}
			else if (actionType == 8) {				
				activityHelper.cleanCalendar(this.calendarId, this.calendarName, true);
			}
			else if (actionType == 9) {				
				activityHelper.cleanCalendar(this.calendarId, this.calendarName, false);
			}
			else {
				handled = superHandled;
			}
		}
		else {
			handled = superHandled;
		}
		
		this.actionType = -1;
		return handled;
	}
	
	/**
	 * Completes the pending actionType using the index picked in the dialog: 2 starts import, 3
	 * runs handleAddOption, 5 and 6 copy or move items to the picked calendar, and 4 does nothing.
	 * actionType is reset to -1 afterwards.
	 */
	@Override
	protected void onReady() {
    	if (this.actionType == 2) {
    		this.activityHelper.startImportPicker(this.calendarId, this.calendarName, this.skinName, this.singleChoiceIndex);
    	}
    	else if (this.actionType == 3) {
    		this.handleAddOption(this.singleChoiceIndex);
    	}
    	else if (this.actionType != 4) {
	    	if (this.actionType == 5) {
				//copy the items to the selected calendar
				PhotoCalendarApplication app = (PhotoCalendarApplication)this.getApplication();				
	
				// The "calendars" array in inputInfo lines up with singleChoiceValues, so one
				// index picks both the target id and its value.
				long[] ids = this.inputInfo.getLongArray("calendars");
	 			long calendarId = ids[this.singleChoiceIndex];
	    			
	    		this.activityHelper.copyMediaToAlbum(calendarId, this.calendarId, this.singleChoiceValues[this.singleChoiceIndex], this.skinName);
	    		this.inputInfo = null;
	    	}
	    	else if (this.actionType == 6) {
				//move the items to the selected calendar    			
				PhotoCalendarApplication app = (PhotoCalendarApplication)this.getApplication();				
	
				long[] ids = this.inputInfo.getLongArray("calendars");
	 			long calendarId = ids[this.singleChoiceIndex];
	 			
	    		this.activityHelper.moveMediaToAlbum(calendarId, this.calendarId, this.singleChoiceValues[this.singleChoiceIndex], this.skinName);
	    		this.inputInfo = null;
	    	}
    	}
    	
    	this.actionType = -1;
	}			
		

	@Override
	public void onSyncFinished() {
		this.openMonthsList();
	}

	/**
	 * Reselects the today strip's held day after data changes. For a day in today's month it
	 * passes -1 instead; for example, today 20240315 and held day 20240302 share month 202403.
	 */
	@Override
	protected void onDataRefreshed() {
		if (this.todayHolder != null && this.calendarId  > 0) {
	    	Calendar cal = GregorianCalendar.getInstance();
	    	cal.setTimeInMillis(System.currentTimeMillis());	
	    	
	    	// today as YYYYMMDD: year 2024, month 3 and day 15 give (2024 × 100 + 3) × 100 + 15 =
	    	// 20240315.
	    	int today = (cal.get(Calendar.YEAR) * 100 + (cal.get(Calendar.MONTH) + 1)) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	    	int month = this.todayHolder.getDay();

			//if month is today's month select today
			if ((month / 100) == (today / 100)) {
				month = -1;
			}	
				
			this.todayHolder.selectDay(month, this.calendarId);
		}		
	}
	
	@Override
	public void onTouchReleased() {}
	
	/**
	 * Requests 16 (single day) and 14 (months list) return a current_month to show. Request 15
	 * (day timeline) returns either a center DayInfo or a current_day. Request 32 preloads
	 * setting_background.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == 16) {
	    	if (data != null) {
				Bundle extras = data.getExtras();
				int month = extras.getInt("current_month");
				
				this.showMonth(month);
	    	}
	    }
	    else if (requestCode == 15) {
	    	if (resultCode == RESULT_OK && data != null) {
	    		DayInfo center = data.getParcelableExtra("center");
	    		if (center != null)
	    			this.onDaySelected(center);
	    		else
	    			this.showDayInfo(data.getIntExtra("current_day", -1));
	    	}
	    }
	    else if (requestCode == 14) {
	    	if (resultCode == RESULT_OK && data != null) {
    			//show selected month
    			Bundle extras = data.getExtras();
    			int month = extras.getInt("current_month");
    			this.showMonth(month);
	    	}
	    	else {
	    		// A cancelled months list only redraws the current page.
	    		if (this.flipView != null) {
	    			View view = this.flipView.getCurrentPageView();
	    			if (view != null)
	    				((CalendarGridView)view).invalidate();
	    		}
	    	}
	    }
	    else if (requestCode == 32) {
			int[] ids = new int[] {
					R.drawable.setting_background
			};

			ImageFetcher.takeBitmaps(ids, true);
	    }
	}
	
	/**
	 * With landscape disallowed, the screen is pinned to portrait. The strip is then hidden below
	 * 500dp of width, or when the short side is between 530 and 600dp and the width under 850dp.
	 * Otherwise clearOverlays applies the orientation rules.
	 */
	@Override 
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		
        //find the current orientation
       boolean portrait = false;
        // Any orientation other than portrait or landscape leaves portrait false.
        switch (config.orientation) {
        	case Configuration.ORIENTATION_PORTRAIT:
        		portrait = true;
        		break;
        	case Configuration.ORIENTATION_LANDSCAPE:
        		portrait = false;
        		break;
        }
        
        int allowLandscape =  this.getResources().getInteger(R.integer.allow_landscape);
		if (allowLandscape == 0) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			this.toolbar.setVisibility(View.VISIBLE);
			if (ScreenLayout.screenWidthDp < 500)
				this.todayHolder.setVisibility(View.GONE);
			else if (ScreenLayout.shortSideDp > 530 && ScreenLayout.shortSideDp < 600 && ScreenLayout.screenWidthDp < 850) 
				this.todayHolder.setVisibility(View.GONE);
			else
				this.todayHolder.setVisibility(View.VISIBLE);
		}
		else {
			this.clearOverlays(portrait);
		}
		
    	if (this.todayHolder != null) {
	    	Calendar cal = GregorianCalendar.getInstance();
	    	cal.setTimeInMillis(System.currentTimeMillis());	
	    	
	    	int today = (cal.get(Calendar.YEAR) * 100 + (cal.get(Calendar.MONTH) + 1)) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	    	int month = this.todayHolder.getDay();

			//if month is today's month select today
			if ((month / 100) == (today / 100))
				month = -1;
			
			this.todayHolder.selectDay(month, this.calendarId);
    	}
    	
		this.updateWeekdayLabels();
	}

	/**
	 * Restores or reads the calendar and creates refreshRunnable; the views themselves are built
	 * later, in onPostCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // requestFeature has to come before setContentView, so the progress feature is requested
        // first.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);		
		int allowLandscape =  this.getResources().getInteger(R.integer.allow_landscape);
		if (allowLandscape == 0)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		this.setContentView(R.layout.calendar);
		this.rootId = R.id.calendar_root;
		
        Intent intent = this.getIntent();
        PhotoCalendarApplication app = (PhotoCalendarApplication)this.getApplication();
              
        // Recreated screens read saved state. Otherwise the launching intent's extras are used and
        // the restart flag is cleared; with no extras the fields keep their defaults and the flag
        // stays set.
        if (savedInstanceState != null) {
			this.calendarId = savedInstanceState.getLong("current_calendar");
			this.calendarType = savedInstanceState.getInt("current_calendar_type");
			this.calendarName = savedInstanceState.getString("current_calendar_name");
			this.skinName = savedInstanceState.getString("calendar_skin");
			this.currentMonth = savedInstanceState.getInt("current_month");
			this.selectedDay = savedInstanceState.getInt("current_day");
        }
		else {
	        app.setRestartFlag(true);
	        if (intent != null && intent.getExtras() != null) {
				app.setRestartFlag(false);
						        		        	
	        	this.calendarId = intent.getExtras().getLong("current_calendar", -1);
	        	this.calendarType = intent.getExtras().getInt("current_calendar_type", 0);
	        	this.calendarName = intent.getExtras().getString("current_calendar_name");
	        	this.skinName = intent.getExtras().getString("calendar_skin");
	        	this.currentMonth = intent.getExtras().getInt("current_month");
	        	// The month is recorded in the application before selectedDay is derived from it.
	        	app.setCalendarMonth(this.calendarId, this.currentMonth);
	    
	        	//get the selected day from the month we selected
	        	this.updateTodayMarker(this.currentMonth);
	        }
		}
        
		//create the menus
		this.getMenuHelper().setTitle(this.calendarName, 0, R.drawable.none);
		
		// refreshRunnable must exist before setSelectionMode first posts it.
		this.refreshRunnable = () -> refreshMonthView(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.month_menu_items_calendar, menu);
		
		//update the menu icons
		this.updateMenuIcons(menu);	
		
		return true;
	}

    /**
     * Cancels the pending refresh, detaches listeners and the adapter, releases the toolbar,
     * strip, map panel and flip pages, and unregisters from the month cache. getOrCreateModel with
     * false can return null, hence the check. Bitmaps from refreshMenuHelper are recycled after
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
    	this.handler.removeCallbacks(this.refreshRunnable);
    	this.refreshRunnable = null;
    	
    	if (this.cleanupRunnable != null) {
	    	this.handler.removeCallbacks(this.cleanupRunnable);
	    	this.cleanupRunnable = null;
	    }
			
		// A resource id of 0 removes the background drawable.
		this.holderLayout.setBackgroundResource(0);
		this.rootView.setBackgroundResource(0);
				
		if (this.toolbar != null) {
			this.toolbar.release();
			this.toolbar = null;
		}
		
		this.toolbar = null;
		
		this.monthButton.setOnClickListener(null);
		this.prevButton.setOnClickListener(null);
		this.nextButton.setOnClickListener(null);
		
		this.monthClickListener = null;
		this.prevClickListener = null;
		this.nextClickListener = null;
		
		this.flipView.releasePages();

		this.flipView.setAdapter(null);
		this.pagerAdapter = null;
		this.flipView = null;
		
		if (this.todayHolder != null) {
			this.todayHolder.release();
			this.todayHolder = null;
		}
		
		if (this.calendarPanel != null) {
			this.calendarPanel.release();
			this.calendarPanel = null;
		}
		
		this.rootView = null;
		this.holderLayout = null;
		this.contentLayout = null;
		
		//unregister any listeners
		MonthCache model = ModelRegistry.getInstance().getOrCreateModel(this.calendarId, false);
		if (model != null)
			model.removeListener(this);	
		
		this.topBackground.setImageDrawable(null);
		this.bottomBorder.setImageDrawable(null);
		this.topBackground = null;
		this.bottomBorder = null;
		
		this.cellLayout = null;
		
        super.onDestroy();    

        if (this.bitmaps != null)
        	ImageFetcher.recycleBitmaps(this.bitmaps);
        this.bitmaps = null;
    }
    
    /**
     * The menu key is swallowed, back leaves through refreshMenuHelper with a result, and other
     * keys return false without reaching the base handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
    	 	//consume the menu key
    	}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.refreshMenuHelper();
		}
		else
			handled = false;
    	
    	return handled;
    }
    
    /**
     * Action items act only outside map mode, except the map item, which toggles it. The camera
     * item reaches capturePhoto through openMap, note reaches addNoteEntry through clearSelection,
     * photo reaches addPhoto through openSettings, and audio reaches recordAudio through
     * refreshCalendar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
    	boolean handled = true;
    	int curId = option.getItemId();	

    	if (curId == R.id.menu_month_import) {
			if (this.viewMode != 1)
				this.showImportMenu(R.id.menu_month_import);
    	}
    	else {
	    	if (curId == R.id.menu_month_camera) {
				if (this.viewMode != 1)
					this.openMap();
	    	}
	    	else if (curId == R.id.menu_month_note) {
				if (this.viewMode != 1)
					this.clearSelection();
	    	}
	    	else if (curId == R.id.menu_month_photo) {
				if (this.viewMode != 1)
					this.openSettings();
	    	}
	    	else if (curId == R.id.menu_month_audio) {
				if (this.viewMode != 1)
					this.refreshCalendar();
	    	}    	
	    	else if (curId == R.id.menu_month_delete) {
				if (this.viewMode != 1)
					this.toolbar.showDeleteMenu(this.getMenuHelper().getItemView(R.id.menu_month_delete));
	    	}
	    	else if (curId == R.id.menu_month_play) {
				if (this.viewMode != 1)
					this.playSlideshow();
	    	} 
	    	else if (curId == R.id.menu_month_share) {
				if (this.viewMode != 1)
					this.toolbar.showShareMenu(this.getMenuHelper().getItemView(R.id.menu_month_share));
	    	}
	    	else if (curId == R.id.menu_month_edit) {
				if (this.viewMode != 1)
					this.toolbar.showEditMenu(this.getMenuHelper().getItemView(R.id.menu_month_edit));
	    	}
	    	else if (curId == R.id.menu_month_map) {
	    		//toggle the current view mode - show the map panel
				if (this.viewMode != 1)
					this.setSelectionMode(true);
	    		else
					this.setSelectionMode(false);
	    	}
	    	
			// Every item except import is also passed to the base class, and its return value is
			// what this method returns.
			handled = super.onOptionsItemSelected(option);
    	}

    	return handled;
    }
    
    /**
     * Pairs with onResume: the month cache stops calling back while the screen is paused.
     */
    @Override
    public void onPause() {	
    	super.onPause();

    	//unregister listeners
		MonthCache model = ModelRegistry.getInstance().getModel(this.calendarId);
		model.removeListener(this);
    }
    
    /**
     * The menu helper must be initialized before initViews, because the applySkin call inside it
     * sets the helper's background and skin.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	this.getMenuHelper().initialize();
    	this.initViews();
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
		this.calendarId = savedInstanceState.getLong("current_calendar");
		this.calendarType = savedInstanceState.getInt("current_calendar_type");
		this.calendarName = savedInstanceState.getString("current_calendar_name");
		this.skinName = savedInstanceState.getString("calendar_skin");
		this.currentMonth = savedInstanceState.getInt("current_month");
		this.selectedDay = savedInstanceState.getInt("current_day");
    }
     
    /**
     * Registers again with the month cache and resizes the holder for the current screen.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
		MonthCache model = ModelRegistry.getInstance().getModel(this.calendarId);
		model.addListener(this);
    	this.updateLayoutSize();
    }      
    
    /**
     * These keys match the ones read in onCreate and onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		outState.putLong("current_calendar", this.calendarId);
		outState.putInt("current_calendar_type", this.calendarType);
		outState.putString("current_calendar_name", this.calendarName);
		outState.putString("calendar_skin", this.skinName);
		outState.putInt("current_month", this.currentMonth);
		outState.putInt("current_day", this.selectedDay);
    }

	@Override
	public Context onDataReady() {
		return this;
	}
	
	/**
	 * These four menu entry points pass -1, -1 as the two arguments of their helpers.
	 */
	@Override
	public void clearSelection() {		
		this.addNoteEntry(-1, -1);
	}

	@Override
	public void refreshCalendar() {
		this.recordAudio(-1, -1);
	}

	@Override
	public void openMap() {
		this.capturePhoto(-1, -1);
	}

	@Override
	public void openSettings() {
		this.addPhoto(-1, -1);
	}
	
	@Override
	public void openAddMenu() {
	}

	/**
	 * actionType 5 is completed in onReady once a target calendar is picked.
	 */
	@Override
	public void copyItems() {
		this.actionType = 5;
		this.showCopyTargets(this.calendarId);
	}

	/**
	 * actionType 6 is completed in onReady once a target calendar is picked.
	 */
	@Override
	public void moveItems() {
		this.actionType = 6;
		this.showMoveTargets(this.calendarId);
	}

	/**
	 * Delegates to the adapter, which returns a grid view with its size factor off.
	 */
	@Override
	public se.emilsjolander.flipview.FlipPage createPageView() {
		return this.pagerAdapter.createPageView();
	}

	/**
	 * Opens the calendar editor filled with id, skin id, name and type; onDialogResult reads the
	 * same keys back for dialog 8.
	 */
	@Override
	public void editItems() {
		PhotoCalendarApplication app = (PhotoCalendarApplication)this.getApplication();

		//edit current calendar metadata
		Bundle extras = new Bundle();
		extras.putString("title", this.getString(R.string.title_edit_calendar));
		extras.putLong("_id", this.calendarId);
		extras.putLong("skin", app.getSkinId(this.skinName));
		extras.putString("name", this.calendarName);
		extras.putInt("type", this.calendarType);	
		extras.putInt("max", 20);	
		
		this.activityHelper.showCalendarEditor(extras);
	}

	@Override
	public void cleanItems() {
		this.activityHelper.deleteMediaFromAlbum(this.calendarId, this.calendarName, this.skinName);
	}

	/**
	 * Supplies month grids for the 10001 flip pages. It holds the activity weakly, so the adapter
	 * alone does not keep it reachable, and each call expects get() to still return it.
	 */
	private static final class PageAdapter extends BaseAdapter {
		
		private final WeakReference<SingleCalendarActivity> weakRef;

		public PageAdapter(SingleCalendarActivity activity){
			this.weakRef = new WeakReference<SingleCalendarActivity>(activity);
		}

		public CalendarGridView createPageView() {
			CalendarGridView temp = new CalendarGridView(weakRef.get().getApplicationContext());
			temp.setSizeFactor(false);
			return temp;
		}
		
		/**
		 * Must stay in step with firstPageIndex: 10001 pages around anchor page 5001.
		 */
		@Override
		public int getCount() {
			return 10001;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * Reuses convertView when one is given, reconfigures it for Sunday-first and the skin,
		 * opens the page's month in the cache and binds the grid to it. For example, position 5002
		 * with anchor 202403 shows 202404.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int month = this.weakRef.get().pageToMonth(position);
			PhotoCalendarApplication app = (PhotoCalendarApplication)weakRef.get().getApplication();
			
			CalendarGridView container = null;
			
			if (convertView == null) 
				container = new CalendarGridView(this.weakRef.get().getApplicationContext());
			else
				container = (CalendarGridView)convertView;
	
			container.setSizeFactor(false);
			container.setSundayFirst(app.isSundayFirst());
			container.applySkin(this.weakRef.get().getSkinName());
						
			long calendarId = this.weakRef.get().getCalendarId();
			
			// load the month data
			ModelRegistry.getInstance().getModel(calendarId).openMonth(month, true);
			container.setMonthData(calendarId, month);			
						
			return container;
		}
	}
}
