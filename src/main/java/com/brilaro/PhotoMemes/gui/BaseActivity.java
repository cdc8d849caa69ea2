/*
 * Base class for the app's screens. onCreate registers the screen with the application and builds
 * a CalendarPhotoController that saves and restores state and gets first claim on results and
 * messages. handleMessage then unwraps server replies whose ids are in pendingRequests and sends
 * them to handleServerResponse or handleRequestError. Requests are tracked by id:
 * setCurrentRequest and setPendingRequest add ids, a matching reply consumes its id, and
 * clearPendingState closes the progress dialog. Every onResume checks the application lock and
 * lays a PasswordScreen over the content until checkPassword succeeds.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.ViewGroup;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.util.ActionBarCompat;
import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * What every screen inherits: the reply handler registered with the application, the pending
 * request state, the dialogs, permission requests, the action bar built in actionbar_compat and
 * the password lock. Dialog answers and popup results come back through the hooks that
 * subclasses override.
 */
public class BaseActivity extends FragmentActivity implements CalendarPhotoController.ActionCallback {

    /** Single-choice dialog made by onCreateDialog; the Dialog*Listener files answer it. */
    static final int DIALOG_SINGLE_CHOICE = 9;
    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    private static final int PERMISSION_REQUEST = 1;
    /** Request type of the weather reply (ServerApi state 5). */
    private static final int WEATHER_REQUEST = 5;
    /** Request type of the password reset reply, as on the login screen. */
    private static final int RESET_REQUEST = 7;

    /**
     * Set by the field initializer, so it exists before onCreate runs. getHandler and
     * getRequestListener both return it, and onDestroy empties its queue.
     */
    protected Handler handler = new ActivityMessageHandler(this);
    /**
     * Stays null until onCreate. handleMessage checks for null, but onSaveInstanceState,
     * onActivityResult and onDestroy assume onCreate has run.
     */
    protected CalendarPhotoController activityHelper = null;
    private ActionBarCompat menuHelper = null;

    /**
     * -1 means no root is set; setRootId with -1 also calls onRootReady.
     */
    protected int rootId = -1;
    protected int rootViewId = -1;
    protected ViewGroup rootContainer = null;

    /**
     * Ids of requests whose replies this screen accepts. A matched reply removes its id, so each
     * id is consumed once, and adding an id twice has no effect.
     */
    protected final HashSet<String> pendingRequests = new HashSet<String>();
    /**
     * The request whose reply closes the progress dialog. While it is outstanding, the same id is
     * also in pendingRequests.
     */
    protected String currentRequest = null;
    /**
     * Action code of the last question dialog. The info, warning and error dialogs pass it on, and
     * onDialogResult overwrites it with the action that was answered.
     */
    protected int actionType = -1;
    protected int errorMsgId = -1;
    protected String errorMessage = null;
    protected String dialogTitle = null;
    protected String dialogMessage = null;
    /**
     * At most one progress dialog exists at a time. clearPendingState and onPopupClosed(-1) drop
     * the reference so the next showProgressDialog builds a new one.
     */
    private ProgressDialogFragment progressDialog = null;

    PopupMenu actionMode = null;
    protected PopupMenuWindow overlay = null;
    protected PopupMenuWindow.MenuItemSelectListener overlayListener = null;

    /**
     * Set true when onCreateDialog builds the single-choice dialog. While it is true,
     * showCalendarChoice shows nothing.
     */
    boolean calendarDialogShowing = false;
    protected boolean dialogShown = false;
    /**
     * Item checked when the single-choice dialog is built; showCalendarChoice resets it to 0.
     */
    protected int singleChoiceIndex = 0;
    protected String[] singleChoiceValues = null;
    protected Bundle inputInfo = null;

