/*
 * Runnable that has the StorageManager singleton set up its directories through initDirs(true).
 */
package com.brilaro.PhotoMemes;

import com.brilaro.PhotoMemes.engine.StorageManager;

class PhotoCalendarApplication$4$14
  implements Runnable
{
  final PhotoCalendarApplication$4 owner;
  
  PhotoCalendarApplication$4$14(PhotoCalendarApplication$4 param4)
  {
    this.owner = param4;
  }
  
  public void run()
  {
    StorageManager.getInstance().initDirs(true);
  }
}
