package com.brilaro.PhotoMemes.gui;

import android.view.View;

/**
 * Forwards a click on the signed-out register button to the page's openRegister.
 */
class RegisterClickListener implements View.OnClickListener {
	final AccountSettingPage page;

	RegisterClickListener(AccountSettingPage page) {
		this.page = page;
	}

	@Override
	public void onClick(View rc) {
		page.openRegister();
	}
}
