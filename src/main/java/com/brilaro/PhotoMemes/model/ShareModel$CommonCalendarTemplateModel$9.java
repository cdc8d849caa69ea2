/*
 * Job that ends a common calendar load without new data, clearing the loading flag before calling
 * finish(true).
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class ShareModel$CommonCalendarTemplateModel$9 extends MyJob<Void> {
    final ShareModel.CommonCalendarTemplateModel model;

    ShareModel$CommonCalendarTemplateModel$9(ShareModel.CommonCalendarTemplateModel model, Void... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        model.loading = false;
        model.finish(true);
    }
}
