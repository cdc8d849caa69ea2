/*
 * Delayed task that calls showHelp on the screen stored in main.
 */
package com.brilaro.PhotoMemes.gui;

class PhotoCalendarMain$9 implements Runnable {

	PhotoCalendarMain main;

	@Override
	public void run() {
		main.showHelp();
	}

}
