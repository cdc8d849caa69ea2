/*
 * Abstract base for the app's data models: it keeps loading and valid flags, a set of listeners
 * and a ModelHandler on the main looper. Subclasses receive results as onUpdate, onError or
 * onReady calls delivered through that handler. They report progress with setPending, which
 * forwards to notifyListeners, and they end with finish, which calls onFinished on each listener.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brilaro.PhotoMemes.engine.DataHolder;

import java.util.HashSet;

public abstract class BaseModel{
	final Context context;
	static final Integer[] DAYS_OF_MONTH={
		1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31};
	int requestId=0;
	boolean valid;
	String pendingTag;
	/**
	 * A set, so a listener added twice is kept once and called once; callbacks run in no fixed
	 * order.
	 */
	private final HashSet<Listener>listeners=new HashSet<>();	
	boolean loading;
	/**
	 * Bound to the main looper, so the abstract callbacks it dispatches run on the UI thread;
	 * release sets it to null.
	 */
	Handler handler=new ModelHandler(this,Looper.getMainLooper());
	
	public abstract void onError(Object data);	
	
	public abstract void onReady(Object data);
	
	public abstract void onUpdate(Object data);

	public BaseModel(Context context){
		this.context=context;
		loading=false;
		valid=true;
		pendingTag=null;
	}

	public void onStart(){}

	/**
	 * A null listener detaches every listener.
	 */
	public void addListener(Listener l){
		if(l==null){
			listeners.clear();
		}else{
			listeners.add(l);
		}
	}
	public void notifyListeners(boolean more,Object data){
		if(listeners.size()>0){
			for(Listener l:listeners){
				l.onNotify(this,more,data);
			}
		}
	}

	public void removeListener(Listener l){
		listeners.remove(l);
	}

	public boolean isLoading(){
		return loading;
	}

	public void reset(boolean next){
		valid=true;
		loading=false;
	}

	public boolean isValid(){
		return valid;
	}

	/**
	 * Listeners get a new DataHolder when notify is false and null when it is true; the model then
	 * stays invalid until reset or setState(true).
	 */
	public void finish(boolean notify){
		loading=false;
		valid=false;
		DataHolder data=!notify?new DataHolder():null;
		if(listeners.size()>0){
			for(Listener l:listeners){
				l.onFinished(this,data);
			}
		}
	}

	/**
	 * Tells the listeners the model has its data (ok) or failed.
	 */
	public void notifyUpdate(boolean ok){
		finish(ok);
	}

	/**
	 * Marks a request as on its way (or done) and tells the listeners.
	 */
	public void setPending(boolean pending){
		loading=pending;
		notifyListeners(pending,null);
	}

	public void setState(boolean state){
		valid=state;
	}

	public void onStop(){}

	void release(){
		listeners.clear();
		handler=null;
	}

	public boolean isRefreshable(){
		return false;
	}

	public interface Listener{
		void onFinished(BaseModel model,DataHolder data);

		void onNotify(BaseModel model,boolean loaded,Object data);
	}
}
