/*
 * Home-button click handler. It plays sound 0, then toggles the menu on the main calendar screen,
 * refreshes the menu helper on any other BaseActivity, and otherwise navigates home through
 * goHome.
 */
package com.brilaro.PhotoMemes.util;

import android.app.Activity;
import android.view.View;

import com.brilaro.PhotoMemes.gui.BaseActivity;
import com.brilaro.PhotoMemes.gui.PhotoCalendarMain;

class HomeClickListener
    implements android.view.View.OnClickListener
{

    HomeClickListener(ActionBarCompat actionbar)
    {
        this.actionbar = actionbar;
    }

    public void onClick(View v)
    {
        SoundPlayer.getInstance().playSound(0);
        Activity activity = (Activity)this.actionbar.activityRef.get();
        // Checked first, so the main screen toggles its menu even if it is also a BaseActivity.
        if (activity instanceof PhotoCalendarMain)
            ((PhotoCalendarMain)activity).toggleMenu();
        else if (activity instanceof BaseActivity)
            ((BaseActivity)activity).refreshMenuHelper();
        else
            this.actionbar.goHome();
    }

    ActionBarCompat actionbar;

}
