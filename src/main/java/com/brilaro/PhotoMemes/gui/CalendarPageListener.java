/*
 * Passes page selection from a CalendarHolder to its SharedCalendarBrowser owner. It updates the
 * pager adapter's selected position and then calls the owner's handleRequestDone. All other page
 * events are ignored.
 */
package com.brilaro.PhotoMemes.gui;

import android.support.v4.view.CalendarHolder;

class CalendarPageListener implements CalendarHolder.OnPageChangeListener {
    final SharedCalendarBrowser owner;
    CalendarPageListener(SharedCalendarBrowser owner){
        this.owner = owner;
    }

    @Override
    public void onPageClicked(float f, float f1) {}


    @Override
    public void onPageScrollStateChanged(int i) {}


    @Override
    public void onPageScrolled(int i, float f, int j) {}

    @Override
    public void onPageSelected(int i) {
        // A negative index skips the adapter update, but handleRequestDone still receives it.
        if (i >= 0)
            this.owner.pagerAdapter.setSelectedPosition(i);
        this.owner.handleRequestDone(i);
    }

    @Override
    public void onPageSizeChanged(int i, int j) {}

    @Override
    public void onPageUpdated() {}
}
