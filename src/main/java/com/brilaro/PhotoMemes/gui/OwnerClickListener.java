/*
 * Reports a click on the owner avatar to the fragment's host, passing the user looked up by the
 * fragment's owner id; clicks are ignored once onDestroyView has cleared the host.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.ModelRegistry;

class OwnerClickListener implements View.OnClickListener {
	final MonthCalendarFragment fragment;

	OwnerClickListener(MonthCalendarFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onClick(View v) {
		if (fragment.listener != null) {
			ApusUser owner = ModelRegistry.getInstance().getSyncHandler().getUser(fragment.calendarOwner);
			fragment.listener.onOwnerClicked(owner);
		}
	}
}
