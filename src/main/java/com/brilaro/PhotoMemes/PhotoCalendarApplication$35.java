/*
 * Wraps a call to the owner's scheduleSync in a Runnable so that it can be posted or queued.
 */
package com.brilaro.PhotoMemes;

class PhotoCalendarApplication$35
  implements Runnable
{
  final PhotoCalendarApplication owner;
  
  PhotoCalendarApplication$35(PhotoCalendarApplication paramPhotoCalendarApplication)
  {
    this.owner = paramPhotoCalendarApplication;
  }
  
  public void run()
  {
    this.owner.scheduleSync();
  }
}
