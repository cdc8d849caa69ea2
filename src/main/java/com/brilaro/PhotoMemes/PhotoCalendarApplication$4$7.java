/*
 * Job that hands the "calendar_sid" string from the first result's actionBundle straight to
 * ModelRegistry.onMessage, without parsing it. A missing key passes null.
 */
package com.brilaro.PhotoMemes;

import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.sync.MyJob;

class PhotoCalendarApplication$4$7
  extends MyJob<ServiceResult>
{
  final PhotoCalendarApplication$4 owner;
  
  PhotoCalendarApplication$4$7(PhotoCalendarApplication$4 param4, ServiceResult... paramVarArgs)
  {
    super(paramVarArgs);
    this.owner = param4;
  }
  
  public void run()
  {
    String str = this.args[0].actionBundle.getString("calendar_sid");
    ModelRegistry.getInstance().onMessage(str);
  }
}
