/*
 * Runs a sign-in screen in which the done menu item validates the username and password, hides the
 * keyboard and sends them with a fresh random code through CalendarModel.requestWithTriple. While
 * a request is pending, the inputs are locked and a progress dialog is shown. handleServerResponse
 * treats request code 1 as the login result and 7 as the account lookup. handleRequestError
 * handles failures for both codes. The second request is sent by openMap when the base class's
 * onPermissionDismissed returns false. Back and cancel go through refreshMenuHelper and
 * onTouchReleased, which closes the screen only when no request is pending.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.brilaro.PhotoMemes.util.ThemeResources;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	
	EditText usernameInput = null;
	EditText passwordInput2 = null;
	View forgotView = null;
	private String username = null;
	private String password = null;
	private String tmpPassword2 = null;
	
	View usernameContainer = null;
	View passwordContainer = null;
	
	private ViewGroup usernameGroup = null;
	private ViewGroup passwordGroup = null;
	private ViewGroup forgotGroup = null;
	
	/**
	 * Counts failures reported for request code 1; handleRequestError reads it to decide whether
	 * to clear the password field.
	 */
	private int failedAttempts = 0;
	
	private InputMethodManager inputMethodManager = null;
	
	/**
	 * One listener instance serves the forgot, username and password containers; onDestroy
	 * detaches it from all three and drops it.
	 */
	private View.OnClickListener clickListener = new LoginClickListener(this); 

			
	/**
	 * Called from onCreateOptionsMenu after inflation; the null checks let it run on a menu
	 * without the done item, and the home button icon is set either way.
	 */
	private void initMenu(final Menu menu) {
		if(menu != null) {
			final MenuItem doneItem = menu.findItem(R.id.menu_layout_done);
			if(doneItem != null) {
				doneItem.setIcon( ThemeResources.getThemeDrawableId(null, "check"));			
			}
		}
		
		getMenuHelper().setHomeButtonIcon(R.drawable.x);
	}		
	
	/**
	 * Success path for request code 1: sync, clear the app's login-visible flag, play the sound,
	 * then hand has_share back to the caller as RESULT_OK before finishing.
	 */
	private void setSelectionMode(final boolean hasShare) {
		CalendarModel.getInstance().syncCalendar(1);
		((PhotoCalendarApplication)getApplication()).setLoginVisible(false);
		SoundPlayer.getInstance().playSound(9);
		Intent intent = new Intent();
		intent.putExtra("has_share", hasShare);
		setResult(RESULT_OK, intent);
		finish();		
	}

	
	/**
	 * Locks or unlocks both fields and the forgot row together, so nothing can be edited or
	 * re-sent while a request is in flight.
	 */
	private void setInputsEnabled(final boolean enabled) {
		usernameInput.setEnabled(enabled);
		passwordInput2.setEnabled(enabled);
		forgotView.setClickable(enabled);
	}
	
	
	/**
	 * The login-visible flag is cleared first; the screen then closes with RESULT_CANCELED only
	 * when pendingRequests is empty, so a back press during a request leaves it open.
	 */
	private void onTouchReleased() {
		
		((PhotoCalendarApplication)getApplication()).setLoginVisible(false);
		
		if(pendingRequests.size() == 0) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}

	}
	

	/**
	 * Runs from onPostCreate after any saved state is read, so restored username and password
	 * values are written into the newly bound fields here.
	 */
	private void onDataReady() {
		
		getMenuHelper().setTitle((CharSequence)getString(R.string.title_login));
		
		clearSelection();
		
		usernameInput = (EditText)findViewById(R.id.username_value);
		passwordInput2 = (EditText)findViewById(R.id.password_value);
		usernameInput.setText(username);
		passwordInput2.setText(password);
		
		forgotView = findViewById(R.id.forgot_container);
		forgotView.setOnClickListener(clickListener);
		
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		this.passwordContainer = this.findViewById(R.id.password_container);
		this.passwordContainer.setOnClickListener(this.clickListener);
		
		this.usernameContainer = this.findViewById(R.id.username_container);
		this.usernameContainer.setOnClickListener(this.clickListener);
		
		usernameContainer.setClickable(true);
		passwordContainer.setClickable(true);
		forgotView.setClickable(true);
		
		usernameInput.requestFocus();
		
		// The same ids as the containers are looked up again as ViewGroups so themed top, bottom
		// and single row backgrounds can be applied and later released in onDestroy.
		usernameGroup = (ViewGroup)findViewById(R.id.username_container);
		passwordGroup = (ViewGroup)findViewById(R.id.password_container);
		forgotGroup = (ViewGroup)findViewById(R.id.forgot_container);
		ThemeResources.applyBackground(usernameGroup, R.drawable.top, false);
		ThemeResources.applyBackground(passwordGroup, R.drawable.bottom, false);
		ThemeResources.applyBackground(forgotGroup, R.drawable.single, false);
		
		passwordInput2.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	/**
	 * Picks the top bar background from the default theme, using the "top_small" variant when
	 * allow_landscape is nonzero and "top" otherwise.
	 */
	private void clearSelection() {
		
		int backgroundId;
		
		if(getResources().getInteger(R.integer.allow_landscape) != 0) {
			backgroundId = ThemeResources.getThemeDrawableId("default", "top_small");
		}
		else {
			backgroundId = ThemeResources.getThemeDrawableId("default", "top");
		}

		
		getMenuHelper().setTopBackground(backgroundId);
	}

	/**
	 * Triggered by the done menu item; validation stops at the first empty field with an error
	 * dialog and sends nothing.
	 */
	private void refreshCalendar() {
		actionType = 0;
		
        username = usernameInput.getText().toString().trim();
        password = passwordInput2.getText().toString().trim();

		if(username == null || username.length() == 0) {
			errorMsgId = R.string.error_no_username;
			showErrorDialog((String)null, errorMsgId);
			return;
		}
		
		if(password == null || password.length() == 0) {
			errorMsgId = R.string.error_no_password;
			
			showErrorDialog((String)null, errorMsgId);
			return;
		}
		
		// Any view in this window gives the token, so the keyboard hides even with no focused view.
		inputMethodManager.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
		
		
        // Each attempt gets its own random code, which is passed along with the credentials and
        // kept for saved state.
        tmpPassword2 = MemeUtils.randomCode();
        
		// Writes the trimmed values back so the fields show exactly what was sent.
		usernameInput.setText(username);
		passwordInput2.setText(password);

		
		String request = CalendarModel.getInstance().requestWithTriple(handler, username, password, tmpPassword2);
		// A null request id means the request could not be started, so the connect-server error is
		// shown and the inputs stay enabled; actionType switches to 1 only on this path.
		if(request == null) {
			actionType = 1;
			
			errorMsgId = R.string.error_connect_server;
			showErrorDialog((String)null, errorMsgId);
		}
		else {
			addPendingRequest(request);
			setInputsEnabled(false);
		
			dialogTitle = getString(R.string.title_progress_dialog);
			dialogMessage = getString(R.string.progress_login);
			showProgressDialog(0, dialogMessage, -1, dialogTitle);
		}	
		

	}
	
	/**
	 * Only the username is required here; an empty one gets a warning rather than an error,
	 * otherwise a confirm dialog with the reset guide is shown.
	 */
	final void openAddMenu() {

		actionType = 0;
		
        username = usernameInput.getText().toString().trim();
        password = passwordInput2.getText().toString().trim();

		if(username == null || username.length() == 0) {
			errorMsgId = R.string.error_no_username;
			showWarningDialog((String)null, errorMsgId);
			return;
		}
		
		showConfirmDialog(actionType, null, R.string.reset_password_guide);
	}
	
	
	/**
	 * Sends the second request with only the username and a new random code; the password field is
	 * emptied first and, apart from the progress message, the same pending and lock flow as login
	 * is used.
	 */
	private void openMap() {
		actionType = 0;
		
        username = usernameInput.getText().toString().trim();
        password = passwordInput2.getText().toString().trim();
		password = null;
		usernameInput.setText(username);
		passwordInput2.setText(password);
		
        tmpPassword2 = MemeUtils.randomCode();
		
		String request = CalendarModel.getInstance().requestWithParams(handler, username, tmpPassword2, -1, false);
		if(request == null) {
			actionType = 1;
			
			errorMsgId = R.string.error_connect_server;
			showErrorDialog((String)null, errorMsgId);
		}
		else {
			addPendingRequest(request);
			setInputsEnabled(false);
		
			dialogTitle = getString(R.string.title_progress_dialog);
			dialogMessage = getString(R.string.progress_password);
			showProgressDialog(0, dialogMessage, -1, dialogTitle);
		}	
		
	}
	
	
	/**
	 * The base class gets first chance; this handles only codes 1 and 7. The raw error text is
	 * replaced by MemeUtils' HTTP message when one exists, and the connect-server string is the
	 * fallback when both are null.
	 */
	@Override
	protected boolean handleRequestError(final String error, final int requestCode, final int errorCode) {
		
		if(super.handleRequestError(error, requestCode, errorCode)) {
			return true;
		}

		boolean handled = false;
		
		if(requestCode == 1 || 
				requestCode == 7) {
			handled = true;
			errorMessage = error;
			
			errorMsgId = -1;

			String msg = MemeUtils.getHttpErrorMessage(this, errorCode);
			if(msg != null) {
				errorMessage = msg;
			}
			
			if(errorMessage == null) {
				actionType = 1;
				errorMsgId = R.string.error_connect_server;
			}
			
			// Worked count: the first login failure makes failedAttempts 1 and clears the field;
			// the second makes it 2, and from then on the input type switches to plain text with
			// no suggestions.
			if(requestCode == 1) {
				++failedAttempts;
				
				// After repeated failures the entered password is kept instead of cleared.
				if(failedAttempts >= 2) {
					passwordInput2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
				}
				else {
					passwordInput2.setText(null);
				}
			}
			else {
				passwordInput2.setText(null);
			}
			
			showErrorDialog(errorMessage, errorMsgId);
			setInputsEnabled(true);
		}
		
		return handled;
	}
	

	/**
	 * The base class gets first chance; code 1 finishes the screen through setSelectionMode, and
	 * code 7 reports the lookup result and resets the form.
	 */
	@Override
	protected boolean handleServerResponse(final JSONObject obj, final int requestCode) {
		
		
		if(super.handleServerResponse(obj, requestCode)) {
			return true;
		}
		
		
		final PhotoCalendarApplication app = (PhotoCalendarApplication)getApplication();
		boolean handled = false;
		
		if(requestCode == 1) {	
			handled = true;

			// A missing key counts as false.
			final boolean hasShare = obj.optBoolean("has_share", false);

			app.onLoginSucceeded();
			setSelectionMode(hasShare);
		}
		
		

		else if(requestCode == 7) {	
			handled = true;
			
			final boolean found = obj.optBoolean("found", false);
			final boolean sent = obj.optBoolean("sent", false);
			String email = MemeUtils.optStringOrNull(obj, "email");
			String msg = MemeUtils.optStringOrNull(obj, "msg");
			String user = MemeUtils.optStringOrNull(obj, "user");
						
			// Found and sent shows a warning built from the returned email and may replace the
			// username with the server's value; found but not sent shows the server msg; not found
			// falls back to the connect error when msg is absent.
			if(found) {
				if(sent) {
					if(user != null) {
						username = user;
						usernameInput.setText(username);
					}
					
					errorMessage = getString(R.string.password_msg, email);
					
					showWarningDialog(errorMessage, (int)-1);
				}
				else {
					errorMessage = msg;
					showErrorDialog(errorMessage, (int)-1);
				}				
			}
			else {			
				errorMessage = msg;
				
				if(errorMessage == null) {
					actionType = 1;
					errorMsgId = R.string.error_connect_server;
				}	
				
				showErrorDialog(errorMessage, errorMsgId);
			}
			

			
			// Whatever the code-7 outcome, the password and its random code are dropped and the
			// inputs unlocked for another try.
			passwordInput2.setText(null);
			password = null;
			tmpPassword2 = null;
			setInputsEnabled(true);
		}

		
		return handled;
	}
	
	
	@Override
	public void refreshMenuHelper() {
		// Reached from the back key as well, so every cancel path honours the pending-request
		// check in onTouchReleased.
		onTouchReleased();
	}
	
	@Override
	protected void onSelectionChanged(int selection) {
	}
	
	
	/**
	 * When the base class does not handle the dismissal, it is taken to mean the password request
	 * should go out, and it is reported as handled.
	 */
	@Override
	protected boolean onPermissionDismissed() {
		boolean handled = super.onPermissionDismissed();
		
		if(!handled) {
			openMap();
			return true;
		}

		return handled;
	}	
	
	/**
	 * The resource is read before super.finish(); the exit animation is chosen afterwards: a zoom
	 * for the floating layout, a slide to the right otherwise.
	 */
	@Override
	public void finish() {
		
		final int floating = getResources().getInteger(R.integer.setting_is_floating);
		
		super.finish();
		
		if(floating > 0) {
			overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
		}
		else {
			overridePendingTransition(R.anim.hold, R.anim.slide_right_out);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every orientation falls into default, so the portrait lock is re-applied on any change
        // when landscape is disallowed.
        switch (newConfig.orientation) {
         case Configuration.ORIENTATION_PORTRAIT:
         default:
             
             if(getResources().getInteger(R.integer.allow_landscape) == 0) {
            	 setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
             }
             break;
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The orientation is locked before the layout is set.
		if(getResources().getInteger(R.integer.allow_landscape) == 0) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
		
		setContentView(R.layout.activity_login);
		
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		
		rootId = R.id.detail_background;
		rootContainer = (ViewGroup)this.findViewById(R.id.login_root);
		
		final int floating = getResources().getInteger(R.integer.setting_is_floating);
		// In the floating layout the root gets a fixed popup size centred in its parent instead of
		// filling the window.
		if(floating > 0) {
			
			final int width = getResources().getDimensionPixelSize(R.dimen.popup_activity_width);
			final int height = getResources().getDimensionPixelSize(R.dimen.popup_activity_height);
						
		      android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(width, height);
		      params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		      
		      rootContainer.setLayoutParams(params);
		}
		
		
		// RGB_565 stores the background at 16 bits per pixel, half the memory of ARGB_8888, with
		// no alpha.
		ThemeResources.applyBackgroundWithConfig(rootContainer, 
				R.drawable.setting_background, true, Bitmap.Config.RGB_565);
		
		getIntent();
		
		getMenuHelper().setTitle(getString(R.string.title_login), 0, -1);
	}
	
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		// Inflated before initMenu so the done item exists when its icon is themed; returning true
		// shows the menu.
		inflater.inflate(R.menu.note_layout, menu);	
		
		initMenu(menu);
		
		super.onCreateOptionsMenu(menu);
		
		return true;
	}	

	@Override
	public void onDestroy() {			

		// References are dropped before super.onDestroy(); the group backgrounds are reset to 0
		// before the groups are nulled so their drawables are released.
		handler = null;	
		
		forgotView.setOnClickListener(null);
		usernameContainer.setOnClickListener(null);
		passwordContainer.setOnClickListener(null);
		clickListener = null;
		
		usernameInput = null;
		passwordInput2 = null;
		forgotView = null;
		usernameContainer = null;
		passwordContainer = null;
		inputMethodManager = null;
		
        usernameGroup.setBackgroundResource(0);
        passwordGroup.setBackgroundResource(0);
        forgotGroup.setBackgroundResource(0);
		
		usernameGroup = null;
		passwordGroup = null;
		forgotGroup = null;
		
		super.onDestroy();
	}

	
    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	// The hardware menu key is swallowed, back goes through the pending-request check, and
    	// other keys return false without reaching super.
    	switch(keyCode) {
    	
    	case KeyEvent.KEYCODE_MENU:
    		return true;
    		
    	case KeyEvent.KEYCODE_BACK:			
    		refreshMenuHelper();
    		return true;
    	default:
    		return false;
    	}    	
    }
    
    
    @Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    	switch (keyCode) {
        // A long press of back is consumed so it cannot bypass the onKeyDown handling.
        case KeyEvent.KEYCODE_BACK: {
            return true;
        }
    	}
    	return false;
    }

	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the done item submits the login; the home button and others go to the base class.
    	if (item.getItemId() == R.id.menu_layout_done) {
    		refreshCalendar();
			return true;
        } 
    	

    	return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onPause() {		
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		
		super.onPostCreate(savedInstanceState);
		
		// The menu helper is initialized before onDataReady sets the title and top background
		// through it.
		getMenuHelper().initialize();
		
		if(savedInstanceState != null) {
			username = savedInstanceState.getString("username");	
			password = savedInstanceState.getString("password");
			tmpPassword2 = savedInstanceState.getString("tmp_password");
		}

		this.onDataReady();
	}

	
	
	@Override
	public void onPostResume() {
		super.onPostResume();
	}
	
	/**
	 * The framework calls this before onPostCreate, so the fields are usually still unbound and
	 * the null checks skip writing them; onDataReady fills them afterwards.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        if(outState != null) {    		        
    		username = outState.getString("username");
    		password = outState.getString("password");
    		if(usernameInput != null) {
    			usernameInput.setText(username);
    		}
    		  if(passwordInput2 != null) {
    			passwordInput2.setText(password);
              }
    		tmpPassword2 = outState.getString("tmp_password");
        }
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Saves the current untrimmed field text; the random code is stored only when one exists.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(usernameInput != null) {
			username = usernameInput.getText().toString();
			outState.putString("username", username);
		}
		
		if(passwordInput2 != null) {
			password = passwordInput2.getText().toString();
			outState.putString("password", password);
		}
		
		if(tmpPassword2 != null) {
			outState.putString("tmp_password", tmpPassword2);
		}
	}

}
