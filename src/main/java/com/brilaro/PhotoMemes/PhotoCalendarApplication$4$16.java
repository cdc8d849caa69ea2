/*
 * Runnable that asks the application's syncManager to refresh, and skips the call while no
 * syncManager is set.
 */
package com.brilaro.PhotoMemes;

class PhotoCalendarApplication$4$16
  implements Runnable
{
  final PhotoCalendarApplication$4 owner;
  
  PhotoCalendarApplication$4$16(PhotoCalendarApplication$4 param4)
  {
    this.owner = param4;
  }
  
  public void run()
  {
    if (this.owner.application.syncManager != null) {
      this.owner.application.syncManager.refresh();
    }
  }
}
