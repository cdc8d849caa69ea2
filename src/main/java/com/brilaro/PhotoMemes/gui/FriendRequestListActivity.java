/*
 * Lists pending friend requests and lets the user answer all of them at once. The activity owns
 * the requests list and shares it by reference with RequestAdapter, so every change to the list is
 * followed by notifyDataSetChanged. loadRequests fills it from the first friend group the sync
 * handler reports. It runs after the menu helper is initialized and runs again whenever a profile
 * opened from a row returns. The action item appears only while requests exist; acceptRequests and
 * declineRequests send the whole list to the sync handler and then empty it.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.util.ArrayList;

/**
 * The friend requests waiting for an answer (LIST_FRIEND_REQUEST): a tap opens the sender's
 * profile, the action menu accepts or blocks them all.
 */
public class FriendRequestListActivity extends BaseActivity
{
	RequestAdapter adapter;
	private ListView listView;
	private String title;
	/**
	 * Never replaced, only cleared and refilled, because the adapter holds this same list.
	 */
	private final ArrayList<ApusUser> requests = new ArrayList<ApusUser>();

	/** Reads the pending group (index 0) of the share model's friend groups. */
	private void loadRequests()
	{
		// Cleared first, so a null or empty group list leaves the screen empty instead of showing
		// stale rows.
		requests.clear();
		ArrayList<ArrayList<ApusUser>> groups = ModelRegistry.getInstance().getSyncHandler().getFriendGroups();
		if (groups != null && groups.size() > 0) {
			requests.addAll(groups.get(0));
		}
		adapter.notifyDataSetChanged();
		// The count may have changed, and onCreateOptionsMenu picks its menu from that count.
		getMenuHelper().refresh();
	}

	final void openProfile(ApusUser user)
	{
		Intent intent = new Intent("com.brilaro.PhotoMemes.action.SHOW_PROFILE");
		intent.putExtra("title", getString(R.string.profile));
		intent.putExtra("user", user.toBundle());
		// Request code 29 makes onActivityResult reload the list when the profile closes, whatever
		// its result.
		startActivityForResult(intent, 29);
	}

	final void acceptRequests()
	{
		// A copy is passed because requests is cleared right after. The handler gets its own list
		// of the same users.
		ModelRegistry.getInstance().getSyncHandler().acceptFriends(new ArrayList<ApusUser>(requests),
				CalendarModel.getInstance().getAccountState().getSid());
		// The list is cleared locally at once, without waiting for a reload from the sync handler.
		requests.clear();
		adapter.notifyDataSetChanged();
	}

	final void declineRequests()
	{
		ModelRegistry.getInstance().getSyncHandler().declineFriends(new ArrayList<ApusUser>(requests),
				CalendarModel.getInstance().getAccountState().getSid());
		requests.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void refreshMenuHelper()
	{
		// Always returns RESULT_OK with an empty intent; nothing about the answers is sent back.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 29) {
			loadRequests();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_request_list);
		rootId = R.id.detail_background;
		title = savedInstanceState != null ? savedInstanceState.getString("title") : getIntent().getStringExtra("title");
		getMenuHelper().setTitle(title, 0, -1);
		listView = (ListView)findViewById(R.id.detail_list);
		adapter = new RequestAdapter(this, requests);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new FriendRequestItemClickListener(this));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getMenuHelper().initialize();
		getMenuHelper().setTopBackground(ThemeResources.getThemeDrawableId("default", "top"));
		getMenuHelper().applySkin("default", title);
		getMenuHelper().setHomeButtonIcon(R.drawable.back_button);
		loadRequests();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// With no requests the empty menu is used, so the accept/block popup cannot be opened on
		// an empty list.
		getMenuInflater().inflate(requests.size() > 0 ? R.menu.top_action_menu : R.menu.top_empty_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_action) {
			PopupMenu popupMenu = new PopupMenu(this, getMenuHelper().getItemView(R.id.menu_action));
			popupMenu.getMenuInflater().inflate(R.menu.accept_block_all, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new FriendRequestMenuListener(this));
			// The popup is not shown directly here; it is passed to setActionMode.
			setActionMode(popupMenu);
			return true;
		}
		return super.onOptionsItemSelected(item);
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
	}

	/** One row a request: avatar and name. */
	static class RequestAdapter extends BaseAdapter
	{
		private final Context context;
		private final ArrayList<ApusUser> users;

		RequestAdapter(Context context, ArrayList<ApusUser> users)
		{
			this.context = context;
			this.users = users;
		}

		@Override
		public int getCount()
		{
			return users.size();
		}

		@Override
		public Object getItem(int position)
		{
			return users.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position serves as the id, so ids do not stay the same across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused and fully rebound, so every field is set again on each
			// call.
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(context).inflate(R.layout.friend_item, parent, false);
			}
			ApusUser user = users.get(position);
			FAImageView icon = (FAImageView)v.findViewById(R.id.friend_icon);
			// Every row shows the waiting status text and falls back to the default avatar when
			// the URL is null.
			icon.setImageUrl(user.avatarUrl == null ? "resource:account_default" : user.avatarUrl, -1);
			((TextView)v.findViewById(R.id.friend_name)).setText(user.nickname);
			((TextView)v.findViewById(R.id.friend_description)).setText(R.string.friend_status_waiting);
			return v;
		}
	}
}
