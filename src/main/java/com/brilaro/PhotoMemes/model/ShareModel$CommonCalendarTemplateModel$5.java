/*
 * Job that ignores its arguments and calls finish(true) on the common calendar model, so
 * completion can run as a job.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class ShareModel$CommonCalendarTemplateModel$5 extends MyJob<Void> {
    final ShareModel.CommonCalendarTemplateModel model;

    ShareModel$CommonCalendarTemplateModel$5(ShareModel.CommonCalendarTemplateModel model, Void... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        model.finish(true);
    }
}
