/*
 * A single-method callback that receives a boolean toggled state, passed as color.
 */
package com.brilaro.PhotoMemes.gui.widget;

interface ToggleCallback
{
	void onToggled(boolean color);
}
