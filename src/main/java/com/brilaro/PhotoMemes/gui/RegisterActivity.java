/*
 * Collects an email and password, checks them locally and sends a registration request through
 * CalendarModel. onPostCreate restores typed values and calls clearSelection, which finds the
 * fields, fills them and themes their containers, and the done item runs openAddMenu to validate
 * and send. A server reply reaches handleServerResponse, which syncs the calendar and finishes
 * with RESULT_OK, while handleRequestError shows an error and re-enables the inputs. Back finishes
 * with RESULT_CANCELED only while no request is pending.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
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

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    EditText usernameField = null;
    EditText passwordField = null;
    private String username = null;
    private String password = null;
    /**
     * Random code from MemeUtils.randomCode, sent as tmp_password and kept across state saves.
     */
    private String tmpPassword3 = null;
    private String confirmPassword = null;
    View usernameContainer = null, passwordContainer = null;

    private InputMethodManager inputMethodManager = null;

    private ViewGroup usernameBackground = null;
    private ViewGroup passwordBackground = null;
    /**
     * Attached to both field containers in clearSelection and detached in onDestroy.
     */
    private View.OnClickListener clickListener = new RegisterFocusListener(this);

    private void updateMenu(final Menu menu) {
        if (menu != null) {
            MenuItem addItem = menu.findItem(R.id.menu_layout_done);
            if (addItem != null) {
                // Always the default check icon; no skin is applied here.
                int resId = ThemeResources.getThemeDrawableId(null, "check");
                addItem.setIcon(resId);
            }
        }
        getMenuHelper().setHomeButtonIcon(R.drawable.x);
    }

    /**
     * Locked with false while a request is in flight and unlocked with true when the request
     * fails.
     */
    private void setSelectionMode(boolean inSelectionMode) { // T/F=inputs/progress
        usernameField.setEnabled(inSelectionMode);
        passwordField.setEnabled(inSelectionMode);
    }

    /**
     * Does nothing while any request is pending, so back cannot close the screen during a
     * registration.
     */
    private void onTouchReleased() {
        if (pendingRequests.size() == 0) {
            ((PhotoCalendarApplication) getApplication()).setActivityBusy(false);
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Runs after a successful reply: syncs the calendar with mode 1, clears the busy state, plays
     * sound 9 and finishes with RESULT_OK.
     */
    private void onDataReady() {
        CalendarModel.getInstance().syncCalendar(1);
        ((PhotoCalendarApplication) getApplication()).setActivityBusy(false);
        SoundPlayer.getInstance().playSound(9);

        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Builds the form. The fields show username and password, which are null on a fresh start and
     * the saved text after recreation. usernameBackground and passwordBackground look up the same
     * views as the containers and get the top and bottom drawables.
     */
    private void clearSelection() {
        getMenuHelper().setTitle(getString(R.string.title_register));
        refreshCalendar();

        usernameField = (EditText) findViewById(R.id.username_value);
        passwordField = (EditText) findViewById(R.id.password_value);
        usernameField.setText(username);
        passwordField.setText(password);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        passwordContainer = findViewById(R.id.password_container);
        passwordContainer.setOnClickListener(clickListener);
        usernameContainer = findViewById(R.id.username_container);
        usernameContainer.setOnClickListener(clickListener);

        usernameContainer.setClickable(true);
        passwordContainer.setClickable(true);

        usernameBackground = (ViewGroup) findViewById(R.id.username_container);
        passwordBackground = (ViewGroup) findViewById(R.id.password_container);
        ThemeResources.applyBackground(usernameBackground, R.drawable.top, false);
        ThemeResources.applyBackground(passwordBackground, R.drawable.bottom, false);
    }

    private void refreshCalendar() {
        // Allowing landscape selects the smaller top drawable.
        boolean landscape = getResources().getInteger(R.integer.allow_landscape) != 0;
        int topDrawable = landscape ? ThemeResources.getThemeDrawableId("default", "top_small") :
                ThemeResources.getThemeDrawableId("default", "top");
        getMenuHelper().setTopBackground(topDrawable);
    }

    /**
     * Checks run in order and the first failure focuses its field and shows its error: empty
     * username, username that is not a valid email, empty password, then a password shorter than 3
     * characters, so "ab" fails and "abc" passes. Both values are trimmed first, and password
     * errors also clear the password field.
     */
    private void openAddMenu() {
        actionType = 0;
        username = usernameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();

        if (username == null || username.length() == 0) {
            usernameField.requestFocus();
            errorMsgId = R.string.error_no_username;
            showInfoDialog(null, errorMsgId);
        }
        else if (!MemeUtils.isValidEmail(username)) {
            usernameField.requestFocus();
            errorMsgId = R.string.error_invalid_username;
            showInfoDialog(null, errorMsgId);
        }
        else if (password == null || password.length() == 0) {
            passwordField.setText(null);
            passwordField.requestFocus();
            errorMsgId = R.string.error_no_password;
            showInfoDialog(null, errorMsgId);
        }
        else if (password != null && password.length() < 3) {
            passwordField.setText(null);
            passwordField.requestFocus();
            errorMsgId = R.string.error_short_password;
            showInfoDialog(null, errorMsgId);
        }
        else {
            tmpPassword3 = MemeUtils.randomCode();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("username", username);
            // The username is sent as both username and email.
            params.put("email", username);
            params.put("password",  password);
            params.put("tmp_password", tmpPassword3);
            // The fields are rewritten with the trimmed values that are sent.
            usernameField.setText(username);
            passwordField.setText(password);
            // The keyboard is hidden only when some view holds focus.
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
            String reqId = CalendarModel.getInstance().requestCalendarFetch(handler, params);
            // A null request id shows the connect-server error with actionType 1 and leaves the
            // inputs enabled.
            if (reqId == null) {
                actionType = 1;
                errorMsgId = R.string.error_connect_server;
                showInfoDialog(null, errorMsgId);
            }
            else {
                // Tracking the id keeps onTouchReleased from closing the screen until the request
                // is done.
                addPendingRequest(reqId);
                setSelectionMode(false);
                dialogTitle = getString(R.string.title_progress_dialog);
                dialogMessage = getString(R.string.progress_register);
                showProgressDialog(0, dialogMessage, -1, dialogTitle);
            }
        }
    }

    /**
     * When the base class leaves the error unhandled, an HTTP message for responseCode replaces
     * msg; with neither, the connect-server string resource is shown with actionType 1. errorMsgId
     * is -1 whenever a text message is shown. The inputs are re-enabled, and the method always
     * returns true.
     */
    @Override
    protected boolean handleRequestError(String msg, int actionId, int responseCode) {
        boolean whyRerequest = super.handleRequestError(msg, actionId, responseCode);
        if (!whyRerequest) {
            errorMessage = msg;
            errorMsgId = -1;
            String httpMsg = MemeUtils.getHttpErrorMessage(RegisterActivity.this, responseCode);
            if (httpMsg != null) {
                errorMessage = httpMsg;
            }
            if (errorMessage == null) {
                actionType = 1;
                errorMsgId = R.string.error_connect_server;
            }
            showInfoDialog(errorMessage, errorMsgId);
            setSelectionMode(true);
        }
        return true;
    }

    @Override
    protected void onSelectionChanged(int index) {
        // nothing to do here
    }

    /**
     * When the base class does not handle the reply, the server's "msg" text, or the default
     * success string, is shown through the application. The user is then marked registered and the
     * screen finishes; the method always returns true.
     */
    @Override
    protected boolean handleServerResponse(JSONObject response, int requestId) {
        boolean whyRerequest = super.handleServerResponse(response, requestId);
        if (!whyRerequest) {
            String msg = MemeUtils.optStringOrNull(response, "msg");
            PhotoCalendarApplication app = (PhotoCalendarApplication) getApplication();
            app.showMessage((msg == null? getString(R.string.success_register) : msg), true,
                    3);
            app.onUserRegistered();
            onDataReady();
        }
        return true;
    }
    @Override
    public void refreshMenuHelper() {
        onTouchReleased();
    }

    @Override
    public void finish() {
        // The setting is read before super.finish, and picks a zoom exit for the floating popup
        // and a slide-out otherwise.
        int skinSetting = getResources().getInteger(R.integer.setting_is_floating);
        super.finish();
        if (skinSetting > 0) {
            overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
        }
        else {
            overridePendingTransition(R.anim.hold, R.anim.slide_left_out);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        switch (newConfig.orientation){
            default:
                if (getResources().getInteger(R.integer.allow_landscape) == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getInteger(R.integer.allow_landscape) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_register);
        rootId = R.id.detail_background;
        rootContainer = (ViewGroup) findViewById(R.id.register_root);
        int skinSetting = getResources().getInteger(R.integer.setting_is_floating);
        // Floating mode shrinks the root to the popup width and height and centres it in its
        // parent.
        if (skinSetting > 0) {
            int popupWidth = getResources().getDimensionPixelSize(R.dimen.popup_activity_width);
            int popupHeight = getResources().getDimensionPixelSize(R.dimen.popup_activity_height);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                    popupWidth, popupHeight);
            rlParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            rootContainer.setLayoutParams(rlParams);
        }
        ThemeResources.applyBackgroundWithConfig(rootContainer, R.drawable.setting_background, true,
                        Bitmap.Config.RGB_565);

        getIntent();
        getMenuHelper().setTitle(getString(R.string.title_register), 0, -1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.note_layout, menu);
        updateMenu(menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * usernameContainer, passwordContainer and both backgrounds are dereferenced directly, so
     * clearSelection must have run.
     */
    @Override
    public void onDestroy() {
        handler = null;
        usernameField = null;
        passwordField = null;
        usernameContainer.setOnClickListener(null);
        passwordContainer.setOnClickListener(null);
        clickListener = null;
        usernameContainer = null;
        passwordContainer = null;

        inputMethodManager = null;

        usernameBackground.setBackgroundResource(0);
        passwordBackground.setBackgroundResource(0);
        usernameBackground = null;
        passwordBackground = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back goes through refreshMenuHelper, so it closes only when no request is
                // pending.
                refreshMenuHelper();
                break;
            default:
                handled = false;
        }

        return handled;
    }
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()){
            case R.id.menu_layout_done:
                openAddMenu();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getMenuHelper().initialize();
        // A restore brings back the typed values before clearSelection writes them into the
        // fields.
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("username");
            password = savedInstanceState.getString("password");
            tmpPassword3 = savedInstanceState.getString("tmp_password");
            confirmPassword = savedInstanceState.getString("confirm_password");
        }

        // init ui
        clearSelection();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The fields are refilled only when they already exist; onPostCreate fills them through
        // clearSelection afterwards.
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("username");
            password = savedInstanceState.getString("password");
            if (usernameField != null) {
                usernameField.setText(username);
            }
            if (passwordField != null) {
                passwordField.setText(password);
            }
            tmpPassword3 = savedInstanceState.getString("tmp_password");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the field text as typed, without the trim openAddMenu applies, and refreshes the
        // cached values with it.
        if (usernameField != null) {
            username = usernameField.getText().toString();
            outState.putString("username", username);
        }
        if (passwordField != null) {
            password = passwordField.getText().toString();
            outState.putString("password", password);
        }

        if (tmpPassword3 != null) {
            outState.putString("tmp_password", tmpPassword3);
        }
    }

}
