/*
 * Runs a service call that applies a list of paths, off the main thread and under a partial wake
 * lock, then reports the result to the owner. runInBackground unpacks a list, a timestamp and an
 * optional string, then calls owner.service.applyPaths. It always returns a non-null ServiceResult
 * stamped with the timestamp. handleResult dispatches that result to the owner and then runs any
 * actions it carries.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.service.ServiceResult;

import java.util.ArrayList;

class PhotoCalendarApplication$32
  extends AsyncTask<Object, Void, ServiceResult>
{
  final PhotoCalendarApplication owner;
  
  PhotoCalendarApplication$32(PhotoCalendarApplication paramPhotoCalendarApplication)
  {
    this.owner = paramPhotoCalendarApplication;
  }
  
  protected ServiceResult runInBackground(Object... paramVarArgs)
  {
    ServiceResult localObject = null;
    // The argument order is fixed: index 0 is the list, index 1 a Long timestamp and index 2 an
    // optional String. A wrong type at 0 or 1 throws ClassCastException before the lock is taken.
    long l = ((Long)paramVarArgs[1]).longValue();
    ArrayList localArrayList = (ArrayList)paramVarArgs[0];
    String str = paramVarArgs[2] != null ? (String)paramVarArgs[2] : null;
    PowerManager.WakeLock localWakeLock = ((PowerManager)this.owner.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
    try
    {
      // The lock is released in finally, so it is freed whether applyPaths returns or throws.
      localWakeLock.acquire();
      localObject = this.owner.service.applyPaths(localArrayList, l, str);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      localObject = null;
    }
    finally
    {
      localWakeLock.release();
    }
    // A failed call still reports back with an empty result
    if (localObject == null)
    {
      localObject = new ServiceResult();
      localObject.resultCode = 0;
    }
    // Both a real result and the fallback get the caller's timestamp.
    localObject.timestamp = l;
    System.gc();
    return localObject;
  }
  
  protected void handleResult(ServiceResult paramServiceResult)
  {
    // The message is dispatched first, and the actions run only when actionBundle is present and
    // non-empty.
    this.owner.dispatchPendingMessage(300027, 1, 0, paramServiceResult);
    if ((paramServiceResult.actionBundle != null) && (!paramServiceResult.actionBundle.isEmpty())) {
      PhotoCalendarApplication.processActions(this.owner, paramServiceResult.actionBundle);
    }
  }
  
  @Override
  protected ServiceResult doInBackground(Object... paramVarArgs)
  {
    return runInBackground(paramVarArgs);
  }
  
  @Override
  protected void onPostExecute(ServiceResult paramServiceResult)
  {
    handleResult(paramServiceResult);
  }
  
  protected void onPreExecute() {}
}
