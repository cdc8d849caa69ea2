/*
 * Runnable that calls removeMapView on the MapController held by its FlipToContentListener.
 */
package com.brilaro.PhotoMemes.gui;

class MapController$4$1 implements Runnable {
	 final MapController$4$FlipToContentListener listener;

	 MapController$4$1(MapController$4$FlipToContentListener p1) {
	  this.listener = p1;
	 }

	 @Override
	 public void run() {
	  this.listener.mapController.removeMapView();
	 }
}
