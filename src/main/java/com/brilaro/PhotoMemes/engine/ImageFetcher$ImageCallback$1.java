/*
 * Runnable that calls notifyCallbacks on its ImageCallback with that callback's own url and kind.
 */
package com.brilaro.PhotoMemes.engine;

class ImageFetcher$ImageCallback$1
    implements Runnable
{

    final ImageFetcher.ImageCallback callback;

    ImageFetcher$ImageCallback$1(ImageFetcher.ImageCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.notifyCallbacks(callback.url, callback.kind);
    }
}
