/*
 * Runnable that hands a loaded result to onBitmapLoaded with the callback's url and kind, or, when
 * the result is null, only calls notifyCallbacks with the same values.
 */
package com.brilaro.PhotoMemes.engine;

class ImageFetcher$ImageCallback$2
    implements Runnable
{

    final ImageFetcher.ImageCallback callback;
    final ImageFetcher.ResultHolder result;

    ImageFetcher$ImageCallback$2(ImageFetcher.ImageCallback callback, ImageFetcher.ResultHolder result)
    {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run()
    {
        if (result != null)
        {
            callback.onBitmapLoaded(callback.url, callback.kind, result);
        } else
        {
            callback.notifyCallbacks(callback.url, callback.kind);
        }
    }
}
