/*
 * Runnable whose run does nothing; it only holds the owner reference.
 */
package com.brilaro.PhotoMemes;

class PhotoCalendarApplication$4$15
  implements Runnable
{
  final PhotoCalendarApplication$4 owner;
  
  PhotoCalendarApplication$4$15(PhotoCalendarApplication$4 param4)
  {
    this.owner = param4;
  }
  
  public void run() {}
}
