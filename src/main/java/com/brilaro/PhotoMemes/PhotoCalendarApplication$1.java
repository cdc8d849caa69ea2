/*
 * Runs the application's background command loop: it blocks on the application's message queue and
 * passes each message to the application's handler until told to stop. String messages carry a
 * numeric code before the "#:#" separator, and that code starts, stops or cancels the handler.
 * Object[] messages carry an Integer operation and its ServiceParams, which go to handler.execute.
 * However the loop ends, the application's worker reference is cleared and any queued messages are
 * dropped.
 */
package com.brilaro.PhotoMemes;

import com.brilaro.PhotoMemes.service.ServiceParams;

// Referenced classes of package com.brilaro.PhotoMemes:
//            PhotoCalendarApplication

class PhotoCalendarApplication$1 implements Runnable {

    PhotoCalendarApplication$1(PhotoCalendarApplication photocalendarapplication) {
        super();
        application = photocalendarapplication;
    }

    public void run() {
        try {
            loop:
            for (; ; ) {
                Object obj = application.messageQueue.take();
                if (obj == null) {
                    break;
                }
                if (obj instanceof String) {
                    String s = (String) obj;
                    // If a part is missing or is not a number, the next lines throw, and the outer
                    // catch ends the loop just as a stop code does.
                    String as[] = s.split("#:#");
                    int i = Integer.valueOf(as[0]).intValue();
                    int j = Integer.valueOf(as[1]).intValue();
                    switch (i) {
                        case 300000:
                            application.handler.initialize();
                            break;

                        case 300005:
                            // Stops the worker loop
                            break loop;

                        case 300017:
                            application.handler.cancel();
                            break;
                    }
                }
                if (obj instanceof Object[]) {
                    Object aobj[] = (Object[]) (Object[]) obj;
                    int k = ((Integer) aobj[0]).intValue();
                    ServiceParams serviceparams = (ServiceParams) aobj[1];
                    application.handler.execute(k, serviceparams);
                }
            }
        } catch (Exception exception) {
        }
        // Runs after both a stop code and an exception, so the application sees no running worker
        // and no queued messages are left behind.
        application.workerThread = null;
        application.messageQueue.clear();
    }

    final PhotoCalendarApplication application;
}
