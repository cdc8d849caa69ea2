/*
 * Only a holder for the listener that receives a loaded model.
 */
package com.brilaro.PhotoMemes.model;

/**
 * A model loaded once, off the main thread, and handed over whole when ready.
 */
public class TransientModel {

	public interface UpdateListener<T> {
		void onModelLoaded(T model);
	}
}
