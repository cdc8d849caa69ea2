/*
 * Lets the user change which friends a calendar is shared with, and records the change. onCreate
 * restores the title, skin, calendar sid and model hash code from saved state or the launching
 * intent, looks the follower picker model up in ModelRegistry by that hash code and binds it to
 * the sticky-header grid. openAddMenu turns the model's pending changes into sync actions, applies
 * them to the model and closes with RESULT_OK. The back key closes with RESULT_CANCELED through
 * refreshMenuHelper, and both results carry the model hash code back to the caller.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.FollowerPickerModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ThemeResources;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picks the friends a calendar is shared with (SHOW_FRIEND_PICKER). The grid shows the follower
 * picker model the caller registered under "model_hash_code"; a tap toggles a friend, the action
 * button shares the calendar with the chosen friends and stops sharing it with the removed ones.
 */
public class FriendPickerActivity extends BaseActivity implements PhotoGridAdapter.AlbumCallback
{
	PhotoGridAdapter<ApusUser> adapter;
	StickyGridHeadersGridView gridView;
	/**
	 * The registry must still hold an entry under modelHashCode whenever onCreate runs, including
	 * after recreation, because the model is only looked up here and never built.
	 */
	private FollowerPickerModel model;
	private int modelHashCode;
	private String title;
	private String skin;
	private String calendarSid;

	/** Stores one share change a friend, the same change the shared calendar browser sends. */
	final void openAddMenu()
	{
		HashMap<String, ArrayList<ApusUser>> changes = model.getChanges();
		if (changes != null) {
			String account = CalendarModel.getInstance().getAccountState().getSid();
			// Whole seconds since the epoch minus a fixed offset, cast to int; the same value
			// stamps every action in this batch.
			int now = (int)(System.currentTimeMillis() / 1000) - 1252479600;
			JSONArray actions = new JSONArray();
			JSONObject changeSet = new JSONObject();
			// One pass per change key: each user becomes one action, and changeSet maps the key to
			// that key's server ids. For example, "added" holding A and one other key holding B
			// give two actions, nvalue 3 for A and 0 for B, and a changeSet with "added" mapped to
			// A's server id and the other key mapped to B's.
			for (String key : changes.keySet()) {
				JSONArray ids = new JSONArray();
				for (ApusUser user : changes.get(key)) {
					JSONObject change = new JSONObject();
					MemeUtils.putInt(change, "action", 103);
					MemeUtils.putString(change, "svalue", user.serverId);
					MemeUtils.putString(change, "sid", calendarSid);
					MemeUtils.putInt(change, "type", 4);
					MemeUtils.putLong(change, "mtime", now);
					MemeUtils.putInt(change, "nvalue", key.equals("added") ? 3 : 0);
					MemeUtils.putString(change, "local_str", account);
					MemeUtils.putLong(change, "local", -1L);
					actions.put(change);
					ids.put(user.serverId);
				}
				MemeUtils.putObject(changeSet, key, ids);
			}
			// All actions go to the sync handler in one call, and only then does the model apply
			// the same id sets.
			ModelRegistry.getInstance().getSyncHandler().storeCalendars(actions);
			model.applyFollowerChanges(changeSet);
		}
		// Closes with RESULT_OK even when there were no changes to store.
		closeWithResult(RESULT_OK);
	}

	private void closeWithResult(int resultCode)
	{
		Intent data = new Intent();
		// The hash code goes back to the caller, which can then find the same registered model.
		data.putExtra("model_hash_code", modelHashCode);
		setResult(resultCode, data);
		finish();
	}

	@Override
	public void refreshMenuHelper()
	{
		closeWithResult(RESULT_CANCELED);
	}

	@Override
	public void onItemClicked(int position, Object item)
	{
	}

	@Override
	public boolean onItemLongClicked(int position, Object item)
	{
		return false;
	}

	@Override
	public void onCountChanged(int total)
	{
	}

	@Override
	public void onLoadingChanged(boolean success)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_picker);
		rootId = R.id.picker_background;
		// Saved state wins over the intent. onSaveInstanceState writes the same four keys, so a
		// recreated screen keeps its calendar and its model.
		Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		title = source.getString("title");
		skin = source.getString("skin");
		calendarSid = source.getString("calendar_sid");
		modelHashCode = source.getInt("model_hash_code");
		model = (FollowerPickerModel)ModelRegistry.getInstance().getView(modelHashCode);
		getMenuHelper().setTitle(title, 0, -1);
		gridView = (StickyGridHeadersGridView)findViewById(R.id.picker_grid);
		adapter = new PhotoGridAdapter<ApusUser>(this, this, model);
		adapter.attachGrid(gridView);
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new FriendPickerLayoutListener(this));
		findViewById(R.id.picker_action).setOnClickListener(new FriendPickerActionListener(this));
		model.refreshIfNeeded(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getMenuHelper().initialize();
		getMenuHelper().setTopBackground(ThemeResources.getThemeDrawableId(skin, "top"));
		getMenuHelper().applySkin(skin, title);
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
		// Back is consumed and routed through refreshMenuHelper, so leaving this way always
		// returns RESULT_CANCELED without storing the picks.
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
		outState.putString("skin", skin);
		outState.putString("calendar_sid", calendarSid);
		outState.putInt("model_hash_code", modelHashCode);
	}
}
