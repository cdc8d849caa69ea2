/*
 * Runnable that calls start on owner, which must be assigned before it runs.
 */
package com.brilaro.PhotoMemes.engine;

class UserChecker$1
    implements Runnable
{

    UserChecker owner;

    @Override
    public void run()
    {
        owner.start();
    }
}
