/*
 * Handler bound to a PhotoGalleryAdapter whose handleMessage matches no message codes, so every
 * message goes straight to the base Handler handling.
 */
package com.brilaro.PhotoMemes.gui;

import android.os.Handler;
import android.os.Message;

class AdapterHandler extends Handler {

	final PhotoGalleryAdapter adapter;
	
	AdapterHandler(PhotoGalleryAdapter adapter) {
		super();
		this.adapter = adapter;
	}
	
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        default:
        	break;
        }
        super.handleMessage(msg);
    }
}
