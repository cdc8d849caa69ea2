/*
 * Consumes all trackball and touch input itself and only tells an observer when a touch is
 * released.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

@SuppressLint("NewApi")
public class MyWebView extends WebView {

	private TouchObserver observer;
	
	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	public MyWebView(Context context) {
		super(context);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		// Returning true consumes trackball events, so they never reach the web view's own
		// handling.
		return true;
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) { 
	   // The raw action is compared without masking, so only a plain ACTION_UP matches; a
	   // secondary finger lifting does not.
	   int eventAction = event.getAction(); 
	   if (eventAction == MotionEvent.ACTION_UP) 
	      observer.onTouchReleased(); 
	   // super is never called, so the page itself receives no touches, and every event is
	   // reported as handled.
	   return true; 
	} 

	public void setObserver(TouchObserver webObserver) {
		observer = webObserver;
	}
	
	
	public interface TouchObserver {
		/**
		 * Notify when the user releases the finger.
		 */
		public void onTouchReleased();
	}
}
