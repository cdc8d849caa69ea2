/*
 * Title click handler: when the activity is a BaseActivity it calls onSyncFinished; otherwise the
 * tap does nothing.
 */
package com.brilaro.PhotoMemes.util;

import android.app.Activity;
import android.view.View;

import com.brilaro.PhotoMemes.gui.BaseActivity;

class TitleClickListener
    implements android.view.View.OnClickListener
{

    TitleClickListener(ActionBarCompat actionbar)
    {
        this.actionbar = actionbar;
    }

    public void onClick(View view)
    {
        // The activity is read through the weak reference on each click.
        Object obj = (Activity)actionbar.activityRef.get();
        if (!(obj instanceof BaseActivity))
            return;
        ((BaseActivity)obj).onSyncFinished();
    }

    ActionBarCompat actionbar;
}
