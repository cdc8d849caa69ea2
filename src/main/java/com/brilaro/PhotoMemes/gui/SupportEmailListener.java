/*
 * Opens the system chooser to send a support email, filling in the recipient and a subject string
 * from resources.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.view.View;

import com.brilaro.PhotoMemes.R;

class SupportEmailListener implements View.OnClickListener {
	final PhotoCalendarMain owner;

	SupportEmailListener(PhotoCalendarMain main) {
		owner = main;
	}

	@Override
	public void onClick(View v) {
		String myEmail[] = { "support@app.example" };
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// The MIME type is given as "plain/text", so the chooser lists the apps that accept that
		// exact type.
		sendIntent.setType("plain/text");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, myEmail);
		sendIntent
				.putExtra(Intent.EXTRA_SUBJECT, owner.getText(R.string.support_subject));
		// The chooser title also comes from resources, and the owner starts the chooser activity.
		owner.startActivity(Intent.createChooser(sendIntent, owner.getText(R.string.autosend_chooser)));
	}
}
