/*
 * Job that converts the "userinfo" entry of the first result's actionBundle into a JSONObject for
 * ModelRegistry.onPhotostreamUpdated.
 */
package com.brilaro.PhotoMemes;

import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONException;
import org.json.JSONObject;

class PhotoCalendarApplication$4$4
  extends MyJob<ServiceResult>
{
  final PhotoCalendarApplication$4 owner;
  
  PhotoCalendarApplication$4$4(PhotoCalendarApplication$4 param4, ServiceResult... paramVarArgs)
  {
    super(paramVarArgs);
    this.owner = param4;
  }
  
  /**
   * Parses "userinfo". A parse failure is logged, and onPhotostreamUpdated is still called, with null.
   */
  public void run()
  {
    JSONObject localObject = null;
    // When the key is absent, getString returns null, parsing is skipped and the registry is also
    // called with null. args[0] and its actionBundle must be non-null.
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
    ModelRegistry.getInstance().onPhotostreamUpdated(localObject);
  }
}
