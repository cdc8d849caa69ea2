/*
 * Applies a photo change through the owner's service, off the main thread under a partial wake
 * lock, and posts the result back. The arguments are a Long, a day Bundle, an optional second
 * Bundle and an optional String, and the argument count decides which slot holds the string. A
 * thrown exception is logged and yields null, which handleResult tolerates.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.service.ServiceResult;

class PhotoCalendarApplication$34
  extends AsyncTask<Object, Void, ServiceResult>
{
  final PhotoCalendarApplication owner;
  
  PhotoCalendarApplication$34(PhotoCalendarApplication paramPhotoCalendarApplication)
  {
    this.owner = paramPhotoCalendarApplication;
  }
  
  protected ServiceResult runInBackground(Object... paramVarArgs)
  {
    ServiceResult localServiceResult = null;
    // The Long at index 0 goes in as the second argument of applyPhotoChange; the day id read from
    // the bundle goes first.
    long l1 = ((Long)paramVarArgs[0]).longValue();
    Bundle localBundle = (Bundle)paramVarArgs[1];
    long l2 = DayInfo.getId(localBundle);
    String str;
    Bundle localBundle1;
    // The optional second bundle shifts the string argument by one
    if (paramVarArgs.length == 4)
    {
      localBundle1 = (Bundle)paramVarArgs[2];
      str = paramVarArgs[3] != null ? (String)paramVarArgs[3] : null;
    }
    else
    {
      str = paramVarArgs[2] != null ? (String)paramVarArgs[2] : null;
      localBundle1 = null;
    }
    PowerManager.WakeLock localWakeLock = ((PowerManager)this.owner.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
    try
    {
      localWakeLock.acquire();
      // The finally block still runs after the return value is computed, so the lock is released
      // on success and on exception.
      return this.owner.service.applyPhotoChange(l2, l1, str, localBundle, localBundle1);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return localServiceResult;
    }
    finally
    {
      localWakeLock.release();
    }
  }
  
  protected void handleResult(ServiceResult paramServiceResult)
  {
    this.owner.dispatchPendingMessage(300015, 1, 0, paramServiceResult);
    // The null check is needed because the exception path returns a null result.
    if ((paramServiceResult != null) && (paramServiceResult.actionBundle != null) && (!paramServiceResult.actionBundle.isEmpty())) {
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
