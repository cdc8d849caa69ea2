/*
 * Keeps a registry of contexts held weakly by name and a queue of pending requests per request id,
 * and routes handler messages to activities through them. registerContext stores a context, while
 * registerPending queues a token under a request id and ties that token to a context name.
 * dispatchPendingMessage takes the oldest token for the message code and posts the message to that
 * context's handler if it is a BaseActivity that is not finishing. Entries whose context has been
 * collected are dropped when they are looked up or broadcast to, and every map access runs under
 * the application's monitor.
 */
package com.brilaro.Android.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.brilaro.PhotoMemes.gui.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class FingertipApplication extends Application {
	// Fields
	protected int trimCounter = 0;
	private final HashMap<String, WeakReference<Context>> weakContextsByName = new HashMap<String, WeakReference<Context>>();
	private final HashMap<Integer, LinkedList<String>> tokenByRequestId = new HashMap<Integer, LinkedList<String>>();
	/**
	 * A pending request maps request id to its tokens in request order, then token to context
	 * name; both entries must exist for a reply to be delivered.
	 */
	private final HashMap<String, String> contextNameByToken = new HashMap<String, String>();

	// Methods
	public synchronized Context getContextByName(String name) {
		// A null return means the name was never registered or its context was collected; a
		// cleared reference is pruned on the way.
		WeakReference<Context> weakRef = weakContextsByName.get(name);
		if (weakRef == null) {
			return null;
		}
		Context context = weakRef.get();
		if (context == null) {
			weakContextsByName.remove(name);
		}
		return context;
	}

	public synchronized void sendToAllActivities(int what, int arg1, int arg2,
			Object obj) {
		// Dead names are gathered and removed after the loop, since removing from the map while
		// iterating its key set would throw ConcurrentModificationException.
		ArrayList<String> removals = new ArrayList<String>();
		for (String name : weakContextsByName.keySet()) {
			WeakReference<Context> weakRef = weakContextsByName.get(name);
			if (weakRef != null) {
				Context context = weakRef.get();
				if (context == null) {
					removals.add(name);
				} else if (context instanceof BaseActivity) {
					BaseActivity activity = (BaseActivity) context;
					if (!activity.isFinishing()) {
						Handler handler = activity.getHandler();
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage(what,
									arg1, arg2, obj));
						}
					}
				}
			}
		}
		for (String key : removals) {
			weakContextsByName.remove(key);
		}
	}

	protected synchronized void registerPending(int requestId, String token,
			String contextName) {
		LinkedList<String> tokens = tokenByRequestId.get(requestId);
		if (tokens == null) {
			tokens = new LinkedList<String>();
			tokenByRequestId.put(requestId, tokens);
		}
		// Queuing one token twice under a request id leaves two list entries but one name mapping,
		// so the second poll finds no name and is dropped.
		tokens.add(token);
		contextNameByToken.put(token, contextName);
	}

	public synchronized void registerContext(String name, Context context) {
		WeakReference<Context> weakRef = new WeakReference<Context>(context);
		weakContextsByName.put(name, weakRef);
	}

	protected synchronized void unregisterPending(int requestId, String token,
			String contextName) {
		LinkedList<String> tokens = tokenByRequestId.get(requestId);
		if (tokens != null) {
			// Removes only the first matching occurrence of the token.
			tokens.remove(token);
		}
		contextNameByToken.remove(token);
	}

	/**
	 * True once the token has been delivered or unregistered, or was never registered.
	 */
	public synchronized boolean isUnregistered(String token) {
		return contextNameByToken == null
				|| !contextNameByToken.containsKey(token);
	}

	public synchronized void dispatchPendingMessage(int what, int arg1,
			int arg2, Object obj) {
		// The message code doubles as the request id; requests of one code are answered in the
		// order they were made, and each pending request is consumed once: both entries are
		// removed before delivery.
		LinkedList<String> tokens = tokenByRequestId.get(what);
		// An empty or absent queue yields null, so only then can the broadcast branch run; a
		// polled token without a name sends nothing.
		String token = tokens != null ? tokens.poll() : null;
		if (token != null) {
			String contextName = contextNameByToken.get(token);
			if (contextName != null) {
				contextNameByToken.remove(token);
				// Re-entering a synchronized method on the same object is allowed, and this lookup
				// also prunes a collected context.
				Context context = getContextByName(contextName);
				if (context != null) {
					if (context instanceof BaseActivity) {
						BaseActivity activity = (BaseActivity) context;
						if (!activity.isFinishing()) {
							Handler handler = activity.getHandler();
							handler.sendMessage(handler.obtainMessage(what,
									arg1, arg2, obj));
						}
					}
				}
			}
		} else if (what == 200000) {
			// Messages with this code and no pending request go to every live activity
			this.sendToAllActivities(what, arg1, arg2, obj);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
}
