/*
 * Adds 8 px of horizontal space on both sides of each timeline item, for lists that scroll
 * horizontally.
 */
package com.brilaro.PhotoMemes.gui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class HorizontalSpacingDecoration extends RecyclerView.ItemDecoration {
    final TimelineFragment owner;

    HorizontalSpacingDecoration(TimelineFragment frag) {
        this.owner = frag;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Raw pixels, not dp, so adjacent items end up 16 px apart.
        outRect.set(8, 0, 8, 0);
    }
}
