/*
 * Forwards a click to the fragment's tap listener. It does nothing when no listener is set or the
 * weak reference has been cleared.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class ZoomClickListener implements View.OnClickListener
{
	final ZoomPageFragment fragment;

	ZoomClickListener(ZoomPageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		if (fragment.listener != null && fragment.listener.get() != null)
			fragment.listener.get().onTap();
	}
}
