/*
 * Runnable that marks the application as syncing by calling setSyncing(true).
 */
package com.brilaro.PhotoMemes;

class PhotoCalendarApplication$4$17
  implements Runnable
{
  final PhotoCalendarApplication$4 owner;
  
  PhotoCalendarApplication$4$17(PhotoCalendarApplication$4 param4)
  {
    this.owner = param4;
  }
  
  public void run()
  {
    this.owner.application.setSyncing(true);
  }
}
