package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.location.Location;
import android.webkit.JavascriptInterface;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;

/**
 * The JavaScript interface for communicating between Android and
 * JavaScript in the day view.
 */
class DayJavaScriptInterface {
	public interface DayJavaScriptObserver {
		/**
		 * When one clicks over the map in the web view.
		 */
		void onMapClicked();

		/**
		 * When one closes the map in the web view.
		 */
		void onMapClosed();

		/**
		 * Provide the JavaScript with the latitude when the device has no location.
		 * @return The latitude.
		 */
		double currentLatitude();

		/**
		 * Provide the JavaScript with the longitude when the device has no location.
		 * @return The longitude.
		 */
		double currentLongitude();
	}

	private PhotoCalendarApplication mApp = null;
	private DayJavaScriptObserver mObserver = null;

	/**
	 * @param activity
	 *            - The current running activity, used to reach the application.
	 */
	public DayJavaScriptInterface(final Activity activity) {
		// Only the application is kept, which supplies the last device location.
		mApp = (PhotoCalendarApplication) activity.getApplication();
	}

	/**
	 * The map received a click, so call the observer.
	 */
	@JavascriptInterface
	public void mapClicked() {
		if (mObserver != null) {
			mObserver.onMapClicked();
		}
	}

	/**
	 * The map was closed, so call the observer.
	 */
	@JavascriptInterface
	public void mapClosed() {
		if (mObserver != null) {
			mObserver.onMapClosed();
		}
	}

	/**
	 * Provide the JavaScript with the latitude, from the device location or
	 * else from the observer.
	 * @return The latitude.
	 */
	@JavascriptInterface
	public double getLatitude() {
		// Falls back to 0.0 when there is neither a device location nor an observer.
		double result = 0.0;
		final Location deviceLocation = mApp.getLastLocation();
		if (deviceLocation != null) {
			// We have device location so use it
			result = deviceLocation.getLatitude();
		} else if (mObserver != null) {
			result = mObserver.currentLatitude();
		}
		return result;
	}

	/**
	 * Provide the JavaScript with the longitude, from the device location or
	 * else from the observer.
	 * @return The longitude.
	 */
	@JavascriptInterface
	public double getLongitude() {
		// Falls back to 0.0 when there is neither a device location nor an observer.
		double result = 0.0;
		final Location deviceLocation = mApp.getLastLocation();
		if (deviceLocation != null) {
			// We have device location so use it
			result = deviceLocation.getLongitude();
		} else if (mObserver != null) {
			result = mObserver.currentLongitude();
		}
		return result;
	}

	/**
	 * Set the observer of this interface. This version allows only one observer.
	 * @param newObserver - The new observer, or null if none.
	 */
	public void setObserver(DayJavaScriptObserver newObserver) {
		// Setting null stops forwarding map events, and locations then fall back to 0.0 whenever
		// the device has none.
		mObserver = newObserver;
	}
}
