/*
 * Background job that handles one location fix for the locator. It keeps the fix if it beats the
 * current best, and it stops updates and signals the end once no further fix is needed.
 */
package com.brilaro.PhotoMemes.engine;

import android.location.Location;

import com.brilaro.PhotoMemes.sync.MyJob;

class CustomLocationMgr$3 extends MyJob<Location> {
   final BaiduLocator manager;

   CustomLocationMgr$3(BaiduLocator manager, Location... locations) {
      super(locations);
      this.manager = manager;
   }

   @Override
   public void run() {
      Location location = this.args[0];
      int handled;
      if(location != null) {
         if(LocationUtils.isBetterLocation(location, this.manager.bestLocation)) {
            this.manager.bestLocation = location;
            this.manager.listener.onLocationChanged(location);
         }
         // A fix good enough to need no update ends the session even in continuous mode.
         if(!LocationUtils.needsUpdate(location)) {
            handled = 1;
            this.manager.stopUpdates();
            this.manager.listener.onLocationFinished();
         } else {
            handled = 0;
         }
      } else {
         handled = 0;
      }
      // In single-update mode, a null fix or one that still needs an update also ends the session.
      if(handled == 0 && this.manager.options.isSingleUpdate()) {
         this.manager.listener.onLocationFinished();
         this.manager.stopUpdates();
      }
      // Clears the argument so the job holds no reference to the Location after running.
      this.args[0] = null;
   }
}
