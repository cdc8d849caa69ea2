/*
 * Web client for the month map page. When the page finishes loading, it clears the controller's
 * loading flag and draws the markers, unless day data is still loading.
 */
package com.brilaro.PhotoMemes.gui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class MapWebViewClient extends WebViewClient
{
	final MonthMapController owner;
	
	MapWebViewClient(MonthMapController owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) 
	{
		// Once this flag is false, the controller's onFinished draws the markers itself when the
		// data arrives.
		owner.pageLoading = false;
		if (!owner.dataModel.isLoading())
			owner.loadMarkers();
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) 
	{}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
		// Returning true with no handling stops the WebView from opening any link, so the map page
		// stays loaded.
		return true;
	}
} // end class MapWebViewClient
