/*
 * Runnable that calls notifyListeners on the common calendar model with true and a null second
 * argument.
 */
package com.brilaro.PhotoMemes.model;

class ShareModel$CommonCalendarTemplateModel$1 implements Runnable {
    final ShareModel.CommonCalendarTemplateModel model;

    ShareModel$CommonCalendarTemplateModel$1(ShareModel.CommonCalendarTemplateModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        model.notifyListeners(true, null);
    }
}
