/*
 * Web view client for the single-day map page: when a page finishes loading, it calls page
 * JavaScript to mark the day's coordinates or show a notice, and it keeps every link inside the
 * same WebView.
 */
package com.brilaro.PhotoMemes.gui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilaro.PhotoMemes.R;

class SingleDayWebViewClient extends WebViewClient {

	final SingleDayActivity  activity;

	SingleDayWebViewClient(SingleDayActivity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Add a marker to the map with the day location, or show a notice when the day has no location.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		String jsCall;
		
		// A latitude of -360.0 or a longitude of 360.0 is treated as no location. For example, lat
		// 45.1 and lng 7.6 produce "javascript:addMarker(45.1,7.6)"; otherwise showInfo gets 0,0
		// and the no_gps_day text.
		if (activity.dayInfo.getLat() != -360.0 && activity.dayInfo.getLng() != 360.0) {
			jsCall = "javascript:addMarker(" + activity.dayInfo.getLat() + "," + activity.dayInfo.getLng() + ")";
			activity.webView.loadUrl(jsCall);
		} else {
			jsCall = "javascript:showInfo(" + 0 + "," + 0 + ",'" + activity.getString(R.string.no_gps_day) + "')";
			activity.webView.loadUrl(jsCall);
		}
	}
	
	/**
	 * Loads each requested URL in this same view and returns true, so the system does not hand it
	 * to another app.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {

	}
	
}
