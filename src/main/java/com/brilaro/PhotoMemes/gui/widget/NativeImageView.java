/*
 * Each time it draws with no drawable set, calls onToggled(false) on a weakly held observer, then
 * draws normally.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class NativeImageView extends ImageView {

    /**
     * With a weak reference, the view does not keep the observer alive; once the observer is
     * collected, the callbacks stop quietly.
     */
    private WeakReference<ToggleCallback> observerRef = null;
    
    public NativeImageView(Context context) {
		super(context, null);
	}

	public NativeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    public void onDraw(Canvas canvas) {
        // Runs on every draw pass while the view is empty, so the observer may be told several
        // times.
        if (getDrawable() == null && observerRef != null && observerRef.get() != null)
        	observerRef.get().onToggled(false);
        super.onDraw(canvas);
    }

	public void setObserver(ToggleCallback observer) {
	    if (observer != null) observerRef = new WeakReference<ToggleCallback>(observer);
		else observerRef = null;
		
	}
	
}
