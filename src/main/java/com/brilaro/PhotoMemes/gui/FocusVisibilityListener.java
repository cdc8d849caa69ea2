/*
 * Shows the owning CalendarListView's clear button while the watched view has focus. When focus is
 * lost it hides the button with INVISIBLE, so the button keeps its layout space.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class FocusVisibilityListener implements android.view.View.OnFocusChangeListener
{
    final CalendarListView owner;
    
    FocusVisibilityListener(CalendarListView calendarListView) {
        this.owner = calendarListView;
    }
    
    @Override
    public void onFocusChange(View paramView, boolean paramBoolean)
    {
        if (paramBoolean)
            this.owner.clearButton.setVisibility(View.VISIBLE);
        else
            this.owner.clearButton.setVisibility(View.INVISIBLE);
        
    }
}
