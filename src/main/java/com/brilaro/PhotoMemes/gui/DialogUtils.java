/*
 * Creates, but does not show, an indeterminate progress dialog bound to an activity; the caller
 * shows and dismisses it and must allow for a null result.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * Builds the plain dialogs screens show while work runs.
 */
public class DialogUtils {
	/**
	 * A spinning progress dialog with the message that the user cannot cancel; null when the
	 * activity is gone or finishing, since no window can show it then.
	 */
	public static Dialog getDialog(Activity activity, String message) {
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		ProgressDialog dialog = new ProgressDialog(activity);
		// No percentage is tracked, only a spinner.
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setMessage(message);
		return dialog;
	}
}
