/*
 * On click, flips the owner's flipView to the current page plus one, so each click moves forward
 * exactly one page.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class NextPageListener implements View.OnClickListener
{
    final SingleCalendarActivity owner;
    NextPageListener(SingleCalendarActivity singleCalendarActivity){
        this.owner = singleCalendarActivity;
    }

    @Override
    public void onClick(View paramView)
    {
        int i = this.owner.flipView.getCurrentPage() + 1;
        this.owner.flipView.flipTo(i);
    }
}
