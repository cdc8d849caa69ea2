/*
 * Handler that sends two message codes from the main thread to the application's static methods.
 * Code 101 passes a room object to applyPollDataIfAny, and code 102 passes an entry object to
 * notifyEntryAdded. Each passes arg2 along.
 */
package com.brilaro.PhotoMemes;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class PhotoCalendarHandler extends Handler {
   PhotoCalendarHandler(PhotoCalendarApplication application) {
      this.application = application;
   }

   @Override
   public void handleMessage(Message msg) {
      switch(msg.what) {
         case 101:
            // A null obj stays null; any non-null obj must be a JSONObject or the cast throws.
            JSONObject room = msg.obj != null?(JSONObject)msg.obj:null;
            PhotoCalendarApplication.applyPollDataIfAny(this.application, room, msg.arg2);
            break;
         case 102:
            JSONObject entry = msg.obj != null?(JSONObject)msg.obj:null;
            PhotoCalendarApplication.notifyEntryAdded(this.application, entry, msg.arg2);
            break;
         // Other codes fall through to the base Handler.
         default:
            super.handleMessage(msg);
      }

   }

   final PhotoCalendarApplication application;
}
