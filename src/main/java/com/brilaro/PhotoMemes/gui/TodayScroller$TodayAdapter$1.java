/*
 * Runnable that looks up the adapter's current item by id, title, time and year. If that position
 * lies within the adapter's count and both the owner and its listener exist, it reports the
 * position to the listener.
 */
package com.brilaro.PhotoMemes.gui;

class TodayScroller$TodayAdapter$1 implements Runnable {
    final TodayScroller.TodayAdapter adapter;

    TodayScroller$TodayAdapter$1(TodayScroller.TodayAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        int pos = adapter.findItemPosition(adapter.currentId, adapter.currentTitle,
                adapter.currentTime, adapter.year);
        int count = this.adapter.getCount();
        if (pos >= 0 && pos < count && this.adapter.owner.get() != null && this.adapter.owner.get().getListener() != null) {
            this.adapter.owner.get().getListener().onPositionChanged(pos);
        }

    }
}
