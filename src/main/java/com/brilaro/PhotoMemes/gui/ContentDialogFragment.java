package com.brilaro.PhotoMemes.gui;

import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;

/**
 * ContentDialogFragment is a base class for dialogs that provide a single content view.
 */
public abstract class ContentDialogFragment extends DialogFragment
{
	/**
	 * Subclasses return the view group that holds the dialog's only content.
	 */
	public abstract ViewGroup getContentView();
	
} // end class ContentDialogFragment
