/*
 * Bridges events from the slide show page to the activity: the page calls these methods under the
 * name the activity registers, and each one checks that the activity is still referenced, not
 * finishing and still has a handler before posting a message code for handleMessage. The weak
 * reference keeps the web view's hold on this object from holding the activity.
 */
package com.brilaro.PhotoMemes.gui;

import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

/**
 * JavaScript interface through which the slide show page reports its events
 * to the activity. The activity is held by a weak reference.
 */
class SlideshowJavascript {

	private final WeakReference<SlideShowActivity> mParent;

	public SlideshowJavascript(SlideShowActivity context) {
		mParent = new WeakReference<SlideShowActivity>(context);
	}

	/**
	 * Bridge methods are called on a WebView thread rather than the UI thread, so the work is
	 * posted as a message.
	 */
	@JavascriptInterface
	public void webAdjusted(int position) {
		if (mParent.get() == null || mParent.get().isFinishing()
				|| mParent.get().handler == null) {
			return;
		}
		mParent.get().handler.sendMessage(mParent.get().handler.obtainMessage(
				SlideShowActivity.ADJUST_WEB, position, 0));
	}

	@JavascriptInterface
	public void webClicked() {
		if (mParent.get() == null || mParent.get().isFinishing()
				|| mParent.get().handler == null) {
			return;
		}
		mParent.get().handler.sendEmptyMessage(SlideShowActivity.ON_TOUCH);
	}

	@JavascriptInterface
	public void webCompleted() {
		if (mParent.get() == null || mParent.get().isFinishing()
				|| mParent.get().handler == null) {
			return;
		}
		mParent.get().handler.sendEmptyMessage(SlideShowActivity.SHOW_SETTINGS);
	}

	/**
	 * LOAD_WEB carries the new slide position in arg1 and ends in onSlideMoved.
	 */
	@JavascriptInterface
	public void webMoved(int position) {
		if (mParent.get() == null || mParent.get().isFinishing()
				|| mParent.get().handler == null) {
			return;
		}
		mParent.get().handler.sendMessage(mParent.get().handler.obtainMessage(
				SlideShowActivity.LOAD_WEB, position, 0));
	}

	@JavascriptInterface
	public void webPaused() {
		if (mParent.get() == null || mParent.get().isFinishing()
				|| mParent.get().handler == null) {
			return;
		}
		mParent.get().handler.sendEmptyMessage(SlideShowActivity.PAUSE_WEB);
	}

	@JavascriptInterface
	public void webPlayed() {
		if (mParent.get() == null || mParent.get().isFinishing()
				|| mParent.get().handler == null) {
			return;
		}
		mParent.get().handler.sendEmptyMessage(SlideShowActivity.RESUME_WEB);
	}
}
