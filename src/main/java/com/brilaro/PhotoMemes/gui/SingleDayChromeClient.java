/*
 * WebChromeClient for the single-day screen that keeps its activity but ignores progress updates,
 * leaving every other callback at the WebChromeClient defaults.
 */
package com.brilaro.PhotoMemes.gui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class SingleDayChromeClient extends WebChromeClient {

	final SingleDayActivity activity;
	
	SingleDayChromeClient(SingleDayActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
	}

}
