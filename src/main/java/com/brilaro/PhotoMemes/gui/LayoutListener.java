/*
 * Sizes the photo grid once, on the first global layout where the grid has a width, fixing it at
 * four columns of square cells that share the width with five 4dp gaps.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.ViewTreeObserver;

import com.brilaro.PhotoMemes.util.ScreenLayout;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final PhotoPickerActivity activity;

    LayoutListener(PhotoPickerActivity act) {
        this.activity = act;
    }

    @Override
    public void onGlobalLayout() {
        // A column count of 0 means not yet sized, and after setColumnCount(4) later layouts do
        // nothing. For example, a width of 1080 at density 3 gives a 12 px gap and cells of (1080
        // - 60) / 4 = 255 px.
        if (this.activity.adapter.getColumnCount() == 0) {
            int width = this.activity.gridView.getWidth();
            if (width > 0) {
                float density = ScreenLayout.densityFactor;
                int multiplier = 4;
                int gap = (int) (4 * density + 0.5);
                width = (width - ((1 + multiplier) * gap)) / multiplier;
                this.activity.gridView.setNumColumns(4);
                this.activity.adapter.setColumnCount(4);
                this.activity.adapter.setCellSize(width);
            }
        }
    }
}
