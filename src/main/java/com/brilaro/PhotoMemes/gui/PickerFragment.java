package com.brilaro.PhotoMemes.gui;

import android.os.Bundle;

public class PickerFragment extends PopupDialogFragment
{
	@Override
	protected OverlayPanel createPresenter(Bundle parameters)
	{
		// The parameters must contain "picker_type". A missing key reads as 0.
		int pickerType = parameters.getInt("picker_type");
		return new CalendarListView(getActivity(), pickerType);
	}
	
} // end class PickerFragment
