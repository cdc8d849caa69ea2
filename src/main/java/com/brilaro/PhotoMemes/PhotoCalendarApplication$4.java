/*
 * Routes each service event to the application by its id. The ready id sets a flag, the sync range
 * goes to every screen through handleSyncResult, a fixed set of ids each posts a runnable of its
 * own to the UI handler, and every other id goes to handleServiceResult, where request replies are
 * dispatched. The ids are tested in one if-else chain from top to bottom, so an id takes the first
 * branch that matches. Only the posted branches run later on the main thread; the others run
 * inside onResult.
 */
package com.brilaro.PhotoMemes;

import com.brilaro.PhotoMemes.service.IPhotoCalendarServiceCallback;
import com.brilaro.PhotoMemes.service.ServiceResult;

/**
 * Binder callback from the service; it runs on a binder thread, so UI work is posted to the
 * application's UI handler.
 */
class PhotoCalendarApplication$4 extends IPhotoCalendarServiceCallback.Stub {
   /**
    * Receives the application, which builds this object as its serviceEvents field and registers
    * it with the service once that is bound.
    */
   PhotoCalendarApplication$4(PhotoCalendarApplication application) {
      this.application = application;
   }

   @Override
   public void onResult(int serviceId, int eventId, int subEventId, ServiceResult result) {
      // Only the ready flag is set here, directly on the binder thread, with no posting.
      if(serviceId == 200002) {
         // serviceReady is volatile, so other threads see this write without locking.
         this.application.serviceReady = true;
      } else if(serviceId >= 200021 && serviceId <= 200031 || serviceId == 200019) {
         // This range test comes before the single-id tests, so ids 200021 to 200031 and 200019
         // never reach handleServiceResult. eventId and subEventId pass through unchanged.
         this.application.handleSyncResult(serviceId, eventId, subEventId, result);
      } else if(serviceId == 200003) {
         // Each id from 200003 to 200015 has its own posted runnable carrying the result; note
         // that 200014 is checked before 200011.
         this.application.uiHandler.post(new PhotoCalendarApplication$4$1(this, result));
      } else if(serviceId == 200004) {
         // The result object is handed to the runnable as is and read only when the UI handler
         // runs it, after onResult has returned.
         this.application.uiHandler.post(new PhotoCalendarApplication$4$2(this, result));
      } else if(serviceId == 200005) {
         this.application.uiHandler.post(new PhotoCalendarApplication$4$3(this, result));
      } else if(serviceId == 200006) {
         this.application.uiHandler.post(new PhotoCalendarApplication$4$4(this, result));
      } else if(serviceId == 200007) {
         this.application.uiHandler.post(new PhotoCalendarApplication$4$5(this, result));
      } else if(serviceId == 200008) {
         this.application.uiHandler.post(new PhotoCalendarApplication$4$6(this, result));
      } else if(serviceId == 200009) {
         this.application.uiHandler.post(new PhotoCalendarApplication$4$7(this, result));
      } else if(serviceId == 200010) {
         this.application.uiHandler.post(new PhotoCalendarApplication$4$8(this, result));
      } else if(serviceId == 200014) {
         this.application.uiHandler.post(new PhotoCalendarApplication$4$9(this, result));
      } else if(serviceId == 200011) {
         this.application.uiHandler.post(new PhotoCalendarApplication$4$10(this, result));
      } else if(serviceId == 200012) {
         this.application.uiHandler.post(new PhotoCalendarApplication$4$11(this, result));
      } else if(serviceId == 200013) {
         this.application.uiHandler.post(new PhotoCalendarApplication$4$12(this, result));
      } else if(serviceId == 200015) {
         this.application.uiHandler.post(new PhotoCalendarApplication$4$13(this, result));
      } else if(serviceId == 200016) {
         // These runnables receive no result object.
         this.application.uiHandler.post(new PhotoCalendarApplication$4$14(this));
      } else if(serviceId == 200017) {
         this.application.uiHandler.post(new PhotoCalendarApplication$4$15(this));
      } else if(serviceId == 200018) {
         // As with the two ids above, only this object is captured; serviceId and eventId are not
         // passed on.
         this.application.uiHandler.post(new PhotoCalendarApplication$4$16(this));
      } else if(serviceId == 200020) {
         // For 200020, eventId 1 selects one runnable and every other value selects the other.
         if(eventId == 1) {
            this.application.uiHandler.post(new PhotoCalendarApplication$4$17(this));
         } else {
            this.application.uiHandler.post(new PhotoCalendarApplication$4$18(this));
         }
      } else {
         // Any id not matched above falls through to the generic handler on the binder thread.
         this.application.handleServiceResult(serviceId, eventId, subEventId, result);
      }

   }

   /**
    * The field is final and set in the constructor, so every call arriving from the binder sees
    * it.
    */
   final PhotoCalendarApplication application;
}