    /**
     * Held only between requestPermissions and its result. It is shown if any permission was
     * refused and cleared afterwards either way.
     */
    private String permissionRationale = null;
    private PasswordScreen passwordScreen = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replies to this screen's requests are routed by this name.
        getApp().registerContext(getClass().getCanonicalName(), this);
        // The controller must exist before restoreState below, and before any message reaches
        // handleMessage.
        activityHelper = new CalendarPhotoController(this);
        activityHelper.setCallback(this);
        // Only a recreated screen has saved controller state to reapply.
        if (savedInstanceState != null) {
            activityHelper.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to a locked app covers the screen again.
        // showPasswordScreen ignores the call while a lock screen is already up.
        if (getApp().isLocked()) {
            showPasswordScreen();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved next to the framework state; onCreate reads it back through restoreState.
        activityHelper.saveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results the controller does not consume reach the framework's default handling.
        if (!activityHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // screens may have dropped their handler already
        if (handler != null) {
            // A null token removes every queued callback and message, so no late reply reaches a
            // destroyed screen.
            handler.removeCallbacksAndMessages(null);
        }
        if (passwordScreen != null) {
            passwordScreen.reset();
            passwordScreen = null;
        }
        // Called unconditionally, so this relies on onCreate having created the controller.
        activityHelper.release();
        if (menuHelper != null) {
            menuHelper.release();
        }
        super.onDestroy();
    }

    final PhotoCalendarApplication getApp() {
        // The cast assumes the application object is a PhotoCalendarApplication; any other class
        // would throw ClassCastException here.
        return (PhotoCalendarApplication) getApplication();
    }

    public Handler getHandler() {
        return handler;
    }

    /** Server requests made for this screen answer to its handler. */
    public Handler getRequestListener() {
        return handler;
    }

    public ActionBarCompat getMenuHelper() {
        // Built on first use and reused afterwards; onDestroy releases it only if it was ever
        // built.
        if (menuHelper == null) {
            menuHelper = ActionBarCompat.create(this);
        }
        return menuHelper;
    }

    /**
     * Replies from the application (3000xx codes) go to the activityHelper. A server reply is the
     * wrapper {data, requestId:{requestId, type}, ApusErrorKey}; it is taken when its request is
     * one this screen waits for.
     */
    protected boolean handleMessage(Message msg) {
        // Anything the controller consumes never reaches the request logic below.
        if (activityHelper != null && activityHelper.handleMessage(msg)) {
            return true;
        }
        // Non-JSON messages, and JSON without a "requestId" object, fall through to false so
        // subclasses can handle them.
        if (msg.obj instanceof JSONObject) {
            JSONObject reply = (JSONObject) msg.obj;
            JSONObject request = reply.optJSONObject("requestId");
            if (request != null) {
                String requestId = request.optString("requestId", null);
                int type = request.optInt("type", -1);
                // remove both tests and consumes the id. If a reply with id "r1" arrives twice,
                // the first is accepted and the second finds "r1" gone and is rejected, unless its
                // type is 5.
                boolean pending = requestId != null && pendingRequests.remove(requestId);
                // the password screen's weather is asked without a tracked request
                if (!pending && type != WEATHER_REQUEST) {
                    return false;
                }
                // the progress belongs to the current request, or to the last one waited for
                if (pending && (requestId.equals(currentRequest) || (currentRequest == null && pendingRequests.isEmpty()))) {
                    clearPendingState();
                }
                // An error object takes precedence over data. A reply without a "data" object is
                // passed on whole. The reply's type is what subclasses receive as requestId.
                JSONObject error = reply.optJSONObject("ApusErrorKey");
                if (error != null) {
                    handleRequestError(MemeUtils.optStringOrNull(error, "msg"), type, error.optInt("code", -1));
                } else {
                    JSONObject data = reply.optJSONObject("data");
                    handleServerResponse(data != null ? data : reply, type);
                }
                // Returns true even when the subclass hook reports it did not use the reply.
                return true;
            }
        }
        return false;
    }

    /** Returns true when the reply was used here; subclasses handle the others. */
    protected boolean handleServerResponse(JSONObject response, int requestId) {
        // Weather replies feed the lock screen through applyResponse, with no pending id required.
        if (requestId == WEATHER_REQUEST) {
            applyResponse(response);
            return true;
        }
        // Reset replies are used only while a lock screen is up. "sent" true shows password_msg
        // formatted with the email; otherwise the server's "msg" is shown, which may be null.
        if (requestId == RESET_REQUEST && passwordScreen != null) {
            String email = MemeUtils.optStringOrNull(response, "email");
            passwordScreen.setError(response.optBoolean("sent", false)
                    ? getString(R.string.password_msg, email) : MemeUtils.optStringOrNull(response, "msg"));
            return true;
        }
        return false;
    }

    protected boolean handleRequestError(String msg, int actionId, int responseCode) {
        // By default errors are not handled; subclasses override this.
        return false;
    }

    /** Weather for the password screen; the home screen shows it too. */
    protected void applyResponse(JSONObject result) {
        if (passwordScreen != null) {
            passwordScreen.showWeather(result);
        }
    }

    // ---- pending requests ----

    public void addPendingRequest(String requestId) {
        // A null id, as returned when a request could not be made, is never stored.
        if (requestId != null) {
            pendingRequests.add(requestId);
        }
    }

    public void setCurrentRequest(String request) {
        // The previous current request is not removed, so its reply is still accepted later.
        currentRequest = request;
        addPendingRequest(request);
    }

    /** A queued request with a progress dialog that stays until clearPendingState. */
    public void setPendingRequest(String request, String title, String message) {
        setCurrentRequest(request);
        dialogTitle = title;
        dialogMessage = message;
        showProgressDialog(0, message, -1, title);
    }

    public void clearPendingState() {
        // Only the current id is dropped; other pending ids stay accepted.
        if (currentRequest != null) {
            pendingRequests.remove(currentRequest);
            currentRequest = null;
        }
        if (progressDialog != null) {
            // a reply can come before the dialog's transaction has run
            if (progressDialog.getActivity() != null) {
                progressDialog.cancelProgress();
            } else {
                progressDialog.dismissAllowingStateLoss();
            }
            // Dropped in both branches, so the next showProgressDialog creates a fresh dialog.
            progressDialog = null;
        }
    }

    // ---- dialogs ----

    public void showFragment(DialogFragment fragment, String tag) {
        // Committing with state loss allowed lets a dialog appear even after onSaveInstanceState;
        // such a fragment can be lost if the screen is recreated.
        getSupportFragmentManager().beginTransaction().add(fragment, tag).commitAllowingStateLoss();
    }

    public void showProgressDialog(int style, String message, int msgId, String title) {
        // With a dialog already up, only the message changes; the title, style and msgId of the
        // new call are ignored.
        if (progressDialog != null) {
            progressDialog.setMessage(message);
            return;
        }
        progressDialog = ProgressDialogFragment.newInstance(message, msgId, style, title);
        showFragment(progressDialog, "progress");
    }

    public void showInfoDialog(String text, int msgId) {
        // Info passes 2 as the last argument, warning and error pass 1, and the question dialogs
        // pass 0. Info, warning and error carry the current actionType.
        showFragment(ConfirmDialogFragment.newInstance(text, msgId, actionType, 2), "info");
    }

    public void showWarningDialog(String text, int msgId) {
        showFragment(ConfirmDialogFragment.newInstance(text, msgId, actionType, 1), "warning");
    }

    public void showErrorDialog(String text, int msgId) {
        showFragment(ConfirmDialogFragment.newInstance(text, msgId, actionType, 1), "error");
    }

    /** Yes/no question; the answer comes back through onDialogResult(boolean, action). */
    public void showConfirmDialog(int action, String text, int msgId) {
        // Stored before showing, so dialogs shown later and the eventual answer see this action.
        actionType = action;
        showFragment(ConfirmDialogFragment.newInstance(text, msgId, action, 0), "confirm");
    }

    public void showMessageDialog(int action, String text, int msgId) {
        showConfirmDialog(action, text, msgId);
    }

    public void showConfirmDialogWithCodes(int action, String text, int msgId, int yesId, int noId) {
        actionType = action;
        showFragment(ConfirmDialogFragment.newInstance(text, msgId, action, 0, yesId, noId), "confirm");
    }

    /** Keeps the failure and shows it. */
    public void setErrorMessage(String text, int msgId) {
        // Kept so the failure can still be read after the dialog closes.
        errorMessage = text;
        errorMsgId = msgId;
        showErrorDialog(text, msgId);
    }

    public void showErrorMessage(String text, int msgId) {
        showErrorDialog(text, msgId);
    }

    /**
     * The confirm dialog's first button reports false and its second true: false goes to
     * onPermissionDismissed, true to retryPermissions.
     */
    public void onDialogResult(boolean result, int action) {
        // The answered action replaces actionType before the hooks run.
        actionType = action;
        if (result) {
            retryPermissions();
        } else {
            onPermissionDismissed();
        }
    }

    /** Results of the audio dialog (7) and other content dialogs. */
    public void handleDialogResult(Bundle result, int code) {
        // Only code 7 with a bundle adds an audio entry. A missing "day" or "time" becomes -1, and
        // a missing "calendar" becomes 0, per Bundle.getLong. Every code then continues to
        // onDialogResult.
        if (code == 7 && result != null) {
            activityHelper.addAudioEntry(result.getString("path"), result.getString("attr"),
                    result.getLong("calendar"), result.getInt("day", -1), result.getInt("time", -1),
                    result.getString("tags"), result);
        }
        onDialogResult(result, code);
    }

    public void onPopupResult(Bundle result, int panelId) {
        // The chain runs onPopupResult, then onExtraResult, then onDialogResult(Bundle, int);
        // subclasses may override at any step.
        onExtraResult(result, panelId);
    }

    protected void onExtraResult(Bundle extras, int requestCode) {
        onDialogResult(extras, requestCode);
    }

    protected void onDialogResult(Bundle extras, int resultCode) {
    }

    public void onFragmentDismissed(int id) {
    }

    public void onPopupClosed(int panelId) {
        // Panel id -1 drops the progress dialog reference, so the next showProgressDialog builds a
        // new dialog instead of updating a closed one.
        if (panelId == -1) {
            progressDialog = null;
        }
    }

    protected boolean retryPermissions() {
        return false;
    }

    protected boolean onPermissionDismissed() {
        // Unless overridden, a refusal falls back to handleConfirm, which returns false here.
        return handleConfirm();
    }

    protected boolean handleConfirm() {
        return false;
    }

    protected boolean handleDialogInput(String text, int which, int dialogId) {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the single-choice id is built here; every other id goes to the framework.
        if (id != DIALOG_SINGLE_CHOICE) {
            return super.onCreateDialog(id);
        }
        calendarDialogShowing = true;
        // setCancelable(false) keeps Back from closing the dialog, so only OK or Cancel ends it.
        return new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setSingleChoiceItems(singleChoiceValues, singleChoiceIndex, new DialogChoiceListener(this))
                .setPositiveButton(android.R.string.ok, new DialogConfirmListener(this))
                .setNegativeButton(android.R.string.cancel, new DialogCancelListener(this))
                .setCancelable(false)
                .create();
    }

    /** The single-choice dialog was confirmed; singleChoiceIndex holds the choice. */
    protected void onReady() {
        // The base screen does nothing more than forward to the onSingleChoiceSelected hook.
        onSingleChoiceSelected();
    }

    protected void onSingleChoiceSelected() {
    }

    public void showCopyTargets(long calendarId) {
        // Action 5 marks a copy and 6 a move; showCalendarChoice stores the action in actionType
        // for the choice handler.
        showCalendarChoice(calendarId, 5, R.string.copy_to);
    }

    public void showMoveTargets(long calendarId) {
        showCalendarChoice(calendarId, 6, R.string.move_to);
    }

    /** The other own calendars as a single choice; onReady reads inputInfo "calendars". */
    private void showCalendarChoice(long calendarId, int action, int titleId) {
        // Collects every own calendar except the source one.
        ArrayList<CalendarInfo> targets = new ArrayList<CalendarInfo>();
        for (CalendarInfo info : ModelRegistry.getInstance().getCalendarStore(null).getEntries()) {
            if (info.rowId != calendarId && getApp().isOwnCalendar(info.rowId)) {
                targets.add(info);
            }
        }
        // With no target, or while the dialog is up, nothing is shown and the choice state is left
        // untouched.
        if (targets.isEmpty() || calendarDialogShowing) {
            return;
        }
        // The arrays run in parallel. Example: source 3 and own calendars 3, 4 and 7 give titles
        // [t4, t7] and ids [4, 7], so choosing index 1 means calendar 7.
        singleChoiceValues = new String[targets.size()];
        long[] ids = new long[targets.size()];
        for (int i = 0; i < ids.length; i++) {
            singleChoiceValues[i] = targets.get(i).title;
            ids[i] = targets.get(i).rowId;
        }
        inputInfo = new Bundle();
        inputInfo.putLongArray("calendars", ids);
        singleChoiceIndex = 0;
        actionType = action;
        dialogTitle = getString(titleId);
        showDialog(DIALOG_SINGLE_CHOICE);
    }

    // ---- permissions ----

    /** Asks for the permissions not granted yet; with all granted it reports at once. */
    public void requestMissingPermissions(String[] permissions, String rationale) {
        // Only the permissions not yet granted are requested.
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When every permission is already granted, all of them are reported as granted at once,
        // without a system prompt and without keeping the rationale.
        if (missing.isEmpty()) {
            boolean[] granted = new boolean[permissions.length];
            Arrays.fill(granted, true);
            onPermissionsGranted(permissions, granted);
            return;
        }
        // Stored before the request so the result callback can show it.
        permissionRationale = rationale;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass call above.
        if (requestCode != PERMISSION_REQUEST) {
            return;
        }
        boolean[] granted = new boolean[permissions.length];
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            // A permission without a matching result entry counts as refused.
            granted[i] = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            allGranted &= granted[i];
        }
        onPermissionsGranted(permissions, granted);
        // The rationale is shown once if anything was refused, and it is cleared in every case.
        if (!allGranted && permissionRationale != null) {
            showInfoDialog(permissionRationale, -1);
        }
        permissionRationale = null;
    }

    protected void onPermissionsGranted(String[] permissions, boolean[] grantResults) {
    }

    // ---- action bar, popups and overlays ----

    /** The popup menu shown as the current action mode; dismissing it clears actionMode. */
    public void setActionMode(PopupMenu popupMenu) {
        actionMode = popupMenu;
        // The listener is attached before show so that any dismissal is caught.
        popupMenu.setOnDismissListener(new ActionModeDismissListener(this));
        popupMenu.show();
    }

    /** -1 gives the root back to the screen, which sets it again in onRootReady. */
    public void setRootId(int id) {
        rootId = id;
        // Only -1 calls the hook; any other id is just stored.
        if (id == -1) {
            onRootReady();
        }
    }

    protected void onRootReady() {
    }

    protected void clearOverlays(boolean portrait) {
        // The overlay is dismissed and forgotten. The action mode is only dismissed, and its
        // dismiss listener clears the reference.
        if (overlay != null) {
            overlay.dismiss();
            overlay = null;
        }
        if (actionMode != null) {
            actionMode.dismiss();
        }
    }

    /** The bar's home button; screens close themselves, the base goes home. */
    public void refreshMenuHelper() {
        getMenuHelper().goHome();
    }

    public void onSyncFinished() {
    }

    protected void onSelectionChanged(int index) {
    }

    protected void reloadData() {
        // Unless a subclass overrides it, a reload just fires onDataRefreshed.
        onDataRefreshed();
    }

    protected void onDataRefreshed() {
    }

    protected void refreshState() {
        getMenuHelper().refresh();
    }

    // ---- activityHelper callback ----

    @Override
    public CalendarInfo getCurrentCalendar() {
        // The base screen has no current calendar to offer.
        return null;
    }

    @Override
    public void onActionResult(int action, Object param) {
    }

    // ---- other screens ----

    public void showUserProfile(String accountId, String userId, String name, String avatarUrl, int mode) {
        // The profile screen receives the user as a bundle under "user". Its result comes back
        // with request code 29, passing through the controller first.
        Bundle user = new Bundle();
        user.putString("sid", userId);
        user.putString("nickname", name);
        user.putString("avatar", avatarUrl);
        Intent intent = new Intent("com.brilaro.PhotoMemes.action.SHOW_PROFILE");
        intent.putExtra("title", getString(R.string.profile));
        intent.putExtra("user", user);
        startActivityForResult(intent, 29);
    }

    public void showShareView(String accountId, String userId, String name, String avatarUrl, int type) {
        Intent intent = new Intent("com.brilaro.PhotoMemes.action.SHOW_SHARED_CALENDARS");
        intent.putExtra("title", name);
        intent.putExtra("type", type);
        intent.putExtra("user", userId);
        // Its result comes back with request code 31.
        startActivityForResult(intent, 31);
    }

    // ---- password lock ----

    private void showPasswordScreen() {
        // Only one lock screen exists at a time.
        if (passwordScreen != null) {
            return;
        }
        passwordScreen = new PasswordScreen(this);
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // The lock view is added over the activity content and fills it.
        content.addView(passwordScreen.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        passwordScreen.attachTo(content);
        passwordScreen.getEnterButton().setOnClickListener(new PrimaryActionClickListener(this));
        passwordScreen.getForgotButton().setOnClickListener(new SecondaryActionClickListener(this));
        // Weather requested here comes back as type 5, which handleMessage accepts without a
        // pending id.
        passwordScreen.updateForLocation(handler, getApp().getLastLocation());
    }

    /** The lock code is the account password, stored Base64-encoded. */
    void checkPassword() {
        // Surrounding spaces are trimmed before encoding, so " secret " is checked as "secret".
        String typed = passwordScreen.getPasswordField().getText().toString().trim();
        UserStore account = CalendarModel.getInstance().getAccountState();
        String stored = account != null ? account.getPwd() : null;
        // With no account or no stored password, every attempt is rejected.
        if (stored == null || !stored.equals(MemeUtils.encodeBase64String(typed))) {
            passwordScreen.onWrongPassword();
            return;
        }
        // The application lock is lifted before the screen is removed. Nulling passwordScreen lets
        // the next locked resume build a new one, and onPasswordUnlocked runs last.
        getApp().setLocked(false);
        passwordScreen.reset();
        passwordScreen = null;
        onPasswordUnlocked();
    }

    /** A forgotten code is reset the way the login screen does it: the server mails a new one. */
    void onForgotPassword() {
        CalendarModel model = CalendarModel.getInstance();
        UserStore account = model.getAccountState();
        // With no account no request is made; a null id from the model is also treated as a
        // failure to connect.
        String request = account != null
                ? model.requestWithParams(handler, account.getEmail(), MemeUtils.randomCode(), -1, false) : null;
        if (request == null) {
            passwordScreen.setError(getString(R.string.error_connect_server));
        } else {
            // Registered only as pending, not as current, so the reply is accepted but no progress
            // dialog is involved.
            addPendingRequest(request);
        }
    }

    protected void onPasswordUnlocked() {
    }
}
