/*
 * Runnable that, when run, calls onSyncServiceConnected on the application held by the
 * connection's this$0 field.
 */
package com.brilaro.PhotoMemes;

class PhotoCalendarApplication$IPhotoCalendarServiceConnection$1 implements Runnable {
   final PhotoCalendarApplication.SyncServiceConnection connection;

   PhotoCalendarApplication$IPhotoCalendarServiceConnection$1(PhotoCalendarApplication.SyncServiceConnection connection) {
      this.connection = connection;
   }

   @Override
   public void run() {
      this.connection.this$0.onSyncServiceConnected();
   }
}
