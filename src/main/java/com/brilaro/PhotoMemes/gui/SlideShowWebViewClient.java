/*
 * Reports the slide-show WebView's page results to the activity's handler as empty messages: code
 * 7 when a page finishes and code 8 from the deprecated error callback. Links load in the same
 * view.
 */
package com.brilaro.PhotoMemes.gui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class SlideShowWebViewClient extends WebViewClient {

	final SlideShowActivity  activity;

	SlideShowWebViewClient(SlideShowActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		activity.handler.sendEmptyMessage(7);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		activity.handler.sendEmptyMessage(8);
	}
	
}
