/*
 * Process-wide registry created by init and read through getInstance, which returns null until
 * init runs. It holds one MonthCache per calendar id, a lazily built PageCache, the calendar
 * template store, a CalendarCache and picker models keyed by hash code. As the sync listener, it
 * routes server notices to those caches or, once initHub has built it, to the ShareModel; before
 * initHub those forwarding callbacks do nothing. A main-thread tick scheduled just after each
 * midnight refreshes every month cache when the date has changed.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.SparseArrayCompat;

import com.brilaro.PhotoMemes.engine.CalendarCache;
import com.brilaro.PhotoMemes.sync.SyncManager;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelRegistry implements CalendarModel.SyncListener{
	/**
	 * init replaces any earlier instance; nothing else assigns this field.
	 */
	private static ModelRegistry instance=null;
	private Context context=null;
	private final SparseArrayCompat<CursorModel> views=new SparseArrayCompat<CursorModel>();
	private CalendarTemplateModel calendars=null;
	PageCache dataStore=null;
	final CalendarCache engine;
	private ShareModel syncHandler;
	private SyncManager syncManager;
	/**
	 * Current date packed as year*10000+month*100+day; -1 until the first schedule.
	 */
	private int today=-1;
	private final Handler handler=new Handler(Looper.getMainLooper());
	final LongSparseArray<MonthCache>models;
	/**
	 * Static and shared by every instance; slot 0 stays null until getMinuteLabels fills all 61.
	 */
	private static String[]minuteLabels=null;
	private Runnable midnightTick=null;

	private ModelRegistry(Context context){
		this.context=context.getApplicationContext();
		models=new LongSparseArray<MonthCache>();
		minuteLabels=new String[61];
		minuteLabels[0]=null;
		engine=new CalendarCache(this.context);
		today=-1;
		// Each tick refreshes the models when the day changed and schedules the next one.
		midnightTick=new ModelCache$1(this);
		// Built here so that calendars is non-null for getOrCreateModel and onEntryAdded, which
		// use it directly.
		getCalendarStore(null);
		scheduleMidnightRefresh();
	}

	public static ModelRegistry getInstance(){
		return instance;
	}

	public static ModelRegistry init(Context context){
		instance=new ModelRegistry(context);
		return instance;
	}

	/**
	 * With a calendar id, only that month cache is marked dirty and, when reload is set, reopened;
	 * with -1 every cache is marked but none is reopened. The page cache then gets the month as a
	 * day key with zero day digits, monthKey*100, or 0 for a non-positive month.
	 */
	private void applyChange(long calendarId,int monthKey,boolean preserve,boolean reload){
		if(calendarId!=-1){
			MonthCache model=models.get(calendarId);
			if(model!=null){
				model.markMonthDirty(monthKey,preserve);
				if(reload){
					model.openMonth(monthKey,false);
				}
			}
		}else{
			MonthCache model;
			int size=models.size();
			long _calId;
			for(int n=0;n<size;n++){
				_calId=models.keyAt(n);
				model=models.get(_calId);
				model.markMonthDirty(monthKey,preserve);
			}
		}
		if(monthKey>0){
			monthKey=monthKey*100;
		}else{
			monthKey=0;
		}
		if(dataStore!=null){
			dataStore.refresh(monthKey,calendarId,preserve);
		}
	}

	public Bundle fetchBundle(long calendarId,boolean days){
		return engine.getStats(calendarId,days);
	}

	/**
	 * getModel(long) builds a cache on demand, whereas getModel(int) only reads registered picker
	 * models.
	 */
	public MonthCache getModel(long calendarId){
		return getOrCreateModel(calendarId,true);
	}

	public CalendarTemplateModel getCalendarStore(BaseModel.Listener listener){
		if(calendars==null){
			calendars=new CalendarTemplateModel(null,context);
		}
		if(listener!=null){
			calendars.addListener(listener);
		}
		return calendars;
	}

	public CursorModel getView(int hashcode){
		return views.get(hashcode);
	}

	/**
	 * The picker model one activity registered with addView and hands to the next by its hash code.
	 */
	public CursorModel getModel(int hashcode){
		return views.get(hashcode);
	}

	/**
	 * A positive day drops that day from one calendar. Otherwise every day is invalidated, and the
	 * month caches matching calendar (all of them for -1) are cleared only when a PageCache
	 * already exists, since that loop sits inside its check.
	 */
	public void updateSelection(int day,long calendar){
		if(day>0){
			MonthCache model=models.get(calendar);
			if(model!=null){
				model.removeDay(day);
			}
			if(dataStore!=null){
				dataStore.invalidate(day,calendar);
			}
		}else{
			if(dataStore!=null){
				dataStore.invalidate(-1,calendar);
				MonthCache model;
				long calId;
				int size=models.size();
				for(int n=0;n<size;n++){
					calId=models.keyAt(n);
					model=models.get(calId);
					if(calendar==-1||calendar==model.getCalendarId()){
						model.removeDay(-1);
					}
				}
			}
		}
	}

	public void updateSets(int day,HashSet<Long>photoIds,HashSet<Long>mediaIds,long calendar){
		// Removes the photo ids from that day in the calendar's cache and the media ids from the
		// PageCache.
		MonthCache model=models.get(calendar);
		if(model!=null){			
			model.removeDays(photoIds,day);
		}
		if(dataStore!=null){
			dataStore.removeIds(mediaIds,true);
		}
	}	

	@Override
	public void onChangesReceived(Bundle data){
		if(syncHandler!=null){
			syncHandler.applyChanges(data);
		}
	}

	/**
	 * Keyed by hashCode, so adding the same model again replaces it, and removeView takes the same
	 * code.
	 */
	public void addView(CursorModel model){
		views.put(model.hashCode(),model);
	}

	/**
	 * Wires the ShareModel and SyncManager both ways: the manager uses the handler as its source,
	 * and the handler reports to the manager.
	 */
	public void initHub(CalendarModel calendars){
		syncHandler=new ShareModel(context,calendars);
		syncManager=new SyncManager(context);
		syncManager.setSource(syncHandler);
		syncHandler.setSyncListener(syncManager);
	}

	@Override
	public void onMessage(String data){
		if(syncHandler!=null){
			syncHandler.deleteCalendar(data);
		}
	}

	@Override
	public void onIdsChanged(HashSet<String> ids){

	}

	@Override
	public void onEntryAdded(JSONObject jData){
		String sCalendarId=jData!=null?MemeUtils.optStringOrNull(jData,"calendar"):null;
		MonthCache model;
		long calendarId;
		if(sCalendarId!=null){
			calendarId=Long.valueOf(sCalendarId);
			model=models.get(calendarId);
			if(model!=null){
				CalendarInfo ce=calendars.findEntry(calendarId);
				// For a calendar with shares, the day and id change lists are removed from jData
				// itself, so the PageCache below also receives the trimmed object.
				if(ce!=null&&ce.shareCount>0){
					if(jData.has("new_days")){
						jData.remove("new_days");
					}if(jData.has("update_days")){
						jData.remove("update_days");
					}
					if(jData.has("new_ids")){
						jData.remove("new_ids");
					}
					if(jData.has("update_ids")){
						jData.remove("update_ids");
					}
				}
				model.applyChanges(jData);
			}
		}else{

			// With no calendar field, every cache applies the data.
			int size=models.size();
			long _calId;
			for(int n=0;n<size;n++){
				_calId=models.keyAt(n);
				model=models.get(_calId);
				model.applyChanges(jData);
			}
		}
		if(dataStore!=null){
			dataStore.applyServerResponse(jData);
		}
	}

	@Override
	public void onEntryDeleted(JSONObject jData){}

	@Override
	public void onRequestData(JSONObject jData,String sData){
		if(syncHandler!=null){
			syncHandler.loadFollowers(jData,sData);
		}
	}

	@Override
	public void onEntryUpdated(JSONObject jData,String sData){
		if(syncHandler!=null){
			syncHandler.loadShareData(jData,sData);
		}
	}

	public ShareModel getSyncHandler(){
		return syncHandler;
	}

	public SyncManager getSyncManager(){
		return syncManager;
	}

	/**
	 * Creates a cache only when account is true and the calendar exists and is neither deleted nor
	 * hidden; otherwise returns the existing cache or null.
	 */
	public MonthCache getOrCreateModel(long calendarId,boolean account){
		MonthCache model=models.get(calendarId);
		if(model==null&&account){
			CalendarInfo ci=calendars.findEntry(calendarId);
			if(ci!=null&&!ci.deleted&&!ci.hidden){
				model=new MonthCache(context,calendarId,ci.showAllOwners);
				models.put(calendarId,model);
			}
		}
		return model;
	}

	@Override
	public void onCalendarChanged(JSONObject data){
		// Missing fields become -1 for both id and day before the engine is invalidated.
		String calendarId=data!=null?MemeUtils.optStringOrNull(data,"calendar"):null;
		int dayKey=data!=null?data.optInt("day",-1):-1;
		long nId=calendarId!=null?Long.valueOf(calendarId):-1;
		if(engine!=null){
			engine.invalidate(nId,dayKey);
		}
	}

	public void removeView(int hashcode){
		views.remove(hashcode);
	}

	public void refreshDay(int day,long calendarId){
		if(calendarId!=-1){
			MonthCache model=models.get(calendarId);
			if(model!=null){
				// today/100 drops the day digits, giving the current month key; after the caches,
				// the whole PageCache is cleared.
				model.evictExcept(day,today/100);
			}
		}else{
			MonthCache model;
			int size=models.size();
			long calId;
			for(int n=0;n<size;n++){
				calId=models.keyAt(n);
				model=models.get(calId);
				model.evictExcept(day,today/100);
			}
		}
		if(dataStore!=null){
			dataStore.clearAll(true);
		}
	}

	public void removeModel(long calendarId){
		MonthCache model=models.get(calendarId);
		if(model!=null){
			model.clearCache();
			models.remove(calendarId);
		}
		if(dataStore!=null){
			dataStore.removeCalendar(calendarId);
		}
	}

	public CalendarCache getEngine(){
		return engine;
	}

	@Override
	public void onPhotostreamUpdated(JSONObject msgData){
		JSONArray jChanges=msgData.optJSONArray("change");
		if(jChanges!=null&&jChanges.length()>0){
			boolean preserve;
			int month;
			int len=jChanges.length();
			JSONObject jItem;
			long calendarId;
			String sCalendar;
			boolean full;
			for(int n=0;n<len;n++){
				jItem=jChanges.optJSONObject(n);
				if(jItem!=null){
					sCalendar=MemeUtils.optStringOrNull(jItem,"calendar");
					month=jItem.optInt("month",-1);
					// A change triggers a reopen when it is the only one or carries max. preserve
					// is always true, and a missing calendar means every cache, which applyChange
					// marks but does not reopen.
					full=len==1||jItem.optBoolean("max",false);
					preserve=true;
					calendarId=sCalendar!=null?Long.valueOf(sCalendar):-1;
					applyChange(calendarId,month,preserve,full);
				}
			}
		}
	}

	public void scheduleMidnightRefresh(){
		long now_ms=System.currentTimeMillis();
		Calendar calendar=GregorianCalendar.getInstance();
		calendar.setTimeInMillis(now_ms);
		int year=calendar.get(Calendar.YEAR);
		int month=calendar.get(Calendar.MONTH);
		int day=calendar.get(Calendar.DATE);
		// month+1 because Calendar.MONTH counts from zero.
		int dcoy=(year*100+month+1)*100+day;
		// The first call only records the date; later calls refresh all caches when the date
		// differs.
		if(today==-1){
			today=dcoy;
		}else if(today!=dcoy){
			today=dcoy;
			refreshAll();
		}
		calendar.add(Calendar.DATE,1);
		// Targets 00:00:01 of the next local day; removeCallbacks first keeps a single tick
		// pending.
		calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),0,0,1);
		long next_ms=calendar.getTimeInMillis();
		handler.removeCallbacks(midnightTick);
		handler.postDelayed(midnightTick,next_ms-now_ms);
	}

	@Override
	public void notifyCalendarList(JSONObject jData){
		if(calendars!=null){
			calendars.handleOutdated(jData);
		}
	}

	@Override
	public void notifyMetaDone(JSONObject jData){
		// Runs processDirty on the main thread.
		handler.post(() -> {
				if(calendars!=null){
					calendars.processDirty();
				}
		});
	}

	public String[]getMinuteLabels(){
		// Fills all 61 labels, each the number followed by a double prime, the first time slot 0
		// is null.
		if(minuteLabels[0]==null){
			for(int n=0;n<61;n++){
				minuteLabels[n]=String.format(Locale.US,"%d%s",n,"\u2033");
			}
		}
		return minuteLabels;
	}

	/**
	 * Created on the first call; the other methods skip the PageCache until then.
	 */
	public PageCache getDataStore(){
		if(dataStore==null){
			dataStore=new PageCache(context);
		}
		return dataStore;
	}

	@Override
	public void onShareChanged(JSONObject data){
		if(syncHandler!=null){
			syncHandler.onShareNotification(data);
		}
	}

	@Override
	public void onShareChanged2(JSONObject data){
		if(syncHandler!=null){
			syncHandler.onCalendarError(data);
		}
	}

	/** The friend list changed: the months filtered by their owners are read again. */
	public void onFriendListReady(){
		handler.post(new ModelCache$2(this));
	}

	public void refreshAll(){
		int size=models.size();
		long _calId;
		MonthCache model;
		for(int n=0;n<size;n++){
			_calId=models.keyAt(n);
			model=models.get(_calId);
			model.refreshAll();
		}
	}

	public void setCalendarFlag(final long calendarId,final boolean flag){
		if(calendars!=null){
			calendars.refreshAsync(calendarId,flag);
		}
	}

	@Override
	public void onSkinChanged(JSONObject jData){
		if(syncHandler!=null){
			syncHandler.onMediaCalendar(jData);
		}
	}

	@Override
	public void notifyPoll(JSONObject ack){
		// Only an ack holding a data object reaches the application.
		JSONObject data=ack!=null?ack.optJSONObject("data"):null;
		if(data!=null){
			getEngine().getApplication().applyPollData(data);
		}
	}

	@Override
	public void notifyFailed(JSONObject jData){
		if(syncHandler!=null){
			syncHandler.dispatchUpdate(jData);
		}
	}

	@Override
	public void notifyAck(JSONObject ack){}

	@Override
	public void notifyHup(JSONObject data){}

	@Override
	public void onEntryRemoved(JSONObject jData,String sData){}

	@Override
	public void notifyAcceptChanged(JSONObject notification){
		if(syncHandler!=null){
			syncHandler.onShareResponse(notification);
		}
	}

	@Override
	public void notifySyncDone(JSONObject notification){
		if(syncHandler!=null){
			syncHandler.onShareBlockResponse(notification);
		}
	}

	@Override
	public void notifyNewCalendar(JSONObject data){
		if(syncHandler!=null){
			syncHandler.onCalendarUpdate(data);
		}
	}

	@Override
	public void notifyListChanged(JSONObject data){
		if(syncHandler!=null){
			syncHandler.dispatchToModels(data);
		}
	}
}
