/*
 * Runnable that only calls finish(true) on the common calendar model, so completion can be run as
 * a task.
 */
package com.brilaro.PhotoMemes.model;

class ShareModel$CommonCalendarTemplateModel$3 implements Runnable {
    final ShareModel.CommonCalendarTemplateModel model;

    ShareModel$CommonCalendarTemplateModel$3(ShareModel.CommonCalendarTemplateModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        model.finish(true);
    }
}
