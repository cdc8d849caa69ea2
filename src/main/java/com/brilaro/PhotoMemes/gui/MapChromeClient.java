package com.brilaro.PhotoMemes.gui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Holds the owner but overrides nothing useful. Progress updates are ignored.
 */
class MapChromeClient extends WebChromeClient
{
	final MonthMapController owner;

	MapChromeClient(MonthMapController owner)
	{
		this.owner = owner;
	}
	
    /**
     * Tell the host application the current progress of loading a page.
     * @param view The WebView that initiated the callback.
     * @param newProgress Current page loading progress, represented by
     *            an integer between 0 and 100.
     */
	@Override
    public void onProgressChanged(WebView view, int newProgress) {}
} // end class MapChromeClient
