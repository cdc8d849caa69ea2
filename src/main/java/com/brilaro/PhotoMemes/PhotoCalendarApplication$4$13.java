/*
 * Job that passes the "server_url" string from the first result's actionBundle to the application
 * service's setServerUrl. A missing key passes null.
 */
package com.brilaro.PhotoMemes;

import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.sync.MyJob;

class PhotoCalendarApplication$4$13
  extends MyJob<ServiceResult>
{
  final PhotoCalendarApplication$4 owner;
  
  PhotoCalendarApplication$4$13(PhotoCalendarApplication$4 param4, ServiceResult... paramVarArgs)
  {
    super(paramVarArgs);
    this.owner = param4;
  }
  
  public void run()
  {
    String str = this.args[0].actionBundle.getString("server_url");
    this.owner.application.service.setServerUrl(str);
  }
}
