package com.brilaro.PhotoMemes.gui;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

class PasswordScreen$4
implements Runnable
{

    final PasswordScreen screen;

    PasswordScreen$4(PasswordScreen passwordscreen)
    {
        super();
        screen = passwordscreen;
    }

    @Override
    public void run()
    {
        // Shakes the holder view for 750 ms using the YoYo animation library.
        YoYo.with(Techniques.Shake).duration(750L).playOn(screen.holderView);
    }
}
