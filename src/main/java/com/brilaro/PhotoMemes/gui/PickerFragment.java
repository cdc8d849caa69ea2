package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class PickerFragment extends PopupDialogFragment
{
	private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

	/**
	 * The activity of the picker shown last; the pickers' panels reach the application through it.
	 */
	static Activity getCurrentActivity()
	{
		return currentActivity.get();
	}

	static void setCurrentActivity(Activity activity)
	{
		currentActivity = new WeakReference<Activity>(activity);
	}

	@Override
	protected OverlayPanel createPresenter(Bundle parameters)
	{
		setCurrentActivity(getActivity());
		// The parameters must contain "picker_type". A missing key reads as 0.
		int pickerType = parameters.getInt("picker_type");
		return new CalendarListView(getActivity(), pickerType);
	}
	
} // end class PickerFragment
