package com.brilaro.PhotoMemes.engine;

class SamsungChecker$1
    implements Runnable
{

    final SamsungChecker owner;

    SamsungChecker$1(SamsungChecker owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // Defers start to whenever this runnable is posted or run.
        owner.start();
    }
}
