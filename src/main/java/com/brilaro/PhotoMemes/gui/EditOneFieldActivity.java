/*
 * Edits one profile value, chosen by the "edit_type" extra: 0 for email, 1 for nickname, 2 for
 * biography. The title, label, hint, guide text and starting value come from the intent extras in
 * onCreate and from saved state in onPostCreate, and clearSelection binds them to the views. The
 * done item runs openAddMenu, which trims and checks the entry and then calls submitEmail,
 * submitNickname or submitBio. Each of these compares the entry with the account state and either
 * closes with RESULT_OK or posts a JSON body through sendUpdate. Server replies arrive through
 * handleServerResponse and handleRequestError, and back cancels only while no request is pending.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ThemeResources;

import org.json.JSONObject;

public class EditOneFieldActivity extends BaseActivity 
{
	private TextView labelView = null;
	EditText inputField = null;

	private String value = null;
	private String title = null;
	/**
	 * Text for the message view below the field; it is saved and restored with the other strings.
	 */
	private String guide = null;
	private String hint = null;
	private String label = null;
	
	private TextView messageView = null;
	private ImageView clearButton = null;
	
	/**
	 * The value the launching intent passed in; it is carried through saved state under
	 * "old_value".
	 */
	private String oldValue = null;
	
	/**
	 * Stays -1 until onCreate reads "edit_type"; any value other than 0, 1 or 2 makes openAddMenu
	 * do nothing.
	 */
	private int editType = -1;
	
	/**
	 * Sets the back button of the top bar.
	 * 
	 * @param menu
	 *            the options menu.
	 */
	private void setupActionBar(Menu menu)
	{
		// Only the home icon is set here; the menu passed in is not changed.
		PhotoCalendarApplication application = (PhotoCalendarApplication) getApplication();
		
		getMenuHelper().setHomeButtonIcon(R.drawable.back_button);
	}
	
	/**
	 * Enables or disables the input field.
	 * @param state boolean
	 */	
	private void setSelectionMode(boolean state)
	{
		// Disabled while an update is in flight and re-enabled by handleRequestError.
		inputField.setEnabled(state);
	}

	/**
	 * Sends the new email to the server, or finishes if it is unchanged.
	 * @param email String
	 */	
	private void submitEmail(String email)
	{
		boolean needSubmit = false;
		
		UserStore account_info = CalendarModel.getInstance().getAccountState();
		String oldEmail = account_info.getContactEmail();
		
		if (oldEmail == null && email != null)
			needSubmit = true;
		else if (oldEmail != null && email == null)
			needSubmit = true;
		else if (oldEmail != null && email != null 
				&& !email.equalsIgnoreCase(oldEmail))
			needSubmit = true;
		
		if (needSubmit)
		{
			// The body carries the current bio unchanged and the new email; an empty email is left
			// out of the body.
			JSONObject json = new JSONObject();
			if (account_info.getBio() != null)
				MemeUtils.putString(json, "bio", account_info.getBio());
			
			if (email != null && email.length() > 0)
				MemeUtils.putString(json, "email", email);
			
			sendUpdate(json.toString());
		}
		else
			onDataReady();		
	}
	
	/**
	 * Sends the new nickname to the server, or finishes if it is empty or unchanged.
	 * @param name String
	 */	
	private void submitNickname(String name)
	{
		boolean needSubmit = false;

		// An empty nickname closes the screen with RESULT_OK without any request.
		if (name != null && name.length() > 0)
		{
			UserStore account_info = CalendarModel.getInstance().getAccountState();
			String oldName = account_info.getNickname();
		
			// A missing or empty stored nickname always leads to a submit. Otherwise the
			// comparison is case-sensitive, unlike email and bio, so "Bob" against "bob" is sent.
			if (oldName != null && oldName.length() != 0)
			{
				if (!oldName.equals(name))
					needSubmit = true;
			}
			else // case the previous one is null or empty 
				needSubmit = true;

			if (needSubmit)
			{
				// The body repeats the current bio and email and adds the new nickname.
				JSONObject json = new JSONObject();
            
				if (account_info.getBio() != null)
					MemeUtils.putString(json, "bio", account_info.getBio());
            
				String email = account_info.getContactEmail();
				if (email != null && email.length() > 0)
					MemeUtils.putString(json, "email", email);
            
				// add the new name string
				MemeUtils.putString(json, "nickname", name);
            
				sendUpdate(json.toString());				
			}
			else
				onDataReady();
		}
		else
			onDataReady();
	}
	
	/**
	 * Sends the new biography to the server, or finishes if it is unchanged.
	 * @param bio String
	 */	
	private void submitBio(String bio)
	{
		boolean needSubmit = false;
		
		UserStore account_info = CalendarModel.getInstance().getAccountState();
		String oldBio = account_info.getBio();
		
		// The same null-aware comparison that ignores case as for email, so changing only the
		// case, as in "hello" to "Hello", is not sent.
		if (oldBio == null && bio != null)
			needSubmit = true;
		else if (oldBio != null && bio == null)
			needSubmit = true;
		else if (oldBio != null && bio != null 
				&& !bio.equalsIgnoreCase(oldBio))
			needSubmit = true;
		
		if (needSubmit)
		{
			JSONObject json = new JSONObject();
			
			// The trimmed text is never null, so bio is sent even when empty, while an empty email
			// is left out of the body.
			if (bio != null)
				MemeUtils.putString(json, "bio", bio);
			
			String email = account_info.getContactEmail();
			if (email != null && email.length() > 0)
				MemeUtils.putString(json, "email", email);
			
			sendUpdate(json.toString());
		}
		else
			onDataReady();		
	}
	
	/**
	 * Posts the update request to the server.
	 * @param feed String the request body
	 */	
	private void sendUpdate(String feed)
 	{
		// send the request
		String seq = CalendarModel.getInstance().postJson(handler, feed);
		// postJson returns null when no request was started; actionType 1 is then set and the
		// connection error is shown, with the field left enabled.
		if (seq == null)
		{
			actionType = 1;
			errorMsgId = R.string.error_connect_server;
			showInfoDialog(null, errorMsgId);
		}
		else
		{
			// Recording the id makes onTouchReleased ignore back until it leaves pendingRequests.
			addPendingRequest(seq);
			// disable view operation
			setSelectionMode(false);

			// display progress dialog.
			dialogTitle = getString(R.string.title_progress_dialog);
			dialogMessage = getString(R.string.progress_update);
			showProgressDialog(ProgressDialog.STYLE_SPINNER, dialogMessage, -1, dialogTitle);
		}
 	}
	
	/**
	 * Cancels and closes the screen when no request is pending.
	 */	
	private void onTouchReleased()
	{
		// Back during an update does nothing; only the reply handlers can end the screen then.
		if (pendingRequests.size() == 0)
		{
			((PhotoCalendarApplication) getApplication()).setBackPending(false);
			
			// Both exits clear the application's back-pending flag; callers tell a cancel from a
			// success by RESULT_CANCELED or RESULT_OK, because the result intent is empty.
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}
	
	/**
	 * Closes the activity with a successful result.
	 */	
	private void onDataReady()
	{
		((PhotoCalendarApplication) getApplication()).setBackPending(false);
		
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	/**
	 * Sets up the title and the input views.
	 */	
	private void clearSelection()
	{
		// Must run after setContentView because it looks up views; onPostCreate calls it after
		// restoring saved state, so the restored value is what gets shown.
		getMenuHelper().setTitle((CharSequence) title);
		
		refreshCalendar();
		
		inputField = (EditText) findViewById(R.id.edit_field_input);
		inputField.setText(value);
		
		labelView = (TextView) findViewById(R.id.edit_field_name);
		labelView.setText(label);
		
		inputField.setHint(hint);
		
		messageView =  (TextView) findViewById(R.id.edit_field_msg);
		messageView.setText(guide);
		
		clearButton = (ImageView) findViewById(R.id.edit_clear);
		clearButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Clearing only empties the view; value changes on the next submit or save.
				EditOneFieldActivity.this.inputField.setText(null);	
			}
		});
		
		// the biography gets a taller multi-line field
		if (editType == 2)
		{
			// For a biography the field gets the edit_multiple_height height at full width, wraps
			// its text and shows at most 4 lines; this needs inputField to be bound first.
			int height = getResources().getDimensionPixelSize(R.dimen.edit_multiple_height);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
			inputField.setLayoutParams(param);
			
			inputField.setSingleLine(false);
			inputField.setHorizontallyScrolling(false);
			inputField.setMaxLines(4);
		}
	}
	
	/**
	 * Sets the top bar background.
	 */
	private void refreshCalendar()
	{
		int id;
		
		// A non-zero allow_landscape resource selects "top_small"; otherwise the "top" drawable is
		// used.
		if (getResources().getInteger(R.integer.allow_landscape) != 0)
		{
			id = ThemeResources.getThemeDrawableId("default", "top_small");
		}
		else
		{
			id = ThemeResources.getThemeDrawableId("default", "top");
		}
		
		getMenuHelper().setTopBackground(id);
	}
	
	/**
	 * Validates the entered value for the edit type and submits it.
	 */
	private void openAddMenu()
	{
		// actionType is reset to 0 on every attempt; only connection failures set it to 1.
		actionType = 0;
		
		// remove space and line break from the string.
		value = inputField.getText().toString().trim();
		
		// The trimmed text is written back so the field shows what is checked and submitted.
		inputField.setText(value);
		
		// 0: email, 1: nickname, 2: biography
		if (editType == 0)
		{
			// Email format is checked only on non-empty text; an empty entry goes on to
			// submitEmail.
			if (value != null && value.length() > 0 
					&& !MemeUtils.isValidEmail(value))
			{
				errorMsgId = R.string.error_invalid_username;
				showInfoDialog(null, errorMsgId);
			}
			else
			{
				submitEmail(value);
			}
		}
		else if (editType == 1)
		{
			// Only 1 or 2 characters are rejected. For example, "ab" shows error_short_nickname,
			// while "" goes on to submitNickname, which closes without sending.
			if (value != null && value.length() > 0
					&& value.length() < 3)
			{
				errorMsgId = R.string.error_short_nickname;
				showInfoDialog(null, errorMsgId);
			}
			else
			{
				submitNickname(value);
			}
		}
		else if (editType == 2)
		{
			// A biography is submitted without any content check.
			submitBio(value);
		}
		
	}
	
	/**
	 * Handle the error from the request.
	 * @param seq String the error message
	 * @param errCode int
	 * @param errId int
	 * @return boolean
	 */	
	@Override
	protected boolean handleRequestError(String seq, int errCode, int errId)
	{
		// The base class gets the first chance. If it returns false, seq is shown as the message,
		// or error_connect_server with actionType 1 when seq is null, and the field is re-enabled.
		boolean ret = super.handleRequestError(seq, errCode, errId);

		if (ret == false)
		{
			errorMessage = seq;

			errorMsgId = -1;
			if (errorMessage == null)
			{
				actionType = 1;
				errorMsgId = R.string.error_connect_server;
			}
			
			showInfoDialog(errorMessage, errorMsgId);
			// enable view operation
			setSelectionMode(true);

			ret = true;
		}

		return ret;
	}
	
	/**
	 * Handle response from server.
	 * @param jsonObj JSONObject
	 * @param rspValue int
	 * @return boolean
	 */
	@Override
	protected boolean handleServerResponse(JSONObject jsonObj, int rspValue)
	{
		// Any reply the base class does not consume counts as success. The server's optional
		// "msg", or success_update, is shown with duration 3, and the screen closes with
		// RESULT_OK.
		boolean ret = super.handleServerResponse(jsonObj, rspValue);

		if (ret == false)
		{
			String msg = null;
			msg = MemeUtils.optStringOrNull(jsonObj, "msg");
			
			int toastDuration;
			
			if (msg == null)
				msg = getString(R.string.success_update);
			
			// if the response from server contains system message, then display it
			toastDuration = 3;
			PhotoCalendarApplication application = (PhotoCalendarApplication) getApplication();
			
			application.showMessage(msg, true, toastDuration);			   		
			onDataReady();
			ret = true;
		}		
	
		return ret;
	}
	
	/**
	 * Handles the back action.
	 */
	@Override
	public void refreshMenuHelper()
	{
		// onKeyDown sends back here; the cancel takes effect only when no request is pending.
		onTouchReleased();
	}
	
	/**
	 * Called when the selection changes; nothing to do here.
	 * @param index int
	 */	
	@Override 
	protected void onSelectionChanged(int index)
	{

	}	
	
	/**
	 * Close the screen with an exit animation.
	 */
	@Override
	public void finish()
	{
		// The floating flag is read before super.finish(); the transition override must follow
		// finish(), zoom when floating and slide otherwise.
		int conf = getResources().getInteger(R.integer.setting_is_floating);
		
		super.finish();
		
		if (conf > 0) {
			// give it effect like zoom in/out
			overridePendingTransition(R.anim.hold, R.anim.zoom_exit); 
		} else {
			overridePendingTransition(R.anim.hold, R.anim.slide_left_out); 
		}
	}

	/**
	 * Initiate the screen orientation.
	 * @param newConfig Configuration
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		// A default-only switch, so every configuration change re-applies the portrait lock when
		// landscape is not allowed.
		switch (newConfig.orientation)
		{
			default:
				// keep portrait unless landscape is allowed
				if (getResources().getInteger(R.integer.allow_landscape) == 0)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// keep portrait unless landscape is allowed
		if (getResources().getInteger(R.integer.allow_landscape) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.activity_edit_profile);
		// setup background
		rootId = R.id.detail_background;

		
		Intent intent = getIntent();

		// getExtras() is used without a null check, so the launching intent must carry extras.
		title = intent.getExtras().getString("title");
		
		label = intent.getExtras().getString("label");
		hint = intent.getExtras().getString("hint");
		guide = intent.getExtras().getString("guide");
		value = intent.getExtras().getString("value");
		
		oldValue = value;
		
		// Bundle.getInt returns 0 for a missing key, so an intent without "edit_type" is treated
		// as an email edit.
		editType = intent.getExtras().getInt("edit_type");

		rootContainer = (ViewGroup) findViewById(R.id.detail_root);
		
		// In floating mode the root is resized to the popup dimensions and centred in its parent.
		if (getResources().getInteger(R.integer.setting_is_floating) > 0) {
			int dialogWidth = getResources().getDimensionPixelSize(R.dimen.popup_activity_width);
			int dialogHeight = getResources().getDimensionPixelSize(R.dimen.popup_activity_height);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			rootContainer.setLayoutParams(params);
		}
		
		ThemeResources.applyBackgroundWithConfig(rootContainer, R.drawable.setting_background, true, 
				Bitmap.Config.RGB_565);
		
		getMenuHelper().setTitle(title, 0, -1);
	}
	
	/**
	 * Inflate the options menu.
	 * @param menu Menu
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// The menu is inflated before the icon is set and before the base class is called;
		// returning true shows the menu.
		getMenuInflater().inflate(R.menu.top_done_menu, menu);
		setupActionBar(menu);

		super.onCreateOptionsMenu(menu);

		return true;
	}
	
	@Override
	public void onDestroy()
	{
		handler = null;
		inputField = null;
		labelView = null;
		// Relies on clearSelection having run, because clearButton is only assigned there; the
		// listener is removed before the reference is dropped.
		clearButton.setOnClickListener(null);
		clearButton = null;

		super.onDestroy();
	}
	
	/**
	 * User clicks the menu key.
	 * @param keyCode int
	 * @param event KeyEvent
	 * @return boolean
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Menu is swallowed, and back goes to refreshMenuHelper and is reported as handled, so the
		// default back handling is not reached here.
		boolean handled = true;
		
		if (keyCode == KeyEvent.KEYCODE_MENU) 
		{
			// consume the menu key
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			refreshMenuHelper();
		}
		else
		{
			handled = false;
		}
		
		return handled;
	}
	
	/**
	 * Handle the long click of user on any key.
	 * @param keyCode int
	 * @param event KeyEvent
	 * @return boolean
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		
		// A long press on back is consumed without doing anything.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			handled = true;
		}
		
		return handled;
	}

	/**
	 * Handle the selected menu item.
	 * @param item MenuItem
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		if (item.getItemId() == R.id.menu_done) 
		{
			// The done item is the only path into validation and submission.
			openAddMenu();
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/** 
	 * Called when the activity is going into background. 
	 */
	@Override
	public void onPause()
	{
		
		super.onPause();
	}
	
	/**
	 * Restores the saved values and sets up the views.
	 * @param savedInstanceState Bundle
	 */		
	@Override 
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		
		getMenuHelper().initialize();
		
		// Saved values, including editType, replace those read from the intent before
		// clearSelection builds the views, so a biography field keeps its multi-line shape after
		// recreation.
		if (savedInstanceState != null)
		{
			title = savedInstanceState.getString("title");
			guide = savedInstanceState.getString("guide");
			label = savedInstanceState.getString("label");
			hint = savedInstanceState.getString("hint");
			value = savedInstanceState.getString("value");
			oldValue = savedInstanceState.getString("old_value");
			
			editType = savedInstanceState.getInt("edit_type");
		}
		
		clearSelection();
	}
	
	/**
	 * Called when the activity becomes visible to the user, follow onStart().
	 */
	@Override
	public void onPostResume()
	{
		
		super.onPostResume();
	}
	
	/**
	 * Called after {@link #onStart} when the activity is being re-initialized.
	 * @param savedInstanceState Bundle
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// This runs before onPostCreate, when the views of a recreated instance are not yet bound.
		// The null checks then skip the view updates, and clearSelection applies the restored
		// values afterwards.
		if (savedInstanceState != null)
		{
			title = savedInstanceState.getString("title");
			guide = savedInstanceState.getString("guide");
			label = savedInstanceState.getString("label");
			hint = savedInstanceState.getString("hint");
			value = savedInstanceState.getString("value");
			
			if (inputField != null)
			{
				inputField.setText(value);
				inputField.setHint(hint);
			}

			if (labelView != null)
				labelView.setText(label);
			
			if (messageView != null)
				messageView.setText(guide);
			
			oldValue = savedInstanceState.getString("old_value");
			editType = savedInstanceState.getInt("edit_type");
		}
	}
	
	/**
	 * Called when the activity resumes.
	 */
	@Override
	public void onResume()
	{
		
		super.onResume();
	}
	
	/**
	 * Called to retrieve per-instance state from an activity before being killed 
	 * @param outState Bundle
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (inputField != null)
		{
			// The raw, untrimmed text is saved under "value", the key both restore paths read.
			value = inputField.getText().toString();
			outState.putString("value", value);
		}
		
		outState.putString("title", title);
		outState.putString("guide", guide);
		outState.putString("label", label);
		outState.putString("hint", hint);
		
		// "old_value" is written only when non-null; getString returns null for a missing key, so
		// restoring gives the same null.
		if (oldValue != null)
			outState.putString("old_value", oldValue);
		
		outState.putInt("edit_type", editType);
	}
}
