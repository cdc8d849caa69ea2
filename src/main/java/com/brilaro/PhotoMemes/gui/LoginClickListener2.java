/*
 * Forwards a click on the signed-out login button to the page's openLogin.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class LoginClickListener2 implements View.OnClickListener {
	final AccountSettingPage page;

	LoginClickListener2(AccountSettingPage page) {
		this.page = page;
	}

	@Override
	public void onClick(View rc) {
		page.openLogin();
	}
}
