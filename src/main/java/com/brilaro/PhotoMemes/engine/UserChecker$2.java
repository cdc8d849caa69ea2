/*
 * Job that calls check on the owner's checker, passing the owner's callback.
 */
package com.brilaro.PhotoMemes.engine;

import com.brilaro.PhotoMemes.sync.MyJob;

class UserChecker$2 extends MyJob<Void>
{

    final UserChecker owner;

    UserChecker$2(UserChecker owner, Void... voids)
    {
        super(voids);
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.checker.check(owner.callback);
    }
}
