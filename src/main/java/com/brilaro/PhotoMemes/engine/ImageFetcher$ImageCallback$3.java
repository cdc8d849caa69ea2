/*
 * Job whose arguments are a result holder, a url and a save flag; when the flag is true the
 * holder's bytes are written through ImageFetcher.saveThumbnail. It then clears the holder's bytes
 * and bitmap and the first two arguments, so the holder must be non-null.
 */
package com.brilaro.PhotoMemes.engine;

import com.brilaro.PhotoMemes.sync.MyJob;

class ImageFetcher$ImageCallback$3 extends MyJob<Object>
{

    final ImageFetcher.ImageCallback callback;

    ImageFetcher$ImageCallback$3(ImageFetcher.ImageCallback callback, Object... objects)
    {
        super(objects);
        this.callback = callback;
    }

    @Override
    public void run()
    {
        ImageFetcher.ResultHolder result = (ImageFetcher.ResultHolder) args[0];
        String url = (String) args[1];
        if (((Boolean) args[2]).booleanValue())
            ImageFetcher.saveThumbnail(url, null, result.bytes);
        result.bytes = null;
        result.bitmap = null;
        args[0] = null;
        args[1] = null;
    }
}
