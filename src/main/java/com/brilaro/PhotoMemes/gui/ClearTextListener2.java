/*
 * Clears the picker view's edit text when clicked, by setting its text to null.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class ClearTextListener2 implements View.OnClickListener
{
	final CalendarListView pickerView;

	ClearTextListener2(CalendarListView pickerView) {
		this.pickerView = pickerView;
	}

	@Override
	public void onClick(View view) {
		pickerView.editText.setText(null);
	}
}
