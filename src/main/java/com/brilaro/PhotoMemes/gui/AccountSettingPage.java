/*
 * Builds and runs the account section of the settings screen. updateItems lays out nine fixed
 * rows, filled from the CalendarModel account state only when a session id exists. Row positions
 * are a shared contract: getViewType, onItemClick, onPause and refreshAvatarView all address rows
 * by index, so reordering rows in updateItems must be mirrored in each of them. Edits open other
 * activities whose results return through onActivityResult by request code. Avatar changes turn a
 * camera or gallery result into a file path for startAvatarUpload, and a reply to request 25
 * refreshes the avatar row. Without a session, getContentView returns a login/register view; once
 * signed in it returns null.
 */
package com.brilaro.PhotoMemes.gui;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.SettingItem;
import com.brilaro.PhotoMemes.engine.StorageManager;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AccountSettingPage extends BaseSettingsPanel {
	public AccountSettingPage(BaseActivity activity, PanelCallbacks callbacks) {
		super(activity, callbacks);
	}

	/**
	 * Maps the row positions built by updateItems to layout types. Positions 0 and 6 (section
	 * headers) get 3, position 3 (gender) gets 1, position 5 (the contact-email guide header) gets
	 * 4, position 8 (avatar) gets 11, and every other row falls back to 0.
	 */
	@Override
	public int getViewType(int presentedItemIndex) {
		int viewType = 0;
		if(presentedItemIndex == 0 || presentedItemIndex == 6) {
			viewType = 3;
		} else if(presentedItemIndex == 3) {
			viewType = 1;
		} else if(presentedItemIndex == 5) {
			viewType = 4;
		} else if(presentedItemIndex == 8) {
			viewType = 11;
		}
		return viewType;
	}

	/**
	 * Positions follow updateItems: 2 is password, 4 contact email, 7 nickname and 8 avatar. For
	 * the avatar, the row's live view is fetched so the popup menu can anchor to its image. Other
	 * positions, including the login-email row and the headers, do nothing here.
	 */
	@Override
	public void onItemClick(SettingItem item, int position) {
		if(position == 2) {
			editPassword();
		} else if(position == 4) {
			editEmail();
		} else if(position == 7) {
			editNickname();
		} else if(position == 8) {
			View itemVw = callbacks.getItemView(position);
			View imageVw = itemVw.findViewById(R.id.setting_item_value);
			showAvatarMenu((FAImageView) imageVw);
		}
	}

	/**
	 * Only request 25 is claimed, and it is reported with the avatar-upload error text; returning
	 * false means the error was not handled here.
	 */
	@Override
	public boolean handleRequestError(String msg, int request, int statusCode) {
		boolean handled = false;
		if(request == 25) {
			String httpMsg = MemeUtils.getHttpErrorMessage(activityRef.get(), statusCode);
			if (httpMsg != null) {
				msg = httpMsg;
			}
			// An HTTP-status message, when MemeUtils gives one, replaces the caller's text. A
			// non-null detail gets a leading newline so it sits on its own line in the formatted
			// string, e.g. "timeout" becomes "\ntimeout", while null becomes empty.
			if(msg == null) {
				msg = "";
			} else {
				msg = "\n" + msg;
			}
			Application application = activityRef.get().getApplication();
			PhotoCalendarApplication photoMeme = (PhotoCalendarApplication) application;
			photoMeme.showMessage(activityRef.get().getString(R.string.error_upload_avatar, msg), true, 1);
			handled = true;
		}
		return handled;
	}

	/**
	 * A successful reply to request 25 reloads the avatar row from the account state and removes
	 * the local avatar.jpg.
	 */
	@Override
	public boolean handleServerResponse(JSONObject jsonObj, int request) {
		boolean handled = false;
		if(request == 25) {
			refreshAvatarView();
			handled = true;
		}
		return handled;
	}

	/**
	 * Rewrites the existing rows from the account state before the forced sync, so the list shows
	 * values saved by the edit screens.
	 */
	public void onDataChanged(ArrayList<SettingItem> itemList, boolean fromServer) {
		applyUserValues(itemList);
		// Forces a new full sync, whatever sync is already running.
		ModelRegistry.getInstance().getSyncHandler().syncCalendars(true, true, null);
	}

	/**
	 * Inflates a signed-out layout with login and register buttons only when the session id is
	 * null or empty; its buttons lead to openLogin and openRegister.
	 */
	@Override
	public View getContentView() {
		UserStore user = CalendarModel.getInstance().getAccountState();
		String sid = user.getSid();
		View emptyView = null;
		if (sid == null || sid.length() == 0) {
			LayoutInflater inflater = LayoutInflater.from(appContext);
			emptyView = inflater.inflate(R.layout.setting_account_empty, null);

			Button loginBtn = (Button) emptyView.findViewById(R.id.login_btn);
			Button registerBtn = (Button) emptyView.findViewById(R.id.register_btn);
			loginBtn.setOnClickListener(new LoginClickListener2(this));
			registerBtn.setOnClickListener(new RegisterClickListener(this));

			// The page background is decoded as RGB_565, and the toolbar takes the default theme's
			// toolbar drawable.
			ThemeResources.applyBackgroundWithConfig(emptyView, R.drawable.setting_background, true, Bitmap.Config.RGB_565);
			View toolBar = emptyView.findViewById(R.id.empty_toolbar);
			ThemeResources.applyBackground(toolBar, ThemeResources.getThemeDrawableId("default", "toolbar"), true);
		}

		return emptyView;
	}

	/**
	 * Appends nine rows in fixed order: 0 private header, 1 login email, 2 password, 3 gender, 4
	 * contact email, 5 guide header, 6 public header, 7 nickname, 8 avatar. Values are filled only
	 * for a signed-in user; otherwise they stay unset, and gender stays at index 0.
	 */
	@Override
	public void updateItems(ArrayList<SettingItem> itemList) {
		UserStore user = CalendarModel.getInstance().getAccountState();
		String sid = user.getSid();
		SettingItem setItem = new SettingItem();
		setItem.isHeader = true;
		setItem.value = appContext.getString(R.string.setting_account_private_section);
		itemList.add(setItem);

		setItem = new SettingItem();
		setItem.showArrow = false;
		setItem.editable = true;
		setItem.key = "username";
		setItem.label = appContext.getString(R.string.setting_item_account_email);
		setItem.clickable = false;
		if (sid != null && sid.length() > 0) {
			setItem.value = user.getEmail();
		}
		itemList.add(setItem);

		setItem = new SettingItem();
		setItem.key = "pwd";
		setItem.showArrow = false;
		setItem.editable = false;
		setItem.label = appContext.getString(R.string.setting_item_account_password);
		setItem.clickable = true;
		// The real password is never shown; the row always displays a fixed mask and only opens
		// the password editor.
		setItem.value = "********";
		itemList.add(setItem);

		setItem = new SettingItem();
		setItem.key = "gender";
		setItem.options = appContext.getResources().getStringArray(R.array.gender);
		setItem.selectedIndex = 0;
		setItem.showArrow = false;
		setItem.editable = false;
		setItem.clickable = false;
		setItem.label = appContext.getString(R.string.setting_item_account_gender);
		if (sid != null && sid.length() > 0) {
			setItem.selectedIndex = user.getGender();
			// A negative stored gender is clamped to the first option, keeping the index inside
			// the options array.
			if(setItem.selectedIndex < 0) {
				setItem.selectedIndex = 0;
			} 
		}
		itemList.add(setItem);

		setItem = new SettingItem();
		setItem.key = "email2";
		setItem.showArrow = false;
		setItem.editable = false;
		setItem.hasGuide = true;
		setItem.label = appContext.getString(R.string.setting_item_account_contact);
		setItem.clickable = true;
		if (sid != null && sid.length() > 0) {
			setItem.value = user.getContactEmail();
		}
		itemList.add(setItem);

		setItem = new SettingItem();
		setItem.isHeader = true;
		setItem.value = appContext.getString(R.string.setting_contact_email_guide);
		itemList.add(setItem);

		setItem = new SettingItem();
		setItem.isHeader = true;
		setItem.value = appContext.getString(R.string.setting_account_public_section);
		itemList.add(setItem);

		setItem = new SettingItem();
		setItem.key = "nickname";
		setItem.showArrow = false;
		setItem.editable = true;
		setItem.label = appContext.getString(R.string.setting_item_account_nickname);
		setItem.clickable = true;
		if (sid != null && sid.length() > 0) {
			setItem.value = user.getNickname();
		}
		itemList.add(setItem);

		setItem = new SettingItem();
		setItem.key = "avatar";
		setItem.showArrow = false;
		setItem.editable = false;
		setItem.label = appContext.getString(R.string.setting_item_account_avatar);
		setItem.clickable = true;
		setItem.hasImage = true;
		setItem.hasGuide = true;
		setItem.defaultImage = ThemeResources.getThemeDrawableId(null, "account_default");
		if (sid != null && sid.length() > 0) {
			setItem.value = user.getAvatar();
		}
		itemList.add(setItem);

		// Keeps a reference to the caller's list, not a copy, so later changes through items touch
		// the same rows.
		items = itemList;
	}

	/**
	 * Updates the existing rows in place by matching keys case-insensitively, skipping headers and
	 * keyless rows, and does nothing when signed out. The password row has no case here and keeps
	 * its mask.
	 */
	public void applyUserValues(ArrayList<SettingItem> itemList) {
		UserStore user = CalendarModel.getInstance().getAccountState();
		String sid = user.getSid();
		if (sid == null || sid.length() == 0) {
			return;
		}
		for (SettingItem item : itemList) {
			if (!item.isHeader && item.key != null) {
				if (item.key.equalsIgnoreCase("username")) {
					item.value = user.getUsername();
				} else if (item.key.equalsIgnoreCase("gender")) {
					item.selectedIndex = user.getGender();
				} else if (item.key.equalsIgnoreCase("email2")) {
					item.value = user.getContactEmail();
				} else if (item.key.equalsIgnoreCase("nickname")) {
					item.value = user.getNickname();
				} else if (item.key.equalsIgnoreCase("avatar")) {
					item.value = user.getAvatar();
				}
			}
		}
	}

	/**
	 * Captures at once if camera permission is already granted. Otherwise it only asks for the
	 * permission, and this call does not go on to capture.
	 */
	final void takeAvatarPhoto() {
		if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED) {
			captureAvatar();
		} else {
			String[] permissions = { Manifest.permission.CAMERA };
			activityRef.get().requestMissingPermissions(permissions, (String) null);
		}
	}

	/**
	 * Creates an empty avatar_original.jpg in the upload directory as the camera's output target,
	 * then starts capture with request code 38, which onActivityResult routes to onAvatarCaptured.
	 * Returns with no message when there is no upload directory or too little free space.
	 */
	public void captureAvatar() {
		String uploadedDir = StorageManager.getInstance().getUploadedDir();
		if (uploadedDir == null || !StorageManager.getInstance().hasFreeSpace(uploadedDir)) {
			return;
		}
		File tempFile = new File(uploadedDir, "avatar_original.jpg");
		Intent cameraIntent = null;
		try {
			tempFile.getParentFile().mkdirs();
			tempFile.createNewFile();
			cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
			cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		} catch (Exception e) {
			e.printStackTrace();
			tempFile = null;
		}
		// The camera is launched only when the target file exists.
		if (tempFile != null && tempFile.exists()) {
			activityRef.get().startActivityForResult(cameraIntent, 38);
		} else {
			Application application = activityRef.get().getApplication();
			PhotoCalendarApplication photoMeme = (PhotoCalendarApplication) application;
			photoMeme.showMessage(activityRef.get().getString(R.string.error_upload_avatar, ""), true, 1);
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Asks for any image through GET_CONTENT. The reply returns with request code 39 and is read
	 * by handlePickedImage.
	 */
	final void pickAvatarFromGallery() {
		Intent pickerIntent = new Intent();
		pickerIntent.setType("image/*");
		pickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		activityRef.get().startActivityForResult(pickerIntent, 39);
	}

	/**
	 * The first argument holds the request code given to startActivityForResult, and the second
	 * holds the activity result. The codes are 39 gallery, 38 camera, 1 login, 10 register and 11
	 * any edit screen. A result other than RESULT_OK is ignored for each code.
	 */
	@Override
	public void onActivityResult(int resultCode, int returnedData, Intent data) {
		if (resultCode == 39) {
			if (returnedData != BaseActivity.RESULT_OK) {
				return;
			}
			handlePickedImage(data);
		} else if(resultCode == 38) {
			if(returnedData == BaseActivity.RESULT_OK) {
				onAvatarCaptured();
			}
		} else if ((resultCode == 1 || resultCode == 10) && returnedData == BaseActivity.RESULT_OK) {
			// Logged in or signed up: the page is built again, with the account's rows.
			activityRef.get().recreate();
		} else if (resultCode == 11 && returnedData == BaseActivity.RESULT_OK) {
			// After an edit screen succeeds, rows are reloaded from the account state and the
			// callbacks are told the data is ready.
			onDataChanged(items, true);
			callbacks.onDataReady();
		}
	}

	/**
	 * Resolves the picked content URI to a file path through the DATA column, then passes that
	 * path together with the URI string. A null cursor or an empty result leaves the avatar
	 * unchanged.
	 */
	private void handlePickedImage(Intent data) {
		Uri originalUri = data.getData();
		Cursor cursor = activityRef.get().getContentResolver().query(originalUri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				startAvatarUpload(cursor.getString(0), originalUri.toString());
			}
			cursor.close();
		}
	}

	/**
	 * Looks for the same avatar_original.jpg that captureAvatar prepared. A missing upload
	 * directory or missing file shows the avatar error instead.
	 */
	private void onAvatarCaptured() {
		String uploadedDir = StorageManager.getInstance().getUploadedDir();
		boolean failed = true;
		if (uploadedDir != null) {
			File tempFile = new File(uploadedDir, "avatar_original.jpg");
			if (tempFile.exists()) {
				failed = false;
				startAvatarUpload(tempFile.getAbsolutePath(), null);
			}
		}
		if (failed) {
			Application application = activityRef.get().getApplication();
			PhotoCalendarApplication photoMeme = (PhotoCalendarApplication) application;
			photoMeme.showMessage(activityRef.get().getString(R.string.error_upload_avatar, ""), true, 1);
		}
	}

	/**
	 * Proceeds when at least one of the two strings is non-empty, passing both, either possibly
	 * null, to SettingAccountController$4's execute.
	 */
	private void startAvatarUpload(String absolutePath, String fileName) {
		if ((absolutePath != null && absolutePath.length() > 0)
				|| fileName != null && fileName.length() > 0) {
			new SettingAccountController$4(this).execute((Object[]) new String[] { absolutePath, fileName });
		}
	}

	/**
	 * Reloads row 8 from the current avatar and shows it, but only when the row's view exists.
	 * avatar.jpg in the upload directory is deleted in either case.
	 */
	private void refreshAvatarView() {
		if(callbacks != null) {
			View accountItemVw = callbacks.getItemView(8);
			if(accountItemVw != null) {
				SettingItem item = items.get(8);
				UserStore user = CalendarModel.getInstance().getAccountState();
				if (user != null) {
					item.value = user.getAvatar();
				}
				FAImageView imageItem = (FAImageView) accountItemVw.findViewById(R.id.setting_item_value);
				imageItem.setImageUrl(item.value, -1L);
			}
		}
		String uploadedDir = StorageManager.getInstance().getUploadedDir();
		File avatarFile = new File(uploadedDir, "avatar.jpg");
		avatarFile.delete();
	}

	/**
	 * Sends one image, described by its path and a label from MemeUtils.sha1Hex of that path. A
	 * non-null request id is tracked as pending and an uploading notice is shown. A null id shows
	 * the error and deletes the file only when it lies inside the upload directory, so a gallery
	 * original elsewhere is kept.
	 */
	void uploadAvatar(String avatarPath) {
		HashMap<String, String> valueMap = new HashMap<String, String>();
		valueMap.put("path", avatarPath);
		String hashPath = MemeUtils.sha1Hex(avatarPath);
		valueMap.put("label", hashPath);
		ArrayList<HashMap<String, String>> imageList = new ArrayList<HashMap<String, String>>();
		imageList.add(valueMap);
		Application application = activityRef.get().getApplication();
		PhotoCalendarApplication photoMeme = (PhotoCalendarApplication) application;
		String sid = CalendarModel.getInstance().requestWithList(activityRef.get().getHandler(), null, imageList);
		if (sid != null) {
			activityRef.get().addPendingRequest(sid);
			photoMeme.showResMessage(R.string.uploading_avatar, true, 1);
		} else {
			photoMeme.showMessage(activityRef.get().getString(R.string.error_upload_avatar, ""), true, 1);
			String uploadedDir = StorageManager.getInstance().getUploadedDir();
			if (avatarPath.startsWith(uploadedDir)) {
				File srcFile = new File(avatarPath);
				srcFile.delete();
			}
		}
	}

	/**
	 * Example: at densityFactor 2.625, 262.5 + 0.5 truncates to 263; at 2.0, 200.5 truncates to
	 * 200.
	 */
	@Override
	public int getRowHeight() {
		// 100 density-independent units in pixels, rounded
		return (int) (100 * ScreenLayout.densityFactor + 0.5);
	}

	/**
	 * Resource 0 removes each background, first on the toolbar and then on the root. The root must
	 * contain R.id.empty_toolbar, as the signed-out layout does.
	 */
	public void clearBackgrounds(View rootViewOfSettings) {
		View emptyToolbar = rootViewOfSettings.findViewById(R.id.empty_toolbar);
		emptyToolbar.setBackgroundResource(0);
		rootViewOfSettings.setBackgroundResource(0);
	}

	/**
	 * Saves a changed gender when the page pauses. This happens only with a non-null session id
	 * and a user type with either of its two low bits set: type 2 gives 2 & 3 = 2 and proceeds,
	 * while type 4 gives 0 and returns.
	 */
	@Override
	public void onPause() {
		UserStore user = CalendarModel.getInstance().getAccountState();
		if (user == null) {
			return;
		}
		String sid = user.getSid();
		if (sid == null) {
			return;
		}
		int userType = user.getType();
		if ((userType & 3) < 1) {
			return;
		}
		SettingItem genderItem = items.get(3);
		if (genderItem.selectedIndex != user.getGender()) {
			// The new index is put into the user's values map as well as posted to the server.
			user.getValues().put("gender", Integer.valueOf(genderItem.selectedIndex));
			submitGender(genderItem.selectedIndex);
		}
	}

	/**
	 * Request code 1 comes back to onActivityResult, where a successful login recreates the
	 * activity.
	 */
	final void openLogin() {
		Intent intent = new Intent();
		intent.setAction("com.brilaro.PhotoMemes.action.LOGIN_ACCOUNT");
		activityRef.get().startActivityForResult(intent, 1);
	}

	/**
	 * Request code 10 comes back to onActivityResult, where a successful sign-up recreates the
	 * activity.
	 */
	final void openRegister() {
		Intent intent = new Intent();
		intent.setAction("com.brilaro.PhotoMemes.action.CREATE_ACCOUNT");
		activityRef.get().startActivityForResult(intent, 10);
	}

	/**
	 * Opens a two-field editor for a new password and its confirmation; the result arrives with
	 * request code 11.
	 */
	private void editPassword() {
		Intent intent = new Intent();
		intent.setAction("com.brilaro.PhotoMemes.action.EDIT_MULTIPLE");
		intent.putExtra("title", activityRef.get().getString(R.string.title_update_password));
		intent.putExtra("label1", activityRef.get().getString(R.string.newpassword));
		intent.putExtra("hint1", activityRef.get().getString(R.string.password_holder));
		intent.putExtra("label2", activityRef.get().getString(R.string.repassword));
		intent.putExtra("hint2", activityRef.get().getString(R.string.confirm_holder));
		activityRef.get().startActivityForResult(intent, 11);
	}

	/**
	 * Opens the single-field editor with edit_type 1, prefilled with the current nickname; the
	 * result uses request code 11 like the other editors.
	 */
	private void editNickname() {
		Intent intent = new Intent();
		intent.setAction("com.brilaro.PhotoMemes.action.EDIT_SINGLE");
		intent.putExtra("title", activityRef.get().getString(R.string.title_update_nickname));
		intent.putExtra("label", activityRef.get().getString(R.string.setting_item_account_nickname));
		intent.putExtra("hint", activityRef.get().getString(R.string.hint_update_nickname));
		intent.putExtra("guide", activityRef.get().getString(R.string.guide_nickname));
		intent.putExtra("edit_type", 1);

		UserStore user = CalendarModel.getInstance().getAccountState();
		String oldName = user.getNickname();
		intent.putExtra("value", oldName);
		activityRef.get().startActivityForResult(intent, 11);
	}

	/**
	 * The popup is anchored to the avatar image and its choices go to AvatarMenuListener. It is
	 * handed to the activity through setActionMode, not shown from this method.
	 */
	private void showAvatarMenu(FAImageView imageVw) {
		PopupMenu avatarPopupMenu = new PopupMenu(activityRef.get(), imageVw);
		avatarPopupMenu.getMenuInflater().inflate(R.menu.avatar_menu, avatarPopupMenu.getMenu());
		avatarPopupMenu.setOnMenuItemClickListener(new AvatarMenuListener(this));
		activityRef.get().setActionMode(avatarPopupMenu);
	}

	/**
	 * Opens the same single-field editor as the nickname, with edit_type 0 and the contact email
	 * as its starting value.
	 */
	private void editEmail() {
		Intent intent = new Intent();
		intent.setAction("com.brilaro.PhotoMemes.action.EDIT_SINGLE");
		intent.putExtra("title", activityRef.get().getString(R.string.title_update_email));
		intent.putExtra("label", activityRef.get().getString(R.string.setting_item_account_email));
		intent.putExtra("hint", activityRef.get().getString(R.string.hint_contact_email));
		intent.putExtra("guide", activityRef.get().getString(R.string.guide_contact_email));
		intent.putExtra("edit_type", 0);

		UserStore user = CalendarModel.getInstance().getAccountState();
		String oldEmail = user.getContactEmail();
		intent.putExtra("value", oldEmail);
		activityRef.get().startActivityForResult(intent, 11);
	}

	/**
	 * Posts the JSON text through CalendarModel with a null Handler.
	 */
	private void submitProfile(String jsonStr) {
		Handler handler = null;
		CalendarModel.getInstance().postJson(handler, jsonStr);
	}

	/**
	 * Builds the profile body: bio when non-null (even if empty), email only when non-empty, and
	 * gender always. For example, an empty bio and email with gender 2 give a bio of "" and gender
	 * 2, with no email key.
	 */
	private void submitGender(int gender) {
		UserStore user = CalendarModel.getInstance().getAccountState();
		JSONObject jobReq = new JSONObject();
		String bio = user.getBio();
		if (bio != null) {
			MemeUtils.putString(jobReq, "bio", bio);
		}
		String email = user.getContactEmail();
		if (email != null && email.length() > 0) {
			MemeUtils.putString(jobReq, "email", email);
		}
		MemeUtils.putInt(jobReq, "gender", gender);
		submitProfile(jobReq.toString());
	}
}
