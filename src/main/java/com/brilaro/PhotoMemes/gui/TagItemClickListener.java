/*
 * Handles a tap in the SearchTagView list by storing the tapped position's tag as the selected
 * tag, then calling confirm on the view.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;
import android.widget.AdapterView;

class TagItemClickListener implements AdapterView.OnItemClickListener {

    final SearchTagView owner;

    TagItemClickListener (SearchTagView dialog) {
        owner = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        owner.selectedTag = owner.model.getTag(position);

        owner.confirm();
    }
}
