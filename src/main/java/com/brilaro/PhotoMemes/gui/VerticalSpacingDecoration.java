/*
 * Adds 8 px above and below each timeline item, for lists that scroll vertically.
 */
package com.brilaro.PhotoMemes.gui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class VerticalSpacingDecoration extends RecyclerView.ItemDecoration {
    final TimelineFragment owner;

    VerticalSpacingDecoration(TimelineFragment frag) {
        this.owner = frag;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Raw pixels, not dp, so neighbouring items end up 16 px apart.
        outRect.set(0, 8, 0, 8);
    }
}
