package com.brilaro.PhotoMemes.gui;

import com.brilaro.PhotoMemes.sync.MyJob;

/**
 * Job that removes a tag; args must be the old name then the type as an Integer.
 */
class TagView$1 extends MyJob<Object> {
    final TagView tagView;

    TagView$1(TagView tagView, Object... objArr) {
        super(objArr);
        this.tagView = tagView;
    }

    @Override
    public void run() {
        String oldName = (String) args[0];
        int type = (Integer) args[1];
        tagView.removeTag(type, oldName);
    }
}
