/*
 * Main-looper Handler that turns message codes 100, 101 and 102 into its model's onUpdate, onError
 * and onReady, clearing the model's loading flag and pending tag after each; any other code goes
 * to Handler's default handling.
 */
package com.brilaro.PhotoMemes.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ModelHandler extends Handler{
	final BaseModel owner;

	ModelHandler(BaseModel owner,Looper looper){
		super(looper);
		this.owner=owner;
	}

	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
		case 100:
			owner.onUpdate(msg.obj);
			owner.loading=false;
			owner.pendingTag=null;
			break;
		case 101:
			owner.onError(msg.obj);
			owner.loading=false;
			owner.pendingTag=null;
			break;
		case 102:
			owner.onReady(msg.obj);
			owner.loading=false;
			owner.pendingTag=null;
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
