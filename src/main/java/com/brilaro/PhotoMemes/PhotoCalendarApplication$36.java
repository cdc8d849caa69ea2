/*
 * Performs the owner's pending share once: it passes shareData to shareHelper.share, then sets
 * both fields to null.
 */
package com.brilaro.PhotoMemes;

class PhotoCalendarApplication$36
  implements Runnable
{
  final PhotoCalendarApplication owner;
  
  PhotoCalendarApplication$36(PhotoCalendarApplication paramPhotoCalendarApplication)
  {
    this.owner = paramPhotoCalendarApplication;
  }
  
  public void run()
  {
    this.owner.shareHelper.share(this.owner.shareData);
    this.owner.shareHelper = null;
    this.owner.shareData = null;
  }
}
