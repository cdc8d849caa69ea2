/*
 * Routes login screen taps: a tapped field container moves focus to its input, and the forgot view
 * opens the add menu.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class LoginClickListener implements View.OnClickListener {
    final LoginActivity owner;

    LoginClickListener(LoginActivity act) {
        this.owner = act;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity, and any other view is ignored.
        if (v == owner.usernameContainer)
            owner.usernameInput.requestFocus();
        else if (v == owner.passwordContainer)
            owner.passwordInput2.requestFocus();
        else if (v == owner.forgotView) {
            owner.openAddMenu();
        }
    }
}
