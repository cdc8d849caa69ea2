/*
 * Collects a new password twice, checks the two entries and posts an account update unless the
 * encoded entry already equals the stored password. onCreate reads the title, labels and hints
 * from the intent extras, and onPostCreate lets saved state override them before clearSelection
 * binds the views. The done menu item runs openAddMenu, which validates the entries and then calls
 * submitAccountUpdate and sendPasswordUpdate. The server's answer comes back through
 * handleServerResponse or handleRequestError: a success closes the screen with RESULT_OK, and an
 * error re-enables the fields. Back closes the screen with RESULT_CANCELED, but only while
 * pendingRequests is empty.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.ProgressDialog;
import android.content.ContentValues;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ThemeResources;

import org.json.JSONObject;

public class EditMultipleLineActivity extends BaseActivity 
{

	private TextView labelView = null;
	EditText inputField = null;

	private TextView labelAgainView = null;
	EditText confirmInputField = null;
	
	/**
	 * Holds the trimmed first entry after openAddMenu and the untrimmed text after
	 * onSaveInstanceState; clearSelection writes it back into the field, and a null shows as an
	 * empty field.
	 */
	private String password = null;
	private String confirmPassword = null;
	private String title = null;
	private String placeholder = null;
	/**
	 * Hints and labels come from the intent extras and are kept across recreation under the same
	 * keys ("hint1", "label1", "hint2", "label2").
	 */
	private String hint1 = null;
	private String label1 = null;
	private String hint2 = null;
	private String label2 = null;
	
	private ImageView clearButton = null;
	private ImageView clearAgainButton = null;
	
	/**
	 * Sets the back button of the top bar.
	 * 
	 * @param menu
	 *            the options menu.
	 */
	private void setupActionBar(Menu menu)
	{
		// Only the home icon is set here; the inflated menu passed in is not changed.
		PhotoCalendarApplication application = (PhotoCalendarApplication) getApplication();
		
		getMenuHelper().setHomeButtonIcon(R.drawable.back_button);
	}
	
	/**
	 * Enables or disables both input fields.
	 * @param state boolean
	 */	
	private void setSelectionMode(boolean state)
	{
		// Set to false while an update is in flight and back to true by handleRequestError, so the
		// user can't edit text that is being submitted.
		inputField.setEnabled(state);
		confirmInputField.setEnabled(state);
	}

	
	/*
	 * Sends the new password to the server.
	 * If it equals the stored one, just finish the activity.
	 */
	private void submitAccountUpdate(String passcode)
	{
		boolean needSubmit = false;
		
		String encodedPwd = MemeUtils.encodeBase64String(passcode);
		
		UserStore account_info = CalendarModel.getInstance().getAccountState();

		// The check compares encoded strings; an entry whose encoded form equals
		// UserStore.getPwd() sends nothing and closes the screen straight away with RESULT_OK.
		if (!account_info.getPwd().equals(encodedPwd))
			needSubmit = true;
		
		if (needSubmit)
		{
			// The request repeats the current profile alongside the new password. An empty email,
			// phone or name and a birthday of zero or less are left out; tzoffset, gender and
			// privacy are always sent as decimal strings, and bio is sent whenever it is non-null.
			JSONObject json = new JSONObject();
			String email = account_info.getContactEmail();
			if (email != null && email.length() > 0)
				MemeUtils.putString(json, "email", email);
			
			String phone = account_info.getPhone();
			if (phone != null && phone.length() > 0)
				MemeUtils.putString(json, "phone", phone);
			
			String name = account_info.getFullname();
			if (name != null && name.length() > 0)
				MemeUtils.putString(json, "fullname", name);
			
			int bd = account_info.getBirthday();
			if (bd > 0)
				MemeUtils.putString(json, "birthday", String.valueOf(bd));
			
			MemeUtils.putString(json, "tzoffset", String.valueOf(account_info.getTzOffset()));
			MemeUtils.putString(json, "gender", String.valueOf(account_info.getGender()));
			MemeUtils.putString(json, "privacy", String.valueOf(account_info.getPrivacy()));
			
			if (account_info.getBio() != null)
				MemeUtils.putString(json, "bio", account_info.getBio());
			
			// A fresh random code, encoded the same way, goes both into the account values as
			// tmp_pwd and into the request as tmp_password.
			String new_time = MemeUtils.encodeBase64String(MemeUtils.randomCode());
			
			ContentValues acc_values = account_info.getValues();
			acc_values.put("pwd", encodedPwd);
			acc_values.put("tmp_pwd", new_time);
			
			// pwd is read back from acc_values, so the request carries the same encoded value that
			// was just put there.
			MemeUtils.putString(json, "password", acc_values.getAsString("pwd"));
			MemeUtils.putString(json, "tmp_password", new_time);

			sendPasswordUpdate(json.toString());
		}
		else
		{
			onDataReady();
		}
	}
	
	/**
	 * Posts the update request to the server.
	 * @param password String the request body
	 */	
	private void sendPasswordUpdate(String password)
	{
		// send the request
		String seq = CalendarModel.getInstance().postJson(handler, password);
		// postJson returns a sequence id, or null when no request was started. On null, actionType
		// 1 is set before the connection error dialog is shown, and the fields stay enabled.
		if (seq == null)
		{
			actionType = 1;
			errorMsgId = R.string.error_connect_server;
			showInfoDialog(null, errorMsgId);
		}
		else
		{
			// While this id is listed in pendingRequests, onTouchReleased ignores back, so only
			// the reply handlers can close the screen.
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
		// Back during an update does nothing at all, not even a message.
		if (pendingRequests.size() == 0)
		{
			((PhotoCalendarApplication) getApplication()).setBackPending(false);
			
			// Both exits clear the application's back-pending flag first; callers tell a cancel
			// from a success only by RESULT_CANCELED or RESULT_OK, because the result intent is
			// empty.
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
		// Must run after setContentView because it looks up views. onPostCreate calls it after
		// restoring the saved strings, so a recreated screen shows the user's earlier text rather
		// than empty fields.
		getMenuHelper().setTitle((CharSequence) title);
		
		refreshCalendar();
		
		inputField = (EditText) findViewById(R.id.edit_field_input);
		inputField.setText(password);
		inputField.setHint(hint1);
		
		labelView = (TextView) findViewById(R.id.edit_field_name);
		labelView.setText(label1);
		
		confirmInputField = (EditText) findViewById(R.id.edit_field_again_input);
		confirmInputField.setText(confirmPassword);
		
		labelAgainView = (TextView) findViewById(R.id.edit_field_again_name);
		labelAgainView.setText(label2);
		
		confirmInputField.setHint(hint2);
		
		clearButton = (ImageView) findViewById(R.id.edit_clear);
		clearButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Clearing sets null text, which leaves the field empty; the stored password field
				// is not touched until the next submit or save.
				EditMultipleLineActivity.this.inputField.setText(null);	
			}
		});
		
		clearAgainButton = (ImageView) findViewById(R.id.edit_again_clear);
		clearAgainButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EditMultipleLineActivity.this.confirmInputField.setText(null);		
			}
		});
	}
	
	/**
	 * Sets the top bar background.
	 */
	private void refreshCalendar()
	{
		int id;
		
		// A non-zero allow_landscape resource selects the smaller "top_small" drawable; otherwise
		// the full "top" one is used.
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
	 * Validates the two password entries and submits the new password.
	 */
	private void openAddMenu()
	{
		// actionType is reset to 0 on every attempt; only connection failures set it to 1.
		actionType = 0;
		
		// remove space and line break from the string.
		password = inputField.getText().toString().trim();
		confirmPassword = confirmInputField.getText().toString().trim();

		boolean validInput = false;
		
		// The checks run in this order: empty, then shorter than 3 characters, then mismatch. For
		// example, "ab" fails the length check and clears both fields, while "abc" against "abd"
		// keeps both texts and shows error_match_password.
		if (password == null || password.length() == 0)
		{
			inputField.setText(null);
			confirmInputField.setText(null);
			
			errorMsgId = R.string.error_no_password;
			showInfoDialog(null, errorMsgId);
		}
		else if (password.length() < 3)
		{
			inputField.setText(null);
			confirmInputField.setText(null);
			
			errorMsgId = R.string.error_short_password;
			showInfoDialog(null, errorMsgId);
		}
		else if (confirmPassword == null || !confirmPassword.equals(password))
		{
			inputField.setText(password);
			
			// After trim() confirmPassword is non-null, so on a mismatch this branch runs and both
			// fields are switched to plain text input with suggestions turned off.
			if (confirmPassword != null)
			{
				confirmInputField.setText(confirmPassword);
				
				// disable the autocorrect feature
				inputField.setInputType(android.text.InputType.TYPE_CLASS_TEXT 
						| android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				confirmInputField.setInputType(android.text.InputType.TYPE_CLASS_TEXT 
						| android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			else
				confirmInputField.setText(null);
			
			errorMsgId = R.string.error_match_password;
			showInfoDialog(null, errorMsgId);
		}
		else
		{
			// The trimmed values are written back so the fields show exactly what is being
			// submitted.
			inputField.setText(password);
			confirmInputField.setText(confirmPassword);
			validInput = true;
		}
		
		// upload the change once both entries match
		if (validInput)
		{
			submitAccountUpdate(password);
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
		// The base class gets the first chance. Only when it returns false is seq shown as the
		// message; a null seq falls back to error_connect_server with actionType 1. In both cases
		// the fields are re-enabled for another try.
		boolean ret = super.handleRequestError(seq, errCode, errId);

		if (ret == false)
		{
			errorMessage = seq;

			// -1 tells showInfoDialog to use errorMessage; it is replaced by a resource id only
			// when there is no message.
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
		// "msg", or success_update when it is absent, is shown through the application with
		// duration 3, and the screen closes with RESULT_OK.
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
		// onKeyDown sends back here, so back means a cancel that only takes effect when no request
		// is pending.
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
		// The floating flag is read before super.finish(); overridePendingTransition has to follow
		// finish() to replace the exit animation, zoom for the floating layout and slide
		// otherwise.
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

		// A switch with only a default case, so every configuration change re-applies the portrait
		// lock when landscape is not allowed.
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
		
		setContentView(R.layout.activity_edit_password);
		// setup background
		rootId = R.id.detail_background;
		
		Intent intent = getIntent();
		// getExtras() is used without a null check, so the launching intent must carry extras; a
		// missing key only yields a null string.
		title = intent.getExtras().getString("title");

		label1 = intent.getExtras().getString("label1");
		hint1 = intent.getExtras().getString("hint1");
		label2 = intent.getExtras().getString("label2");
		hint2 = intent.getExtras().getString("hint2");
		
		rootContainer = (ViewGroup) findViewById(R.id.detail_root);
		
		// In floating mode the root is resized to the popup dimensions and centred in its parent
		// instead of keeping its layout size.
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

		// The menu is inflated first, then the icon is set, and only then is the base class
		// called; the method always returns true so the menu is shown.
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
		confirmInputField = null;
		labelAgainView = null;
		// Listeners are detached before the references are dropped. This relies on clearSelection
		// having run, because clearButton is only assigned there.
		clearButton.setOnClickListener(null);
		clearAgainButton.setOnClickListener(null);
		clearButton = null;
		clearAgainButton = null;
		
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
		// Menu is swallowed, and back is routed to refreshMenuHelper and reported as handled, so
		// the default back handling is not reached through this method.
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
		
		// A long press on back is consumed and does nothing; other keys go unhandled.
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
		
		// Saved values override those read from the intent in onCreate, and clearSelection then
		// pushes them into the freshly found views.
		if (savedInstanceState != null)
		{
			title = savedInstanceState.getString("title");
			password = savedInstanceState.getString("value1");
			confirmPassword = savedInstanceState.getString("value2");
			label1 = savedInstanceState.getString("label1");
			label2 = savedInstanceState.getString("label2");
			hint1 = savedInstanceState.getString("hint1");
			hint2 = savedInstanceState.getString("hint2");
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

		// This runs before onPostCreate, when the view fields of a recreated instance are still
		// null. The null checks then skip the view updates, and clearSelection applies the
		// restored strings afterwards.
		if (savedInstanceState != null)
		{
			title = savedInstanceState.getString("title");
			hint1 = savedInstanceState.getString("hint1");
			hint2 = savedInstanceState.getString("hint2");
			password = savedInstanceState.getString("value1");
			
			if (inputField != null)
			{
				inputField.setText(password);
				inputField.setHint(hint1);
			}
			
			confirmPassword = savedInstanceState.getString("value2");
			
			if (confirmInputField != null)
			{
				confirmInputField.setText(confirmPassword);
				confirmInputField.setHint(hint2);
			}
			
			label1 = savedInstanceState.getString("label1");
			label2 = savedInstanceState.getString("label2");
			
			if (labelView != null)
				labelView.setText(label1);
			
			if (labelAgainView != null)
				labelAgainView.setText(label2);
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
			// The raw, untrimmed text is saved under "value1" and "value2", the same keys that
			// onPostCreate and onRestoreInstanceState read back.
			password = inputField.getText().toString();
			outState.putString("value1", password);
		}
		
		if (confirmInputField != null)
		{
			confirmPassword = confirmInputField.getText().toString();
			outState.putString("value2", confirmPassword);
		}
		
		outState.putString("label1", label1);
		outState.putString("label2", label2);
		outState.putString("hint1", hint1);
		outState.putString("hint2", hint2);
		
		outState.putString("title", title);
	}
}
