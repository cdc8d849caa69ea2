/*
 * On click, flips the owner's flipView to the current page minus one; on page 0 the value passed
 * to flipTo is -1.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class PreviousPageListener implements View.OnClickListener
{
    final SingleCalendarActivity owner;
    PreviousPageListener(SingleCalendarActivity singleCalendarActivity){
        this.owner = singleCalendarActivity;
    }

    @Override
    public void onClick(View paramView)
    {
        int i = this.owner.flipView.getCurrentPage() - 1;
        this.owner.flipView.flipTo(i);
    }
}
