package com.brilaro.PhotoMemes.gui;

import com.brilaro.PhotoMemes.sync.MyJob;

/**
 * Job that refreshes the tag list and scrolls it to the position in args[0].
 */
class TagView$10 extends MyJob<Integer> {
    final TagView tagView;

    TagView$10(TagView tagView, Integer... tags) {
        super(tags);
        this.tagView = tagView;
    }

    @Override
    public void run() {
        int position = (args[0]);
        tagView.tagAdapter.notifyDataSetChanged();
        tagView.tagList.smoothScrollToPosition(position);
    }
}
