/*
 * Job that turns "userinfo" from the first result's actionBundle into a JSONObject and reports it
 * through ModelRegistry.onEntryDeleted. A parse error is logged, and null is reported instead.
 */
package com.brilaro.PhotoMemes;

import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONException;
import org.json.JSONObject;

class PhotoCalendarApplication$4$2
  extends MyJob<ServiceResult>
{
  final PhotoCalendarApplication$4 owner;
  
  PhotoCalendarApplication$4$2(PhotoCalendarApplication$4 param4, ServiceResult... paramVarArgs)
  {
    super(paramVarArgs);
    this.owner = param4;
  }
  
  public void run()
  {
    JSONObject localObject = null;
    // getString yields null for an absent key, which skips parsing; a null args[0] or actionBundle
    // would throw here.
    String str = this.args[0].actionBundle.getString("userinfo");
    if (str != null)
    {
      try
      {
        localObject = new JSONObject(str);
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
    }
    ModelRegistry.getInstance().onEntryDeleted(localObject);
  }
}
