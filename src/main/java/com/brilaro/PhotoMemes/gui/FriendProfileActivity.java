/*
 * Shows one user's profile from the ApusUser bundle it is given and offers three actions: opening
 * the calendars shared with that user, sending a short message through ChatPopupDialog, and
 * sending a friend request. The added flag records that a request went out from this screen. It is
 * saved along with the user across recreation, so the request is not sent twice. Leaving by back
 * always finishes with RESULT_OK and returns the user's server id, friendship value and added
 * flag.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.util.ArrayList;

/**
 * A user's profile (SHOW_PROFILE): the calendars shared with them, a message to them and a friend
 * request. It returns the user's sid, friendship status and whether a request was sent.
 */
public class FriendProfileActivity extends BaseActivity
{
	private String title;
	private final ApusUser user = new ApusUser();
	/**
	 * Set once a request is sent; together with friendship == 1 it blocks any further request.
	 */
	private boolean added = false;

	/** Opens the calendars shared between the signed-in user and this user. */
	final void showSharedCalendars()
	{
		Intent intent = new Intent("com.brilaro.PhotoMemes.action.SHOW_SHARED_CALENDARS");
		intent.putExtra("title", user.nickname);
		// The list screen is opened with type 2 and this user's server id.
		intent.putExtra("type", 2);
		intent.putExtra("user", user.serverId);
		startActivityForResult(intent, 31);
	}

	/** Opens the chat popup that sends this user a short message. */
	final void openMap()
	{
		Bundle args = new Bundle();
		args.putString("friend", user.serverId);
		// The friend's sid, the signed-in account's sid, the avatar and the nickname travel as
		// fragment arguments, which survive fragment recreation.
		args.putString("account", CalendarModel.getInstance().getAccountState().getSid());
		args.putString("avatar", user.avatarUrl);
		args.putString("nickname", user.nickname);
		ChatPopupDialog dialog = new ChatPopupDialog();
		dialog.setArguments(args);
		showFragment(dialog, "chat dialog");
	}

	/** Sends this user a friend request, unless they are already a friend. */
	final void openAddMenu()
	{
		// A friendship value of 1 blocks the request here and also hides the add button in
		// onCreate. A second press after sending does nothing, since added is then true.
		if (user.friendship != 1 && !added) {
			ArrayList<ApusUser> users = new ArrayList<ApusUser>();
			users.add(user);
			// The request goes through the same acceptFriends call that answers incoming requests,
			// here with a one-element list.
			ModelRegistry.getInstance().getSyncHandler().acceptFriends(users,
					CalendarModel.getInstance().getAccountState().getSid());
			added = true;
			((PhotoCalendarApplication)getApplication()).showMessage(R.string.request_sent, true, 2);
		}
	}

	@Override
	public void refreshMenuHelper()
	{
		// The result is RESULT_OK on every exit, whether or not a request was sent.
		Intent data = new Intent();
		data.putExtra("user", user.serverId);
		data.putExtra("status", user.friendship);
		data.putExtra("added", added);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_profile);
		rootId = R.id.profile_background;
		// Saved state takes precedence over the intent extras. Both hold the user as a bundle
		// under "user", which fromBundle reads back.
		Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		title = source.getString("title");
		user.fromBundle(source.getBundle("user"));
		added = source.getBoolean("added");
		getMenuHelper().setTitle(title, 0, -1);
		FAImageView avatar = (FAImageView)findViewById(R.id.profile_avatar);
		// A null avatar URL falls back to a bundled default image.
		avatar.setImageUrl(user.avatarUrl == null ? "resource:account_default" : user.avatarUrl, -1);
		((TextView)findViewById(R.id.profile_name)).setText(user.nickname);
		findViewById(R.id.profile_action1).setOnClickListener(new FriendProfileFirstActionListener(this));
		findViewById(R.id.profile_action2).setOnClickListener(new FriendProfileSecondActionListener(this));
		View addButton = findViewById(R.id.profile_action3);
		addButton.setOnClickListener(new FriendProfileThirdActionListener(this));
		// Hidden for an existing friend (friendship 1). Otherwise it stays visible even after a
		// request was sent, and openAddMenu then ignores further presses.
		addButton.setVisibility(user.friendship == 1 ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getMenuHelper().initialize();
		getMenuHelper().setTopBackground(ThemeResources.getThemeDrawableId("default", "top"));
		getMenuHelper().applySkin("default", title);
		getMenuHelper().setHomeButtonIcon(R.drawable.back_button);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.top_empty_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			refreshMenuHelper();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putBundle("user", user.toBundle());
		outState.putBoolean("added", added);
	}
}
