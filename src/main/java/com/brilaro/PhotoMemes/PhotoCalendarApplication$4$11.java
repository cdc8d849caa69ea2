/*
 * Job that reads the "calendar" long from the first result's actionBundle and sets that calendar's
 * flag to true in ModelRegistry. A missing key reads as 0 through Bundle.getLong.
 */
package com.brilaro.PhotoMemes;

import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.sync.MyJob;

class PhotoCalendarApplication$4$11
  extends MyJob<ServiceResult>
{
  final PhotoCalendarApplication$4 owner;
  
  PhotoCalendarApplication$4$11(PhotoCalendarApplication$4 param4, ServiceResult... paramVarArgs)
  {
    super(paramVarArgs);
    this.owner = param4;
  }
  
  public void run()
  {
    long l = this.args[0].actionBundle.getLong("calendar");
    ModelRegistry.getInstance().setCalendarFlag(l, true);
  }
}
