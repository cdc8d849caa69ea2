/*
 * Builds the settings side menu from the setting_menu layout, keeps references to each row and its
 * labels, and turns taps on it into numbered selections for a SettingSelectionListener. Touches
 * reach the gesture detector through a MenuTouchListener, which is attached to the root only while
 * a listener is set. A single tap up then runs handleTap, which picks the row by vertical
 * position. refresh pulls the account, sync state and friend and calendar counts from the model
 * singletons and resets every row label. The background can be cleared and re-applied separately.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.util.ThemeResources;

class SettingsMenuView {

	/**
	 * Receives the tapped row's id (0 home, 1 account, 2 sync, 3 privacy, 4 photo, 5 friends, 6
	 * calendars, 7 general, 8 about) and that row's current name text, or null for home.
	 */
	public interface SettingSelectionListener {
		void onSettingSelected(int settingId, String tag);
	}

	private final LinearLayout root;
	private final ViewGroup homeItem;	
	private final ViewGroup photoItem;
	private final ViewGroup syncItem;
	private final ViewGroup privacyItem;
	private final ViewGroup friendsItem;
	private final ViewGroup calendarsItem;
	private final ViewGroup generalItem;
	private final ViewGroup aboutItem;
	private final ViewGroup accountItem;	
	
	private final TextView homeName;	
	private final TextView photoName;
	private final FAImageView accountIcon;
	private final TextView accountDescription;
	private final TextView privacyName;
	private final TextView friendsName;
	private final TextView calendarsName;	
	private final TextView aboutName;
	private final TextView syncName;	
	private final TextView syncStatus;
	private final ProgressBar syncProgress;
	private final TextView accountName;
	
	private final TextView generalName;

	private final Context context;

	private class TapGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Only the y coordinate decides the row in handleTap.
			handleTap(e.getX(), e.getY());
			return true;
		}
	}

	private final TapGestureListener tapListener;
	/**
	 * Package-visible so MenuTouchListener can pass events to it.
	 */
	final GestureDetector gestureDetector;

	private final View.OnTouchListener touchListener;

	/**
	 * Null while no listener is set; setListener then detaches the touch listener, so handleTap is
	 * only reached with a non-null listener.
	 */
	private SettingSelectionListener listener;

	/**
	 * Tests rows in a fixed order (photo, account, sync, friends, calendars, general, about,
	 * privacy, home) and reports the first whose top..bottom span contains y, bounds inclusive; x
	 * is ignored. getTop and getBottom are relative to each row's parent, while y is relative to
	 * root. A y on the shared edge of two rows goes to the one tested first: y equal to photo's
	 * bottom and account's top selects photo. A tap outside every row does nothing.
	 */
	private void handleTap(float x, float y) {

		// check if the user clicked on photo_memes item
		int top = photoItem.getTop();
		int bottom = photoItem.getBottom();

		if (y >= top &&
				y <= bottom) {
			// The tag sent is the row's name as shown now, which refresh sets from string
			// resources.
			TextView nameTxt = (TextView) photoItem
					.findViewById(R.id.setting_photo_name);
			listener.onSettingSelected(4, nameTxt
					.getText().toString());
			return;
		}

		// check if the user clicked on account item
		top = accountItem.getTop();
		bottom = accountItem.getBottom();

		if (y >= top &&
				y <= bottom) {
			TextView nameTxt = (TextView) accountItem
					.findViewById(R.id.setting_account_name);
			listener.onSettingSelected(1, nameTxt
					.getText().toString());
			return;
		}

		// check if the user clicked on sync item
		top = syncItem.getTop();
		bottom = syncItem.getBottom();

		if (y >= top &&
				y <= bottom) {
			TextView nameTxt = (TextView) syncItem
					.findViewById(R.id.setting_sync_name);
			listener.onSettingSelected(
					2,
					nameTxt.getText().toString());
			return;
		}
		
		// check if the user clicked on friends item
		top = friendsItem.getTop();
		bottom = friendsItem.getBottom();

		if (y >= top &&
				y <= bottom) {
			TextView nameTxt = (TextView) friendsItem
					.findViewById(R.id.setting_friends_name);
			listener.onSettingSelected(5, nameTxt.getText().toString());
			return;
		}

		// check if the user clicked on calendars item
		top = calendarsItem.getTop();
		bottom = calendarsItem.getBottom();

		if (y >= top &&
				y <= bottom) {
			TextView nameTxt = (TextView) calendarsItem
					.findViewById(R.id.setting_calendars_name);
			listener.onSettingSelected(6, nameTxt.getText().toString());
			return;
		}
		
		// check if the user clicked on general item

		top = generalItem.getTop();
		bottom = generalItem.getBottom();

		if (y >= top &&
				y <= bottom) {
			TextView nameTxt = (TextView) generalItem
					.findViewById(R.id.setting_general_name);
			listener.onSettingSelected(7, nameTxt
					.getText().toString());
		
			return;
		}
		
		// check if the user clicked on about item
		top = aboutItem.getTop();
		bottom = aboutItem.getBottom();

		if (y >= top &&
				y <= bottom) {
			TextView nameTxt = (TextView) aboutItem
					.findViewById(R.id.setting_about_name);
			listener.onSettingSelected(8, nameTxt
					.getText().toString());
			return;
		}
		
		// check if the user clicked on privacy item
		top = privacyItem.getTop();
		bottom = privacyItem.getBottom();

		if (y >= top &&
				y <= bottom) {
			TextView nameTxt = (TextView) privacyItem
					.findViewById(R.id.setting_privacy_name);
			listener.onSettingSelected(3, nameTxt.getText().toString());
			return;
		}

		// check if the user clicked on home item
		top = homeItem.getTop();
		bottom = homeItem.getBottom();

		if (y >= top &&
				y <= bottom) {
			// Home is the only row reported without a tag.
			listener.onSettingSelected(0, null);
			return;
		}
	}
	
	/**
	 * Always writes the count, even 0, but shows the count view only for a positive count;
	 * INVISIBLE keeps its layout space so the row does not shift.
	 */
	private void updateFriendsCount() {
		final TextView itemName = (TextView) friendsItem.findViewById(R.id.setting_friends_count_value);
		final View itemCount = friendsItem.findViewById(R.id.setting_friends_count);
		int count = ModelRegistry.getInstance().getSyncManager().getFriendsCount();
		itemName.setText(String.valueOf(count));
		if (count > 0)
			itemCount.setVisibility(View.VISIBLE);
		else
			itemCount.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Same rule as updateFriendsCount, using the calendars count.
	 */
	private void updateCalendarsCount() {
		final TextView itemName = (TextView) calendarsItem.findViewById(R.id.setting_calendars_count_value);
		final View itemCount = calendarsItem.findViewById(R.id.setting_calendars_count);
		int count = ModelRegistry.getInstance().getSyncManager().getCalendarsCount();
		itemName.setText(String.valueOf(count));
		if (count > 0)
			itemCount.setVisibility(View.VISIBLE);
		else
			itemCount.setVisibility(View.INVISIBLE);
	}
	

	public SettingsMenuView(Context ctx) {
		// Inflation, resources and strings all go through the application context; only the
		// gesture detector gets the Context passed in.
		context = ctx.getApplicationContext();
		root = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.setting_menu, null);
		// Same background call as redrawBackground, with the RGB_565 bitmap config.
		ThemeResources.applyBackgroundWithConfig(root, R.drawable.setting_background, true, Bitmap.Config.RGB_565);

		homeItem = (ViewGroup) root.findViewById(R.id.setting_home);
		homeName = (TextView) homeItem
				.findViewById(R.id.setting_home_name);			

		syncItem = (ViewGroup) root.findViewById(R.id.setting_sync);
		// The sync status and progress views are looked up from root, not from syncItem.
		syncStatus = (TextView) root.findViewById(R.id.setting_sync_status);
		syncProgress = (ProgressBar) root.findViewById(R.id.setting_sync_progress);
		syncName = (TextView) syncItem
				.findViewById(R.id.setting_sync_name);
		
		photoItem = (ViewGroup) root.findViewById(R.id.setting_photo);
		photoName = (TextView) photoItem
				.findViewById(R.id.setting_photo_name);

		privacyItem = (ViewGroup) root.findViewById(R.id.setting_privacy);
		privacyName = (TextView) privacyItem
				.findViewById(R.id.setting_privacy_name);
	
		friendsItem = (ViewGroup) root.findViewById(R.id.setting_friends);
		friendsName = (TextView) friendsItem
				.findViewById(R.id.setting_friends_name);

		calendarsItem = (ViewGroup) root.findViewById(R.id.setting_calendars);
		calendarsName = (TextView) calendarsItem
				.findViewById(R.id.setting_calendars_name);

		generalItem = (ViewGroup) root.findViewById(R.id.setting_general);
		generalName = (TextView) generalItem
				.findViewById(R.id.setting_general_name);

		aboutItem = (ViewGroup) root.findViewById(R.id.setting_about);
		aboutName = (TextView) aboutItem
				.findViewById(R.id.setting_about_name);	
		
		accountItem = (ViewGroup) root.findViewById(R.id.setting_account);
		accountIcon = (FAImageView) accountItem
				.findViewById(R.id.setting_account_icon);
		accountIcon.setDefaultImage(ThemeResources.getThemeDrawableId(null, "account_default"));
		// Caps the avatar at the setting_avatar_size dimension, in pixels.
		accountIcon.setMax(context.getResources().getDimensionPixelSize(R.dimen.setting_avatar_size));
		accountDescription = (TextView) accountItem
				.findViewById(R.id.setting_account_description);	
		accountName = (TextView) accountItem
			.findViewById(R.id.setting_account_name);		

		tapListener = new TapGestureListener();
		gestureDetector = new GestureDetector(ctx, tapListener);

		// Created once and reused by setListener each time a listener is set.
		touchListener = new MenuTouchListener(this);
	}

	public View getView() {
		return root;
	}

	public void setListener(SettingSelectionListener listener) {
		this.listener = listener;
		// Detaching on null keeps handleTap from calling a null listener.
		if (null == listener)
			root.setOnTouchListener(null);
		else
			root.setOnTouchListener(touchListener);
	}

	/**
	 * Re-applies the background that clearBackground removes and invalidates root so it redraws.
	 */
	public void redrawBackground() {
		ThemeResources.applyBackgroundWithConfig(root, R.drawable.setting_background, true, Bitmap.Config.RGB_565);
		root.invalidate();
	}
	
	public void clearBackground() {
		// A resource id of 0 removes the background.
		root.setBackgroundResource(0);	
	}

	/**
	 * Updates the model-driven parts first, then sets every row label again from string resources
	 * on each call.
	 */
	public void refresh() {
		updateAccount();
		updateSyncStatus();
		updateFriendsCount();
		updateCalendarsCount();
		
		homeName.setText(R.string.setting_home);	
		accountName.setText(R.string.setting_account);
		syncName.setText(R.string.setting_sync);
		photoName.setText(R.string.setting_photo);
		privacyName.setText(R.string.setting_privacy);
		friendsName.setText(R.string.friends);
		calendarsName.setText(R.string.received_calendars);
		generalName.setText(R.string.general);
		aboutName.setText(R.string.setting_about);

	}
	
	public void updateAccount() {
		// A non-empty sid counts as signed in; a null or empty sid shows the no_account text and
		// the default icon.
		final UserStore user = CalendarModel.getInstance().getAccountState();
		final String sid = user.getSid();
		if (null != sid && sid.length() > 0) {
			accountDescription.setText(user.getUsername());
			// Without an avatar URL the icon falls back to the same resource:account_default image
			// used when signed out.
			if (null != user.getAvatar())
				accountIcon.setImageUrl(user.getAvatar(), -1L);
			else
				accountIcon.setImageUrl("resource:account_default", -1L);
		} else {
			accountDescription.setText(context.getString(R.string.no_account));
			accountIcon.setImageUrl("resource:account_default", -1L);
		}
	}
	
	public void updateSyncStatus() {
		// The value is compared with fixed states, so any other value, such as 2 or 5, hides the
		// indicator.
		int pending = CalendarModel.getInstance().getPendingCount(null);
		// states 3 and 4 mean a sync is running
		boolean inProgress = pending == 3 ||
				pending == 4;
		if (inProgress) {
			syncStatus.setText(context.getString(R.string.in_progress));
			syncStatus.setVisibility(View.VISIBLE);
			syncProgress.setVisibility(View.VISIBLE);			
		} else {
			// The status text is set only when shown; while hidden it keeps its old text, and
			// INVISIBLE keeps its space reserved.
			syncStatus.setVisibility(View.INVISIBLE);
			syncProgress.setVisibility(View.INVISIBLE);
		}
	}
}
