/*
 * Shows one month of one calendar as a small page: a day grid, month title, calendar name, page
 * stats, owner avatar and status indicators. newInstance packs the setup values into arguments,
 * and onCreateView reads them back (or the saved state), sizes the page and calls setUpViews.
 * setUpViews binds the views and pulls the month, the calendar entry and the counters from
 * ModelRegistry. The hosting activity must implement MonthCalendarInterface: onAttach stores it as
 * listener, and the package's click listener classes read the fragment's package-private fields to
 * report clicks to it. The host then drives updates through setMonth, updateDayInfo,
 * setCalendarInfo and refresh, and onDestroyView drops the view references.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.gui.widget.CalendarGridView;
import com.brilaro.PhotoMemes.gui.widget.FACircleImageView;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.MonthCache;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.SingleMonthModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MonthCalendarFragment extends Fragment {

	private Activity activity;
	/**
	 * Horizontal scale of the page; CalendarClickListener forwards cell clicks only while it is
	 * below 1, and onCreateView replaces it with the host's value when a host is attached.
	 */
	float scaleX;
	private float scaleY;
	private ImageView nailImage;
	private ImageView ropeImage;
	
	private TextView sundayLabel;
	private TextView mondayLabel;
	private TextView tuesdayLabel;
	private TextView wednesdayLabel;
	private TextView thursdayLabel;
	private TextView fridayLabel;
	private TextView saturdayLabel;
	
	/**
	 * Month as year * 100 + month (1 to 12); -1 until set, in which case setUpViews fills in the
	 * current month.
	 */
	private int currentMonth = -1;
	/**
	 * -1 means no calendar: the model lookups are skipped and setUpViews hides the rope, nail and
	 * page data.
	 */
	long calendarId = -1;
	/**
	 * Position of this calendar in the host's list; -1 means none, as hasItemIndex reports, and
	 * onDestroyView resets it to -1.
	 */
	int itemIndex = -1;
	private int calendarType = -1;
	
	/**
	 * The hosting activity, set in onAttach; setUpViews calls it without a null check, so the
	 * views must not be built before attach.
	 */
	MonthCalendarInterface listener = null;
	
	private String calendarName = null;

	private String calendarSkin = null;
	private TextView monthTitle = null;
	private TextView calendarNameView = null;

	private CalendarGridView gridView = null;
	private CalendarView calendarRoot = null;
	private LinearLayout pageDataLayout = null;
	private View pageDataHolder = null;
	/**
	 * Read by CalendarClickListener and passed to the host as the clicked cell.
	 */
	ViewGroup cellContent = null;
	
	/**
	 * Sharing-state bit flags, tested by updateNailVisibility.
	 */
	private int shareStatus = 0;
	
	/**
	 * Packs every setup value into the argument bundle under the same keys that onCreateView and
	 * onSaveInstanceState use; the owner id is stored only when non-null, so a missing key reads
	 * back as null.
	 */
	public static MonthCalendarFragment newInstance(long calendarId, int month, 
			String calendarName, int calendarType, String calendarSkin,
			float scaleX, float scaleY, int sharingState, boolean own, int itemIndex,
			String calendarSid, String ownerId) {
		
		MonthCalendarFragment fragment = new MonthCalendarFragment();
		Bundle args = new Bundle();
		args.putInt("current_calendar_type", calendarType);
		args.putInt("current_month", month);
		args.putCharSequence("current_calendar_name", calendarName);
		args.putLong("current_calendar", calendarId);
		args.putCharSequence("calendar_skin", calendarSkin);
		args.putFloat("current_scale_x", scaleX);
		args.putFloat("current_scale_y", scaleY);
		args.putInt("share_status", sharingState);
		args.putBoolean("is_own", own);
		args.putInt("item_index", itemIndex);
		args.putString("calendar_sid", calendarSid);
		if (ownerId != null) {
			args.putString("calendar_owner", ownerId);
		}
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Callbacks the hosting activity must implement; onCalendarAttached fires partway through
	 * setUpViews, and the scale getters override the argument scale in onCreateView.
	 */
	public interface MonthCalendarInterface {
		public float getScaleX();
		public float getScaleY();
		public void onCalendarAttached(long id, int calendarType, MonthCalendarFragment fragment);
		public void onCellClicked(long id, int index, View cell);
		public void onPageDataClicked(long id);
		public void onOwnerClicked(ApusUser user);
	}
	
	private void setUpViews(View view) {
		
		// True for any orientation other than landscape; applyLandscapeLayout keeps the page data
		// holder visible when it is true.
		boolean landscape = getResources().getConfiguration()
				.orientation != Configuration.ORIENTATION_LANDSCAPE;
		
		pageDataLayout = (LinearLayout)view.findViewById(R.id.page_data);
		pageDataClickListener = new PageDataClickListener(this);
		pageDataLayout.setOnClickListener(pageDataClickListener);
		Calendar c = GregorianCalendar.getInstance();
		
		//cell content layout
		cellContent = (ViewGroup) view.findViewById(R.id.calendar_cell_content);
		
		calendarRoot = (CalendarView) view.findViewById(R.id.calendar_root);
		rootClickListener = new CalendarClickListener(this);
		calendarRoot.setOnClickListener(rootClickListener);
		// The pivot uses the scale values loaded in onCreateView.
		calendarRoot.setPivot(scaleX, scaleY);
		
		calendarNameView = (TextView) view.findViewById(R.id.calendar_name);
		
		monthTitle = (TextView) view.findViewById(R.id.calendar_month);

		nailImage = (ImageView) view.findViewById(R.id.nail);
		ropeImage = (ImageView) view.findViewById(R.id.rope);
		String title = null;
		MonthCache cache = null;
		SingleMonthModel month = null;
		// Calendar.MONTH is zero-based, hence the +1: March of year Y gives Y * 100 + 2 + 1 = Y *
		// 100 + 3.
		if (currentMonth == -1 ) {
			c.setTime(new Date());
			//month is encoded as year * 100 + month
			currentMonth = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
		}
		if (calendarId != -1) {
			cache = ModelRegistry.getInstance().getModel(calendarId);
		}
		if (cache != null) {
			// The opened month only supplies the title below; setMonth opens with false instead.
			month = cache.openMonth(currentMonth, true);
		}
		gridView = (CalendarGridView) view.findViewById(R.id.calendar_grid);
		
		// When no month was given, the current month has already been filled in above.
		gridView.setMonthData(calendarId, currentMonth);
		gridView.setSizeFactor(true);
		gridView.applySkin(calendarSkin);
		

		if (calendarId == -1) {
			ropeImage.setVisibility(View.INVISIBLE);
			nailImage.setVisibility(View.INVISIBLE);
			view.findViewById(R.id.page_data_holder).setVisibility(View.INVISIBLE);
		}
		
		if (month != null) {
			title = month.getMonthTitle();
		}
		monthTitle.setText(title);
		
		PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
		// Needs gridView, monthTitle and calendarNameView bound above; applySkin does nothing
		// until gridView is set.
		applySkin(calendarSkin);
		calendarNameView.setText(calendarName);
		// Reports the fragment to the host here; the loading, flag, update and avatar views are
		// not yet bound at this point.
		listener.onCalendarAttached(calendarId, calendarType, this);
		gridView.setSundayFirst(application.isSundayFirst());
		gridView.invalidate();
		
		updateNailVisibility(shareStatus);
		loadingBar = (ProgressBar) view.findViewById(R.id.loading);

		flagImage = (ImageView) view.findViewById(R.id.flag);
		
		// updateHolder is still null here, so only the loading bar and flag change; the update
		// holder is set from the calendar entry just below.
		updateLoadingState();
		updateHolder = view.findViewById(R.id.update_holder);
		updatingBar = (ProgressBar) view.findViewById(R.id.updating);
		updatingStatus = (TextView) view.findViewById(R.id.updating_status);

		CalendarInfo info = null;
		if (calendarId != -1) {
			info = ModelRegistry.getInstance().getCalendarStore(null).findEntry(calendarId);
		}


		// No entry, or an idle entry, hides the update holder; a deleting or updating entry leaves
		// it as laid out and shows the delete progress text.
		if (info == null) {
			updateHolder.setVisibility(View.GONE);
		} else if(info.deleting || info.updating) {
			updatingStatus.setText(R.string.progress_delete);
		} else {
			updateHolder.setVisibility(View.GONE);
		}

		ownerAvatar = (FACircleImageView) view.findViewById(R.id.calendar_owner);
		int size = getResources().getDimensionPixelSize(R.dimen.setting_item_image_size);
		ownerAvatar.setMax(size);
		pageDataHolder = view.findViewById(R.id.page_data_holder);
		updateOwnerAvatar();
		
		// Needs monthTitle bound, since updateWeekdayLabels also refreshes the title.
		bindWeekdayViews(view);
		// Needs pageDataHolder and cellContent, both found above.
		applyLandscapeLayout(landscape);
		
		ownerClickListener = new OwnerClickListener(this);
		ownerAvatar.setOnClickListener(ownerClickListener);
		// Counters from ModelRegistry fill the photo and note stats; nothing is shown when none
		// are available.
		Bundle counters = ModelRegistry.getInstance().fetchBundle(calendarId, own);
		if (counters != null) {
			showStats(counters);
		}
	}

	

	/**
	 * Restyles the grid, month title and calendar name for a skin, and does nothing until
	 * setUpViews has bound gridView. The name view shows the skin's top_small drawable, whose id
	 * is also stored as its tag.
	 */
	private void applySkin(String calendarSkin) {
		if (gridView != null ) {
			gridView.applySkin(calendarSkin);
			gridView.invalidate();
			//set month title color
			int themeColor = ThemeResources.getThemeColor(calendarSkin);
			monthTitle.setTextColor(themeColor);
			// The size is a pixel dimension, hence COMPLEX_UNIT_PX below.
			int textSize = getActivity().getResources().
						getDimensionPixelSize(R.dimen.small_calendar_title_font);
			ThemeResources.styleTextView(calendarSkin, calendarNameView, Color.WHITE);
			calendarNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			int resourceId = ThemeResources.getThemeDrawableId(calendarSkin, 
					"top_small");
			calendarNameView.setTag(Integer.valueOf(resourceId));
			ImageFetcher.displayResource(calendarNameView, resourceId);
		}
	}
	/**
	 * Grid index of the month's first day, which depends on whether weeks start on Sunday; 0 when
	 * the month is not in the cache. Expects a model for calendarId.
	 */
	private int getFirstCellIndex() {
		PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
		MonthCache cache = ModelRegistry.getInstance().getModel(calendarId);
		SingleMonthModel month = cache.getMonth(currentMonth);
		return (month != null) ? month.getFirstDayOffset(application.isSundayFirst()) : 0; 
	}

	private void requestRefresh() {
		refresh();
	}

	/**
	 * Syncs the status indicators with the calendar entry; with no entry (calendarId -1 or not
	 * found) they are hidden. Each view is null-checked, so this can run before or after the views
	 * are bound.
	 */
	private void updateLoadingState() {
		CalendarInfo info = null;
		if (calendarId != -1) {
			info = ModelRegistry.getInstance().getCalendarStore(null).findEntry(calendarId);
		}
		
		String status = null;
		boolean updating = false;
		if (updatingStatus != null ) {
			// The current status text is passed back so that toggling the holder keeps the message
			// on screen.
			status = updatingStatus.getText().toString();
		}
		if (info != null) {
			updating = info.deleting || info.updating || info.updateRequested;
		}
		setUpdating(updating, status);
		
		if (loadingBar != null) {
			if (info != null && info.loading) {
				loadingBar.setVisibility(View.VISIBLE);
			} else {
				loadingBar.setVisibility(View.INVISIBLE);
			}
		}
		
		if (flagImage != null ){
			// The flag appears only when the entry has new uploads and is drawn from the new_up
			// string; otherwise it is hidden and its drawable cleared.
			if (info != null && info.newUploads > 0) {
				String flag = getResources().getString(R.string.new_up);
				flagImage.setImageBitmap(ThemeResources.loadBitmap(flag));
				flagImage.setVisibility(View.VISIBLE);
			} else {
				flagImage.setVisibility(View.GONE);
				flagImage.setImageDrawable(null);
			}
		}
	}

	/**
	 * Only stores the values: CalendarClickListener reads scaleX on the next click, while the
	 * pivot on calendarRoot was set once in setUpViews.
	 */
	public void setScale(float x, float y) {
		scaleX = x;
		scaleY = y;
	}
	
	/**
	 * Switches to a month in year * 100 + month form; values of 0 or less keep currentMonth and
	 * only rebind the grid. The title and the month remembered by the application change only when
	 * the cache can open the month.
	 */
	public void setMonth(int month) {
		
		if (month > 0) {
			currentMonth = month;
			MonthCache cache = ModelRegistry.getInstance().getModel(calendarId);
			SingleMonthModel curMonth = cache.openMonth(month, false);
			if (curMonth != null) {
				monthTitle.setText(curMonth.getMonthTitle());
				PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
				application.setCalendarMonth(calendarId, currentMonth);
			}
		}
		if (gridView != null) {
			gridView.setMonthData(calendarId, currentMonth);
		}
	}

	/**
	 * Updates day info in the month model
	 * 
	 * @param info
	 * bundle containing the day attributes
	 */
	public void updateDayInfo(Bundle info) {

		// Expects a model for calendarId; bundles for a month that is not cached, or for an
		// unknown day, are ignored.
		MonthCache cache = ModelRegistry.getInstance().getModel(calendarId);
		SingleMonthModel month = cache.getMonth(currentMonth);
		if (month != null) {
			int date = DayInfo.getDay(info);
			DayInfo dayInfo = month.getDay(date);
			if (dayInfo != null) {
				dayInfo.copyFromBundle(info);
				//the grid always starts at index 0 but the first date is not the 1st so 
				//we need to nudge the cell index one cell to the left
				int modelCellIndex = date % 100;
				//convert modelCellIndex to index in the grid by adding the offset
				int cellIndex = getFirstCellIndex() + modelCellIndex - 1;
				
				// Example: a day ending in 15, in a month whose first-cell offset is 3, redraws
				// cell 3 + 15 - 1 = 17; only that cell is invalidated.
				gridView.invalidateCell(cellIndex);
			}
		}
	}
	
	/**
	 * Updates the update status and the nail visibility from the calendar item.
	 * 
	 * @param item
	 * the calendar item
	 */
	public void updateFromItem(CalendarInfo item) {
		// An update request shows the holder with the update progress text; otherwise it is hidden
		// and the text cleared. Nail visibility uses the item's nailFlags, while shareStatus stays
		// as it was for later refreshes.
		if (item.updateRequested) {
			Context context = getActivity();
			setUpdating(true, context.getString(R.string.progress_update_item));
		} else {
			setUpdating(false, null);
		}
		updateNailVisibility(item.nailFlags);
	}
	
	/**
	 * Stores the new name, skin, sharing state and list index, then restyles and refreshes
	 * whichever views are already bound; before onCreateView only the fields change.
	 */
	public void setCalendarInfo(String name, String skin, int sharingState, int itemIndex) {
		this.shareStatus = sharingState;
		calendarName = name;
		calendarSkin = skin;
		this.itemIndex = itemIndex;
		if (calendarNameView != null) {
			applySkin(skin);
			calendarNameView.setText(name);
		}
		
		if (nailImage != null) {
			updateNailVisibility(shareStatus);
		}
		updateLoadingState();
		if (ownerAvatar != null) {
			updateOwnerAvatar();
		}
		Bundle counters = ModelRegistry.getInstance().fetchBundle(calendarId, isOwn());

		if (counters != null) {
			showStats(counters);
		}
	}
	
	private View.OnClickListener rootClickListener = null;
	private Animation.AnimationListener animationStartListener = null;
	private Animation.AnimationListener animationEndListener = null;
	private View.OnClickListener pageDataClickListener = null;
	private ProgressBar loadingBar = null;
	/**
	 * Whether the calendar belongs to this account; when true, the nail and rope are always shown.
	 */
	private boolean own = true;
	private ImageView flagImage = null;
	private View updateHolder = null;
	private ProgressBar updatingBar = null;
	private TextView updatingStatus = null;
	private String calendarSid = null;
	private FACircleImageView ownerAvatar = null;
	/**
	 * Owner id read by OwnerClickListener; "SELF_OWNER" or the account's own sid hides the avatar.
	 */
	String calendarOwner = null;
	private View.OnClickListener ownerClickListener = null;
	
	/**
	 * Acts only when the allow_landscape resource is positive and the screen is under 768 dp tall.
	 * It gives cellContent full-size frame params, centered horizontally, with the small calendar
	 * top and bottom offsets; a false argument hides the page data holder and zeroes the bottom
	 * margin.
	 */
	public void applyLandscapeLayout(boolean landscape) {
		if(getResources().getInteger(R.integer.allow_landscape) > 0 
				&& ScreenLayout.screenHeightDp < 768) {
			FrameLayout.LayoutParams params = 
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
							ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			int top = getResources().getDimensionPixelOffset(R.dimen.small_calendar_top_offset);
			int bottom = getResources().getDimensionPixelOffset(R.dimen.small_calendar_bottom_offset);
			params.topMargin = top;
			params.bottomMargin = bottom;
			
			if( landscape) {
				pageDataHolder.setVisibility(View.VISIBLE);
			} else {
				if (ScreenLayout.screenHeightDp < 768) {
					//hide the page data and let the cell content take its space
					pageDataHolder.setVisibility(View.GONE);
					params.bottomMargin = 0;

				} else {
					pageDataHolder.setVisibility(View.VISIBLE);
				}
			}
			cellContent.setLayoutParams(params);
		}
	}

	/**
	 * Shows or hides the update holder and sets its text, which a null status clears; it does
	 * nothing until setUpViews has bound updateHolder.
	 */
	public void setUpdating(boolean updating, String status) {
		if (updateHolder != null) {
			if (updating) {
				updateHolder.setVisibility(View.VISIBLE);
			} else {
				updateHolder.setVisibility(View.GONE);
			}
			updatingStatus.setText(status);
		}
	}

	/**
	 * Binds the seven weekday labels and fills them; returns whether weeks start on Sunday.
	 */
	private boolean bindWeekdayViews(View view) {
		sundayLabel = (TextView) view.findViewById(R.id.sunday);
		mondayLabel = (TextView) view.findViewById(R.id.monday);
		tuesdayLabel = (TextView) view.findViewById(R.id.tuesday);
		wednesdayLabel = (TextView) view.findViewById(R.id.wednesday);
		thursdayLabel = (TextView) view.findViewById(R.id.thursday);
		fridayLabel = (TextView) view.findViewById(R.id.friday);
		saturdayLabel = (TextView) view.findViewById(R.id.saturday);
		
		return updateWeekdayLabels();
	}

	public boolean isOwn() {
		return own;
	}

	/**
	 * Shows the owner's avatar only when the owner id is neither "SELF_OWNER" nor the account's
	 * sid; an unknown user, or one without an avatar URL, gets a default image. Needs ownerAvatar
	 * bound.
	 */
	private void updateOwnerAvatar() {
		UserStore store = CalendarModel.getInstance().getAccountState();
		if (calendarOwner != null) {
			boolean unownedSid = calendarOwner.equals("SELF_OWNER") || 
					calendarOwner.equals(store.getSid());
			if (!unownedSid) {
				ApusUser owner = ModelRegistry.getInstance().getSyncHandler().getUser(calendarOwner);
				String ownerAvatarUrl = null;
				if (owner != null) {
					ownerAvatarUrl = owner.avatarUrl;
				}
				if (ownerAvatarUrl == null ) {
					ownerAvatarUrl = "http://www.app-host.example/static/images/default_avatar.png";
				}
				ownerAvatar.setImageUrl(ownerAvatarUrl, -1);
				ownerAvatar.setVisibility(View.VISIBLE);
			} else {
				ownerAvatar.setVisibility(View.INVISIBLE);
			}
		} else {
			ownerAvatar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Nail and rope show for own calendars, or for others when none of the bits in masks 0x30000,
	 * 0x200 and 0x100 is set. Example: a state of 0x100 on a calendar that is not own hides both.
	 * Needs nailImage and ropeImage bound.
	 */
	private void updateNailVisibility(int sharingState) {
		if (own || ((sharingState & 0x30000) <= 0 
				&& (sharingState & 0x200) <= 0
				&& (sharingState & 0x100) <= 0)) {
			nailImage.setVisibility(View.VISIBLE);
			ropeImage.setVisibility(View.VISIBLE);
		} else {
			nailImage.setVisibility(View.INVISIBLE);
			ropeImage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Fills the weekday labels from the application's names, reading indices 1 to 7, then
	 * refreshes the month title from the cache; returns the Sunday-first setting.
	 */
	private boolean updateWeekdayLabels() {
		PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
		boolean sundayFirst = application.isSundayFirst();
		String[] weekdays = application.getWeekdayNames();
		
		if( sundayLabel != null ) {
			if (sundayFirst) {
				sundayLabel.setText(weekdays[1]);
				mondayLabel.setText(weekdays[2]);
				tuesdayLabel.setText(weekdays[3]);
				wednesdayLabel.setText(weekdays[4]);
				thursdayLabel.setText(weekdays[5]);
				fridayLabel.setText(weekdays[6]);
				saturdayLabel.setText(weekdays[7]);
				
			} else {
				// When weeks do not start on Sunday, the same seven names shift one view over, so
				// the Saturday view gets entry 1 and the Friday view gets entry 7.
				saturdayLabel.setText(weekdays[1]);
				sundayLabel.setText(weekdays[2]);
				mondayLabel.setText(weekdays[3]);
				tuesdayLabel.setText(weekdays[4]);
				wednesdayLabel.setText(weekdays[5]);
				thursdayLabel.setText(weekdays[6]);
				fridayLabel.setText(weekdays[7]);
			}
		}
		
		String title = null;
		SingleMonthModel month = null;
		MonthCache cache = null;
		
		if (calendarId != -1) {
			cache = ModelRegistry.getInstance().getModel(calendarId);
		}
		if (cache != null) {
			month = cache.getMonth(currentMonth);
		}
		if (monthTitle != null) {
			if (month != null) {
				title = month.getMonthTitle();
			}
			monthTitle.setText(title);
		}
		
		return sundayFirst;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Used for the application lookups; onDestroyView clears it, which is what
		// refreshIfAttached checks.
		this.activity = activity;
		
		// A host that does not implement the interface fails here, with a message naming the host.
		try {
			listener = (MonthCalendarInterface)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement MonthCalendarInterface");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.one_calendar_holder, null);
		// Saved state wins over the arguments; both use the same keys, so a rebuilt fragment keeps
		// the month and calendar it had.
		if (savedInstanceState != null ) {
			calendarType = savedInstanceState.getInt("current_calendar_type");
			currentMonth = savedInstanceState.getInt("current_month");
			calendarName = savedInstanceState.getString("current_calendar_name");
			calendarId = savedInstanceState.getLong("current_calendar");
			calendarSkin = savedInstanceState.getString("calendar_skin");
			scaleX = savedInstanceState.getFloat("current_scale_x");
			scaleY = savedInstanceState.getFloat("current_scale_y");
			shareStatus = savedInstanceState.getInt("share_status");
			own = savedInstanceState.getBoolean("is_own");
			itemIndex = savedInstanceState.getInt("item_index");
			calendarSid = savedInstanceState.getString("calendar_sid");
			calendarOwner = savedInstanceState.getString("calendar_owner");
			
		} else {
			Bundle args = getArguments();
			calendarId = args.getLong("current_calendar");
			currentMonth = args.getInt("current_month");
			calendarName = args.getString("current_calendar_name");
			calendarType = args.getInt("current_calendar_type");
			calendarSkin = args.getString("calendar_skin");
			scaleX = args.getFloat("current_scale_x");
			scaleY = args.getFloat("current_scale_y");
			shareStatus = args.getInt("share_status");
			own = args.getBoolean("is_own");
			itemIndex = args.getInt("item_index");
			calendarSid = args.getString("calendar_sid");
			calendarOwner = args.getString("calendar_owner");
		} 
		
		// An attached host's current scale replaces the stored one.
		if (listener != null) {
			scaleX = listener.getScaleX();
			scaleY = listener.getScaleY();
		}
		
		CalendarView calendarView = (CalendarView) view.findViewById(R.id.calendar_root);
		
		int width = ScreenLayout.calendarWidthPx;
		int height = ScreenLayout.calendarHeightPx;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		// Centers the page in its area: an area 720 px wide with a 600 px page gives a left margin
		// of 60.
		int leftMargin = (ScreenLayout.calendarAreaWidthPx - width) / 2;
		params.leftMargin = leftMargin;
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		calendarView.setLayoutParams(params);

		// Runs after the fields are loaded, since setUpViews reads calendarId, currentMonth, the
		// skin and the owner from them.
		setUpViews(view);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		
		// Detaches the click listeners and nulls the view references; activity and listener become
		// null too, so later refreshes must go through refreshIfAttached.
		ownerAvatar.setOnClickListener(null);
		ownerClickListener = null;
		ownerAvatar = null;
		itemIndex = -1;
		gridView = null;
		listener = null;
		activity = null;
		calendarRoot.setOnClickListener(null);
		calendarRoot = null;
		monthTitle = null;
		rootClickListener = null;
		animationEndListener = null;
		animationStartListener = null;
		nailImage = null;
		ropeImage = null;
		if (calendarNameView != null) {
			calendarNameView.setBackgroundResource(0);
		}
		
		calendarNameView = null;
		if (cellContent != null) {
			cellContent.setBackgroundResource(0);
		}
		
		cellContent = null;
		pageDataLayout.setOnClickListener(null);
		pageDataLayout = null;
		pageDataClickListener = null;
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes the grid, stats, status and weekday labels each time the page resumes.
		refresh();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Same keys as newInstance; sid and owner are written only when set, so otherwise they
		// read back as null.
		outState.putInt("current_month", currentMonth);
		outState.putInt("current_calendar_type", calendarType);
		outState.putString("current_calendar_name", calendarName);
		outState.putLong("current_calendar", calendarId);
		outState.putString("calendar_skin", calendarSkin);
		outState.putFloat("current_scale_x", scaleX);
		outState.putFloat("current_scale_y", scaleY);
		outState.putInt("share_status", shareStatus);
		outState.putBoolean("is_own", own);
		outState.putInt("item_index", itemIndex);
		if (calendarSid != null) {
			outState.putString("calendar_sid", calendarSid);
		}
		if (calendarOwner != null) {
			outState.putString("calendar_owner", calendarOwner);
		}
	}

	/**
	 * Re-reads application and model state: week start and nail on the grid when the view is
	 * bound, then counters, status indicators and weekday labels. It reads activity through
	 * updateWeekdayLabels, so the fragment must be attached.
	 */
	public void refresh() {

		if (gridView != null) {
			PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
			gridView.setSundayFirst(application.isSundayFirst());
			gridView.invalidate();
			//nail visibility caries the sharing state of this calendar instance
			updateNailVisibility(shareStatus);
		}

		Bundle counters = ModelRegistry.getInstance().fetchBundle(calendarId, isOwn());
		if (counters != null) {
			showStats(counters);
		}

		updateLoadingState();
		
		updateWeekdayLabels();
	}

	/**
	 * Day values carry the month in all but their last two digits. A value of 0 or less goes
	 * straight to the grid, and a positive one only when its month matches currentMonth: with
	 * currentMonth M, the value M * 100 + 15 gives M and is selected.
	 */
	public void selectDay(int selectedDay) {
		int selectedMonth = selectedDay / 100;
		if (selectedDay <= 0 || selectedMonth == currentMonth) {
			gridView.selectDay(selectedDay);
		}
	}

	/**
	 * The photo count goes to the camera stat and the note plus audio counts go to the note stat;
	 * missing keys count as 0. Skipped when the page data layout is not bound.
	 */
	public void showStats(Bundle counters) {

		int photos = counters.getInt("photo");
		int stickers = counters.getInt("note");
		int voices = counters.getInt("audio");
		TextView cameraStat;
		TextView noteStat;

		if (pageDataLayout != null) {
			cameraStat = (TextView)pageDataLayout.findViewById(R.id.camera_stat);
			noteStat = (TextView)pageDataLayout.findViewById(R.id.note_stat);
			noteStat.setText(String.valueOf(stickers + voices));
			cameraStat.setText(String.valueOf(photos));
		}
	}

	/**
	 * Sets the loading bar directly; the next updateLoadingState resets it from the calendar
	 * entry.
	 */
	public void setLoading(boolean visible) {
		if (loadingBar != null ) {
			if (visible) {
				loadingBar.setVisibility(View.VISIBLE);
			} else {
				loadingBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	public boolean hasItemIndex() {
		return itemIndex >= 0;
	}

	public String getCalendarSid() {
		return calendarSid;
	}

	public View getCellContent() {
		return cellContent;
	}

	/**
	 * Skips the refresh once onDestroyView has cleared activity.
	 */
	public void refreshIfAttached() {
		if (activity != null ) {
			requestRefresh();
		}
	}

	public int getCalendarType() {
		return calendarType;
	}

	/**
	 * Expects the current month to be in the cache; asks its model to refresh, then refreshes the
	 * page.
	 */
	public void clearMonthFlag() {
		MonthCache cache = ModelRegistry.getInstance().getModel(calendarId);
		SingleMonthModel monthModel = cache.getMonth(currentMonth);
		monthModel.refreshIfNeeded(false);
		requestRefresh();
	}

	public int getMonth() {
		return currentMonth;
	}

	public long getCalendarId() {
		return calendarId;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public String getCalendarSkin() {
		return calendarSkin;
	}
}
