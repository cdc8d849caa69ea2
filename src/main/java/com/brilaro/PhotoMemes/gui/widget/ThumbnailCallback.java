/*
 * A callback pair: a readiness check returning a flag, and per-file thumbnail delivery into an
 * FAImageView.
 */
package com.brilaro.PhotoMemes.gui.widget;

public interface ThumbnailCallback
{
	boolean onDataReady();

	void onThumbnail(String fileName, FAImageView iv);
}
