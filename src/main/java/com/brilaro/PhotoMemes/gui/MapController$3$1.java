/*
 * Runnable that calls resetMapViews on the MapController held by its FlipToMapListener.
 */
package com.brilaro.PhotoMemes.gui;

class MapController$3$1 implements Runnable {
	 final MapController$3$FlipToMapListener listener;

	 MapController$3$1(MapController$3$FlipToMapListener p1) {
	  this.listener = p1;
	 }

	 @Override
	 public void run() {
	  this.listener.mapController.resetMapViews();
	 }
}
