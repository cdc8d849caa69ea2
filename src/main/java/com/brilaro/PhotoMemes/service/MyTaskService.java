package com.brilaro.PhotoMemes.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

/**
 * Starts when the system determines it's an appropriate time for your app to perform heavy-weight work.
 */

public class MyTaskService extends JobService {

  @Override
  public boolean onStartJob(JobParameters params) {
    Log.d("PhotoCalendar", "job triggered");
    // Hands the job to PhotoCalendarServer as a non-GUI sync request.
    Intent service = new Intent(MyTaskService.this, PhotoCalendarServer.class);
    service.setPackage("com.brilaro.PhotoMemes");
    service.putExtra("from_gui", 0);
    service.putExtra("sync", 1);
    startService(service);
    // Returning false tells the scheduler that the job is finished once the service start has been
    // requested.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Returning false means a stopped job is not rescheduled.
    return false;
  }

}
