/*
 * Runnable that calls start on the held LicenseChecker when it runs.
 */
package com.brilaro.PhotoMemes.engine;

class SamsungChecker$1
    implements Runnable
{

    final LicenseChecker owner;

    SamsungChecker$1(LicenseChecker owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.start();
    }
}
