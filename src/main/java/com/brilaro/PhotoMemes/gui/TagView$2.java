package com.brilaro.PhotoMemes.gui;

import com.brilaro.PhotoMemes.sync.MyJob;

/**
 * Job that starts editing the tag named in args[0].
 */
class TagView$2 extends MyJob<String> {
    final TagView tagView;

    TagView$2(TagView tagView, String... objArr) {
        super(objArr);
        this.tagView = tagView;
    }

    @Override
    public void run() {
        tagView.startEditing(args[0]);
    }
}
