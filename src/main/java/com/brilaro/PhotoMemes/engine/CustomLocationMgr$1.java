/*
 * Runnable that asks the locator's client for a location when run.
 */
package com.brilaro.PhotoMemes.engine;

class CustomLocationMgr$1 implements Runnable {
   final BaiduLocator manager;

   CustomLocationMgr$1(BaiduLocator manager) {
      this.manager = manager;
   }

   @Override
   public void run() {
      this.manager.locationClient.requestLocation();
   }
}
