/*
 * Closes dialog 14 on the owning screen when any of its buttons is clicked; the button index is
 * ignored.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final PhotoCalendarMain owner;

	DismissDialogListener(PhotoCalendarMain main) {
		owner = main;
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		owner.removeDialog(14);
	}
}
