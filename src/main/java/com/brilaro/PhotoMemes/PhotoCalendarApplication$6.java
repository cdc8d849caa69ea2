/*
 * Runnable that has the owner run checkState, so the check can be posted or queued.
 */
package com.brilaro.PhotoMemes;

class PhotoCalendarApplication$6
  implements Runnable
{
  final PhotoCalendarApplication owner;
  
  PhotoCalendarApplication$6(PhotoCalendarApplication paramPhotoCalendarApplication)
  {
    this.owner = paramPhotoCalendarApplication;
  }
  
  public void run()
  {
    this.owner.checkState();
  }
}
