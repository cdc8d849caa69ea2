/*
 * Popup dialog fragment whose presenter is a TagView built on the host activity.
 */
package com.brilaro.PhotoMemes.gui;

import android.os.Bundle;

public class SlideShowFragment extends PopupDialogFragment {

	@Override
	protected OverlayPanel createPresenter(Bundle savedInstanceState) {
		return new TagView(getActivity());
	}

}
