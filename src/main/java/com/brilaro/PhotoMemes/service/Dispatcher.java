/*
 * Queues tasks built from ContentValues and drains them on a single worker thread, and registers a
 * media-scan receiver on the server that posts to a Handler. enqueue adds to a three-slot blocking
 * queue and starts a worker if none exists. The worker takes tasks until a type -1 task arrives or
 * an exception ends the loop, then clears its own reference and empties the queue. release drops
 * the server and notification manager references.
 */
package com.brilaro.PhotoMemes.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Handles queued tasks on a worker thread.
 */
public class Dispatcher {
  /**
   * Bound to the Looper of the thread that constructs the Dispatcher; the media receiver posts
   * message 1 to it.
   */
  private final Handler handler = new Handler();

  private PhotoCalendarServer server = null;
  private NotificationManager notificationManager = null;
  private MyMediaReceiver mediaReceiver = null;

  /*pending tasks*/
  final ArrayBlockingQueue<QueuedTask> queue = new ArrayBlockingQueue<QueuedTask>(3);

  public Dispatcher(PhotoCalendarServer server, NotificationManager notificationManager) {
    this.server = server;
    this.notificationManager = notificationManager;
  }

  Thread worker = null;

  private final Runnable workerTask = new Runnable() {
    @Override
    public void run() {
      boolean die = false;
      try {
        while (!die) {
          QueuedTask task = queue.take();
          if (task == null)
            break;
          switch (task.type) {
            case -1:
              die = true;
              break;
          }
        }
      } catch (Exception e) {
      }
      // Clearing worker lets the next enqueue build a new thread, and tasks still queued at exit
      // are dropped.
      worker = null;
      queue.clear();
    }
  };

  private void startWorker() {
    if (worker == null) {
      worker = new Thread(workerTask);
      worker.start();
    } else {
      if (!worker.isAlive())
        worker.start();
    }
  }

  /**
   * values must contain dbid and calendar, since both are unboxed to int, while uri and msg may be
   * absent. add throws IllegalStateException when three tasks already wait, and the result is 0 on
   * every return.
   */
  public int enqueue(int type, ContentValues values) {
    int result = 0;
    QueuedTask task = new QueuedTask(values.getAsString("uri"), values.containsKey("msg") ? values.getAsString("msg") : null, values.getAsInteger("dbid"), type, values.getAsInteger("calendar"));
    queue.add(task);
    startWorker();
    return result;
  }

  public void onIdle() {
  }

  public void registerMediaReceiver() {
    if (mediaReceiver == null)
      mediaReceiver = new MyMediaReceiver(handler);
    IntentFilter scanIntentFilter = new IntentFilter();
    scanIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    server.registerReceiver(mediaReceiver, scanIntentFilter);
  }

  public void unregisterMediaReceiver() {
    if (mediaReceiver != null) {
      try {
        server.unregisterReceiver(mediaReceiver);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    mediaReceiver = null;
  }

  public void release() {
    server = null;
    notificationManager = null;
  }

  public final class QueuedTask {
    public QueuedTask(String uri, String message, int db_id, int type, int calendarId) {
      this.uri = uri;
      this.dbId = db_id;
      this.message = message;
      this.type = type;
      this.priority = 0;
      this.retryCount = -1;
      this.lastError = -1;
      this.lastStatus = -1;
      this.calendarId = calendarId;
    }

    final String uri;
    final String message;
    final int type;
    final int priority;
    final int retryCount;
    final int lastError;
    final int lastStatus;
    final int dbId;
    final int calendarId;
  }

  public class MyMediaReceiver extends BroadcastReceiver {
    final Handler handler;

    public MyMediaReceiver(Handler h) {
      super();
      this.handler = h;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      boolean scan_sd = action.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      if ((scan_sd)) {
        handler.sendEmptyMessage(1);
      }
    }
  }

}
