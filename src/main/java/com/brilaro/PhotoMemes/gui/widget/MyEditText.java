/*
 * Intercepts the release of the back and enter keys before the input method handles them, reports
 * each one to an optional observer, and then lets the key continue through normal dispatch.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class MyEditText extends EditText {

	private ImeKeyObserver observer;
	
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    // Only the release is reported, so each press of back or enter gives one callback rather
	    // than one for down and one for up.
	    if (event.getAction() == KeyEvent.ACTION_UP)
	    {
	        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER) {
	        	if (observer != null)
	        		observer.onImeKey(keyCode, event);
	        	// Returning false leaves the key unconsumed, so normal handling of back and enter
	        	// still runs after the observer, and also runs when no observer is set.
	        	return false;
	        }
	    }         
	     return super.onKeyPreIme(keyCode, event);
	}

	public void setObserver(ImeKeyObserver imeKeyObserver) {
		observer = imeKeyObserver;
	}
	
	
	public interface ImeKeyObserver {
        /**
         * Notify when the user clicks specific key when editing  
         */
        public void onImeKey(int keyCode, KeyEvent event);
    }
}
