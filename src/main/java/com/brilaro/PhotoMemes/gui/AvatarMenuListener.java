/*
 * Routes the avatar popup's two choices, taking a photo or picking from the gallery, to the page.
 * Any other item is reported as not handled.
 */
package com.brilaro.PhotoMemes.gui;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;

class AvatarMenuListener implements PopupMenu.OnMenuItemClickListener {
	final AccountSettingPage page;

	AvatarMenuListener(AccountSettingPage page) {
		this.page = page;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_take_avatar:
			page.takeAvatarPhoto();			
			break;

		case R.id.menu_pick_avatar:
			page.pickAvatarFromGallery();
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}
}
