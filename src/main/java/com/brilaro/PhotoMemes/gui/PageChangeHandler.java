/*
 * Keeps PhotoCalendarMain's current fragment, calendar id and type in step with the selected pager
 * page, and redraws the page control and weather layout when the pager is resized; the scroll,
 * click and update callbacks do nothing.
 */
package com.brilaro.PhotoMemes.gui;

import android.support.v4.app.Fragment;
import android.support.v4.view.CalendarHolder;

class PageChangeHandler implements CalendarHolder.OnPageChangeListener {
    final PhotoCalendarMain main;

    PageChangeHandler(PhotoCalendarMain cal) {
        this.main = cal;
    }

    @Override
    public void onPageScrolled(int pos, float ofs, int px) {
    }

    @Override
    public void onPageClicked(float x, float y) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int pos) {
        // Negative positions and pages whose fragment is not available are ignored; the fragment
        // is cast to MonthCalendarFragment, so every page must hold one.
        if (pos >= 0) {
            Fragment fr = main.pagerAdapter.getFragmentAt(pos);
            if (fr != null) {
                main.currentFragment = (MonthCalendarFragment) fr;

                // currentFragment changes even when its calendar id is -1, but the adapter's
                // calendar, the type, the id and the page control change only for other ids.
                if (this.main.currentFragment.getCalendarId() != -1L) {
                    main.pagerAdapter.setCurrentCalendar(this.main.currentFragment.getCalendarId());
                    main.calendarType = this.main.currentFragment.getCalendarType();
                    main.calendarId = this.main.currentFragment.getCalendarId();
                    main.refreshToday();
                    main.updatePageControl(pos);
                }
            }
        }
    }

    @Override
    public void onPageSizeChanged(int width, int height) {
        // Passes -1 instead of a page position, then invalidates the weather layout so it redraws
        // at the new size.
        main.updatePageControl(-1);
        main.weatherLayout.invalidate();
    }

    @Override
    public void onPageUpdated() {
    }
}
