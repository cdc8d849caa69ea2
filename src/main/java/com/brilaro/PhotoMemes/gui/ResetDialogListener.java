/*
 * On any button of dialog 17, removes that dialog first and then calls
 * exitAfterLicenseCheck(false).
 */
package com.brilaro.PhotoMemes.gui;

import android.content.DialogInterface;

class ResetDialogListener implements DialogInterface.OnClickListener {
	final PhotoCalendarMain owner;

	ResetDialogListener(PhotoCalendarMain main) {
		owner = main;
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		owner.removeDialog(17);
		owner.exitAfterLicenseCheck(false);
	}
}
