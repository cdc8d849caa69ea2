/*
 * Job that reads the "calendar" long from the first result's actionBundle and clears that
 * calendar's flag in ModelRegistry. An absent key gives 0, the Bundle.getLong default.
 */
package com.brilaro.PhotoMemes;

import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.sync.MyJob;

class PhotoCalendarApplication$4$12
  extends MyJob<ServiceResult>
{
  final PhotoCalendarApplication$4 owner;
  
  PhotoCalendarApplication$4$12(PhotoCalendarApplication$4 param4, ServiceResult... paramVarArgs)
  {
    super(paramVarArgs);
    this.owner = param4;
  }
  
  public void run()
  {
    long l = this.args[0].actionBundle.getLong("calendar");
    ModelRegistry.getInstance().setCalendarFlag(l, false);
  }
}
