/*
 * Runnable that performs a deferred reload of the application.
 */
package com.brilaro.PhotoMemes;

class PhotoCalendarApplication$2 implements Runnable {
    final PhotoCalendarApplication app;

    @Override
	public void run() {
        // Cleared before reload is called, so pendingReload already reads null while reload runs.
        app.pendingReload = null;
        app.reload();
    }

    PhotoCalendarApplication$2(PhotoCalendarApplication photocalendarapplication) {
        app = photocalendarapplication;
    }
}
