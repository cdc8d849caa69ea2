/*
 * Runnable that makes the owner's own owner show R.string.email_error through showMessage(...,
 * true, 0).
 */
package com.brilaro.PhotoMemes;

class PhotoCalendarApplication$7$1
  implements Runnable
{
  final PhotoCalendarApplication$7 owner;
  
  PhotoCalendarApplication$7$1(PhotoCalendarApplication$7 param7)
  {
    this.owner = param7;
  }
  
  public void run()
  {
    this.owner.owner.showMessage(R.string.email_error, true, 0);
  }
}
