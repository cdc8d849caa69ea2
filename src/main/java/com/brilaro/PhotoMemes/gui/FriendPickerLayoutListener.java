/*
 * Sizes the friend picker grid once its width is known: four columns, with each cell's size
 * computed from the width minus the spacing.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.ViewTreeObserver;

import com.brilaro.PhotoMemes.util.ScreenLayout;

class FriendPickerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final FriendPickerActivity owner;

    FriendPickerLayoutListener(FriendPickerActivity act) {
        this.owner = act;
    }

    @Override
    public void onGlobalLayout() {
        // Runs only while no column count is set, and waits while the width is still 0, so later
        // layout passes leave the grid alone.
        if (owner.adapter.getColumnCount() == 0) {
            int value = owner.gridView.getWidth();
            if (value > 0) {
                // Spacing of 4dp in pixels.
                int columnWidth = (int) (4.0f * ScreenLayout.densityFactor + 0.5);
                final float scale = 4;
                // Five gaps surround four columns; at width 1080 px and density 3 the gap is 12
                // px, giving (1080 - 60) / 4 = 255 px cells.
                value = (value - columnWidth * (scale > 1 ? ((int) scale + 1) : 1)) / (int) scale;
                owner.gridView.setNumColumns((int) scale);
                owner.adapter.setColumnCount((int) scale);
                owner.adapter.setCellSize(value);
            }
        }
    }
}
