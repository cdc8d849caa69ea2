/*
 * Popup dialog that records its activity as the pickers' current activity, then shows a
 * NoteStyleView as its panel.
 */
package com.brilaro.PhotoMemes.gui;

import android.os.Bundle;

public class ListPickerFragment extends PopupDialogFragment
{
	@Override
	protected OverlayPanel createPresenter(Bundle parameters)
	{
		PickerFragment.setCurrentActivity(getActivity());
		return new NoteStyleView(getActivity());
	}
	
} // end class ListPickerFragment
