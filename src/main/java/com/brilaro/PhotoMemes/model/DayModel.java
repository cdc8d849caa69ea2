/*
 * Loads the photo rows of one calendar day and lays them out for an hour-by-hour list. The
 * constructor configures the CursorModel query through loadDay and formats the 24 hour labels.
 * When a cursor arrives, consumeCursor hands it to buildDays, which rebuilds the DayInfo list and
 * the slot list that interleaves hour headers with items. The remaining methods map list positions
 * to items, find items by id, media or path, pick neighbouring items, and fetch server labels
 * lazily into labelCache.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.util.LongSparseArray;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DayModel extends CursorModel implements ImageFetcher.ImageLoadListener{
	private LongSparseArray<String> labelCache;
	private final Calendar calendar;	
	private final ArrayList<DayInfo> dayInfos=new ArrayList<DayInfo>();	
	/**
	 * These fill the selection markers of loadDay in order: calendar id, day key, the status
	 * bound, then the three accepted type values set in the constructor.
	 */
	private final String[] queryArgs=new String[6];
	long calendarId=-1;	
	int dayKey=0;
	// Values <= 0 are negated hour headers, values > 0 are 1-based indexes into dayInfos
	private final ArrayList<Integer> slots=new ArrayList<Integer>();
	private final String[] hourLabels=new String[24];
	boolean needsRefresh=false;
	private boolean filterByAccount=true;
	private static final String[] COLUMNS=new String[]{
		"_id",
		"time",
		"preview",
		"content",
		"media",
		"path",
		"desc",
		"lat",
		"lng",
		"type",
		"label",
		"manual",
		"ctime",
		"weather",
		"h_temp",
		"l_temp",
		"attr",
		"tags",
		"sid",
		"owner"};
	private final String cacheKey;
	public DayModel(Context context,long calendarId,int day,CursorModel.CursorModelListener listener) {
		super(listener,context);
		queryArgs[2]=String.valueOf(65536);
		queryArgs[3]=String.valueOf(0);
		queryArgs[4]=String.valueOf(1);
		queryArgs[5]=String.valueOf(3);
		this.calendar=GregorianCalendar.getInstance();		
		loadDay(calendarId,day);
		// day packs year*10000 + month*100 + day of month; Calendar months start at zero, hence
		// month-1.
		int year=day/10000;
		int month=(day/100)%100;
		int dcoy=day%100;
		calendar.set(year,month-1,dcoy);
		SimpleDateFormat sdf;
		sdf=MemeUtils.getTimeFormat(context);
		for(int n=0;n<24;n++){
			calendar.set(Calendar.HOUR_OF_DAY,n);
			calendar.set(Calendar.MINUTE,0);
			calendar.set(Calendar.SECOND,0);
			hourLabels[n]=sdf.format(calendar.getTime());
		}
		// Until a cursor arrives, the list shows only the 24 hour headers, 0 to -23.
		for(int n=0;n<24;n++){
			slots.add(-n);
		}
		// Locale.US keeps the digits ASCII whatever the device locale.
		cacheKey=String.format(Locale.US,"%d_%d",day,calendarId);
	}
	
	private void loadDay(long calendarId,int dayKey){
		int year=dayKey/10000;
		int month=(dayKey/100)%100;
		int dcoy=dayKey%100;
		calendar.set(year,month-1,dcoy);
		calendar.set(Calendar.MINUTE,0);
		this.dayKey=dayKey;
		queryArgs[0]=String.valueOf(calendarId);
		queryArgs[1]=String.valueOf(dayKey);
		this.calendarId=calendarId;
		CalendarTemplateModel calendars=ModelRegistry.getInstance().getCalendarStore(null);
		// findEntry must find this calendar, since its showAllOwners flag is read directly.
		CalendarInfo ci=calendars.findEntry(calendarId);
		filterByAccount=ci.showAllOwners;
		// When showAllOwners is false, the selection adds the sync handler's owner clause; both
		// forms drop rows with time 2400 and keep only the three listed types. The sort by time,
		// ctime, _id sets the order that the slot layout and getNextDay depend on.
		String query=!filterByAccount?
				"calendar = ? AND day = ? AND time != 2400 AND (status < ? OR status IS NULL) AND " +
				"(type = ? OR type = ? OR type = ? ) AND "+ModelRegistry.getInstance().getSyncHandler().buildOwnerFilter():
			"calendar = ? AND day = ? AND time != 2400 AND (status < ? OR status IS NULL) AND " +
						"(type = ? OR type = ? OR type = ? )";
		configureQuery(PhotoCalendarContract.PhotosTable.contentUri,COLUMNS,query,queryArgs,"time ASC, ctime ASC, _id ASC");
	}
	
	/**
	 * Rebuilds both lists from scratch. slots starts with header 0; a row whose hour is past
	 * prevHour first adds headers for every hour up to its own, and trailing headers run to 23. So
	 * slots holds 24 headers plus one entry per row, and pos equals the row's index in slots.
	 * Example: rows at 0930, 0945 and 1410 give headers 0..-9, item 1 at index 10, item 2 at 11,
	 * headers -10..-14, item 3 at 17, then -15..-23.
	 */
	private synchronized void buildDays(Cursor cursor) {
		dayInfos.clear();
		slots.clear();
		if(cursor.getCount()>0){			
			slots.add(0);
			SimpleDateFormat sdf=MemeUtils.getTimeFormat(appContext);
			UserStore us=CalendarModel.getInstance().getAccountState();
			String owner=null;
			if(us!=null){
				owner=us.getSid();
			}int prevHour=0;
			if(cursor.moveToFirst()){
				int time;
				int hour;
				int new_hour;
				int minute;				
				int pos=1;
				int slot=1;
				do{
					time=cursor.getInt(1);
					String preview=cursor.getString(2);
					String url=cursor.getString(3);
					DayInfo dayInfo=new DayInfo(false);
					long photoId=cursor.getLong(0);
					dayInfo.setId(photoId);
					dayInfo.setTime(time);
					dayInfo.setDay(dayKey);
					dayInfo.setUrl(url);
					dayInfo.setPreview(preview);
					dayInfo.setMedia(cursor.getString(4));
					dayInfo.setPath(cursor.getString(5));
					dayInfo.setDescription(cursor.getString(6));
					dayInfo.setLat(cursor.getDouble(7));
					dayInfo.setLng(cursor.getDouble(8));
					dayInfo.setType(cursor.getInt(9));
					dayInfo.setNote(cursor.getString(10));
					dayInfo.setManual(cursor.getInt(11));
					dayInfo.setCtime(cursor.getInt(12));
					dayInfo.setWeather(cursor.getString(13));
					dayInfo.setHTemp(cursor.getInt(14));
					dayInfo.setLTemp(cursor.getInt(15));
					dayInfo.setCalendar(calendarId);
					String attr=cursor.getString(16);
					if(dayInfo.getType()==3){
						if(attr==null||attr.length()==0){
							attr=dayInfo.getPath();
						}
					}
					dayInfo.setAttr(attr);
					String tags=cursor.getString(17);
					dayInfo.setTagsFromCsv(tags);
					String sid=cursor.getString(18);
					dayInfo.setPostSid(sid);
					String content_owner=cursor.getString(19);
					// Owner is set only for rows from another account; a null owner, SELF_OWNER or
					// the current sid (case-insensitive) leaves it unset.
					if(content_owner!=null&&!content_owner.equalsIgnoreCase("SELF_OWNER")&&(owner==null||!owner.equalsIgnoreCase(content_owner))){
						dayInfo.setOwner(content_owner);
					}
					// For type 3 the second colon-separated field of attr is parsed as the color,
					// with 0 and 0xFF000000 replaced by 0xDE000000, and the preview becomes a
					// resource uri.
					if(dayInfo.getType()==3){						
						String resource=ScreenLayout.toResourceUri(preview);
						String template=attr;
						if(template!=null){
							String[]tmp=template.split(":");
							int action=Integer.parseInt(tmp[1]);
							if(action==0||action==0xFF000000){
								action=0xDE000000;
							}
							dayInfo.setColor(action);
						}
						dayInfo.setNotePrev(resource);
					}
					// Reuses a server label that getLabel already fetched for this photo.
					if(labelCache!=null&&sid!=null){
						dayInfo.setServerUrl(labelCache.get(photoId));
					}
					dayInfos.add(dayInfo);
					hour=time/100;
					minute=time%100;
					calendar.set(Calendar.HOUR_OF_DAY,hour);
					calendar.set(Calendar.MINUTE,minute);
					dayInfo.setLabel(sdf.format(calendar.getTime()));					
					if(hour==prevHour){
						slots.add(slot);
					}else{
						new_hour=prevHour+1;
						while(new_hour<=hour){
							slots.add(-new_hour);
							new_hour++;
							pos++;
						}
						slots.add(slot);
						prevHour=hour;
					}
					dayInfo.setPos(pos);
					pos++;
					slot++;
					// Prefetches thumbnails of uncached type 0 previews; this model is the load
					// listener, but its callbacks ignore the results.
					if(preview!=null&&dayInfo.getType()==0&&
							!ImageFetcher.isCached(preview,true)){
						ImageFetcher.loadImage(preview,Long.valueOf(dayInfo.getMedia()),0,true,this,null,ImageView.ScaleType.CENTER_CROP);
					}
				}while(cursor.moveToNext());
			}
			prevHour++;
			while(prevHour<=23){
				slots.add(-prevHour);
				prevHour++;
			}			
		}else{
			for(int n=0;n<24;n++){
				slots.add(-n);
			}
		}
	}
	
	/**
	 * Answers only for the loaded day. It scans from the end for a match by id, media id or
	 * case-insensitive url, and falls back to the last item's pos; it returns -1 for another day
	 * or an empty list.
	 */
	public int findPosition(long photoId,String path,long media,int day){
		if(day==dayKey){
			int pos=-1;
			DayInfo dayInfo;
			int size=dayInfos.size();
			for(int n=size-1;n>=0;n--){
				dayInfo=dayInfos.get(n);
				if(dayInfo.getId()==photoId||(media!=-1&&media==Long.parseLong(dayInfo.getMedia()))||
						(path!=null&&dayInfo.getUrl().equalsIgnoreCase(path))){
					pos=dayInfo.getPos();
					break;
				}
			}
			if(pos==-1){
				if(size>0){
					dayInfo=dayInfos.get(size-1);
					pos=dayInfo.getPos();
				}
			}
			return pos;
			
		}else{			
			return -1;
		}
	}
	
	/**
	 * dayPos is a slot index. An item slot s yields dayInfos[s-2], the item before it. Headers and
	 * the first item wrap to the last item, or give null when the day has fewer than two items.
	 * Example with three items: slot 3 gives index 1, slot 1 gives index 2.
	 */
	public DayInfo getPreviousDay(int dayPos){
		int pos=slots.get(dayPos);
		pos--;
		if(pos<1){
			pos=dayInfos.size();
			if(pos>1){
				pos--;
			}else{
				pos=-1;
			}
		}else{
			pos--;
		}
		DayInfo dayInfo;
		if(pos>=0){
			dayInfo=dayInfos.get(pos);
		}else{
			dayInfo=null;
		}
		return dayInfo;
	}
	
	public int getSlotCount(){
		return slots.size();
	}
	
	public ArrayList<DayInfo>getDayInfos(){
		return dayInfos;
	}
	
	public String[] getHourLabels(){
		return hourLabels;
	}
	
	public DayInfo getDayById(long photoId){
		if(photoId!=-1){
			DayInfo day;
			int size=dayInfos.size();
			for(int n=size-1;n>=0;n--){
				day=dayInfos.get(n);
				if(day.getId()==photoId){
					return day;
				}
			}
		}
		return null;
	}

	@Override
	public void onReady(Object obj) {}

	@Override
	public void onUpdate(Object obj) {}

	@Override
	public void onError(Object obj) {}
	
	public void resetSeen(){
		for(DayInfo dayInfo:dayInfos){
			dayInfo.setIsNew(0);
		}
	}
	
	/**
	 * Looks in labelCache, then at the item's server url, then in the database by post sid. A
	 * found label is stored on the item and in the cache, which is created on the first hit.
	 */
	public String getLabel(long id){
		String label=null;
		if(labelCache!=null){
			label=labelCache.get(id);
		}
		if(label==null){
			DayInfo item=getDayById(id);
			if(item!=null){
				label=item.getServerUrl();
				if(label==null){
					String sid=item.getPostSid();
					if(sid!=null){
						label=PhotoDatabase.findSiteContent(appContext,sid);
						item.setServerUrl(label);
						if(label!=null){
							if(labelCache==null){
								labelCache=new LongSparseArray<>();
							}
							labelCache.put(id,label);
						}
					}
				}
			}
		}
		
		return label;
	}
	
	@Override
	public void onError(String lObject,int error){
		
	}

	@Override
	public void onPathReady(String path,String sourcePath){}	

	@Override
	public boolean consumeCursor(Cursor cursor){
		buildDays(cursor);
		return true;
	}

	@Override
	public void clearData(){}
	
	/**
	 * Headers return their own slot value, 0 or a negated hour, instead of a photo id.
	 */
	public long getDayIdAt(int pos){
		int slot=slots.get(pos);
		if(slot<=0){
			return slot;
		}else{
			return dayInfos.get(slot-1).getId();
		}
	}
	
	public DayInfo getDayAt(int pos){
		int slot=slots.get(pos);
		if(slot<=0){
			return null;
		}else{
			return dayInfos.get(slot-1);
		}
	}
	
	public long getCalendarId(){
		return calendarId;
	}
	
	public int getDayKey(){
		return dayKey;
	}
	
	public int getSlotValue(int actualPos){
		return slots.get(actualPos);
	}
	
	/**
	 * Scans from the end, so the result is the last item unless that item is photoId.
	 */
	public synchronized DayInfo findOtherDay(long photoId){
		DayInfo dayInfo;
		for(int n=dayInfos.size()-1;n>=0;n--){
			dayInfo=dayInfos.get(n);
			if(dayInfo.getId()!=photoId){
				return dayInfo;
			}
		}
		return null;
	}

	/**
	 * Prefers the last row with a positive manual value, else the last row; returns null only for
	 * an empty day.
	 */
	public synchronized DayInfo getLastDayWithData(){
		int size=dayInfos.size();
		DayInfo sel=null;
		DayInfo dayInfo;
		for(int n=size-1;n>=0;n--){
			dayInfo=dayInfos.get(n);
			if(dayInfo.getManual()>0){
				sel=dayInfo;
				break;
			}
		}
		if(sel==null&&size>0){
			sel=dayInfos.get(size-1);
		}
		return sel;
	}
	
	@Override
	public void onStart(){
		stopLoad();
	}

	@Override
	public boolean onBitmapReady(String url, Bitmap decoded) {
		return false;	}
	
	public String getCacheKey(){
		return cacheKey;
	}
	
	/**
	 * The scan starts at the end and returns on the first other item. So the answer is the last
	 * item when it sorts after dayInfo by time, then ctime, then id, and null otherwise. Example:
	 * times 900, 945 and 1410 with dayInfo at 900 give the 1410 item.
	 */
	public synchronized DayInfo getNextDay(DayInfo dayInfo) {
		int time=dayInfo.getTime();
		int ctime=dayInfo.getCtime();
		long id=dayInfo.getId();
		int size=dayInfos.size();
		DayInfo day;
		int pos;
		for(int n=size-1;n>=0;n--){
			day=dayInfos.get(n);
			if(day.getId()!=id){
				pos=day.getTime();
				if(pos>time){
					return day;
				}else if(pos==time){
					pos=day.getCtime();
					if(pos>ctime||(pos==ctime&&day.getId()>id)){
						return day;
					}
				}else{
					return null;
				}
			}
		}
		return null;
	}


	/**
	 * Starts a load only when none is running, passing forceReload inverted; the result is always
	 * true.
	 */
	public boolean ensureLoaded(boolean forceReload){
		if(!isLoading()){
			load(!forceReload);
		}
		return true;
	}

	@Override
	public boolean onBitmapRecovered(String url, Bitmap decoded) {
		return false;
	}
}
