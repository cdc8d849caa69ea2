/*
 * Runnable that clears the application's syncing state by calling setSyncing(false).
 */
package com.brilaro.PhotoMemes;

class PhotoCalendarApplication$4$18
  implements Runnable
{
  final PhotoCalendarApplication$4 owner;
  
  PhotoCalendarApplication$4$18(PhotoCalendarApplication$4 param4)
  {
    this.owner = param4;
  }
  
  public void run()
  {
    this.owner.application.setSyncing(false);
  }
}
