/*
 * Acts as a zoomable image view that calls onToggled(false) on a weakly held observer whenever it
 * draws with no drawable, before the normal zoom drawing.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.brilaro.PhotoMemes.imagezoom.ImageViewTouch;

import java.lang.ref.WeakReference;

public class NativeZoomImageView extends ImageViewTouch {

    /**
     * The weak reference lets the observer be collected even while this view exists; after that,
     * onDraw skips the callback.
     */
    private WeakReference<ToggleCallback> observerRef = null;
    
    public NativeZoomImageView(Context context) {
		super(context, null);
	}

	public NativeZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    public void onDraw(Canvas canvas) {
        // This is checked on each draw, so repeated redraws of an empty view repeat the
        // notification.
        if (getDrawable() == null && observerRef != null && observerRef.get() != null)
        	observerRef.get().onToggled(false);
        super.onDraw(canvas);
    }

	public void setObserver(ToggleCallback observer) {
	    if (observer != null) observerRef = new WeakReference<ToggleCallback>(observer);
		else observerRef = null;
		
	}
	
}
