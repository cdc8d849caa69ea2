/*
 * Declares the controls a sync worker offers: start, sync by key, sync with data or with two
 * flags, cancel and reset.
 */
package com.brilaro.PhotoMemes.sync;

import org.json.JSONObject;

public interface SyncControl
{

    public abstract void cancel();

    public abstract void reset();

    public abstract void start();

    public abstract void sync(String key);

    public abstract void syncWithData(String key, JSONObject data);

    public abstract void syncWithFlags(String key, boolean immediate, boolean deferred);
}
