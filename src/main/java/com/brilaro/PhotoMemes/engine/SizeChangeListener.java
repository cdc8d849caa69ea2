/*
 * Callback receiving a new width, height and whether the user set it.
 */
package com.brilaro.PhotoMemes.engine;

public interface SizeChangeListener {
	void onSizeChanged(int w, int h, boolean userSet);
}
