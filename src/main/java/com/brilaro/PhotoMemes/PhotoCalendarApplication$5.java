/*
 * Runnable that puts the owner into its loading state by calling setLoading(true).
 */
package com.brilaro.PhotoMemes;

class PhotoCalendarApplication$5
  implements Runnable
{
  final PhotoCalendarApplication owner;
  
  PhotoCalendarApplication$5(PhotoCalendarApplication paramPhotoCalendarApplication)
  {
    this.owner = paramPhotoCalendarApplication;
  }
  
  public void run()
  {
    this.owner.setLoading(true);
  }
}
