/*
 * On click, opens the owner's month picker with the value stored in the clicked view's tag. The
 * tag must be a non-null Integer, or the cast or unboxing throws.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class TagClickListener implements View.OnClickListener
{
    final SingleCalendarActivity owner;
    TagClickListener(SingleCalendarActivity singleCalendarActivity){
        this.owner = singleCalendarActivity;
    }

    @Override
    public void onClick(View paramView)
    {
        this.owner.showMonthPicker(((Integer)paramView.getTag()).intValue());
    }
}
