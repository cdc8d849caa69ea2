/*
 * Forwards list clicks from a settings detail screen to that screen's controller. It looks the
 * item up by its adapter position and skips items not marked clickable.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;
import android.widget.AdapterView;

import com.brilaro.PhotoMemes.engine.SettingItem;

class SettingDetailItemClickListener implements AdapterView.OnItemClickListener
{
    final SettingDetailActivity activity;
    SettingDetailItemClickListener(SettingDetailActivity act_)
    {
        activity = act_;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        SettingItem clickedItem = (SettingItem)activity.items.get(position);
        if (clickedItem.clickable)
            activity.controller.onItemClick(clickedItem, position);
    }
}
