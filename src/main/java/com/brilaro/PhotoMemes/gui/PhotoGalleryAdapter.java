/*
 * Loads one month of photo rows for a calendar through a background content query and exposes them
 * as Gallery cells. The constructor builds the selection and sort order, and startQuery hands them
 * to an AsyncQueryHandler whose completion passes the cursor to swapCursor. swapCursor copies each
 * row into a list of string maps, closes the cursor and reapplies the saved selection; unless
 * suspended, it also serialises the list to JSON and calls the listener. getView,
 * setBlindSelection and clearBlinds read that list and selectedPosition to set the blind on each
 * cell. release drops the gallery and listener and cancels a pending query.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.AppConstants;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class PhotoGalleryAdapter extends BaseAdapter {

	/**
	 * Called from swapCursor after a load completes while the adapter is not suspended, once
	 * lastJson has been set for that load.
	 */
	public interface OnDataReadyListener {
		void onDataReady();
	}
	
	/**
	 * Runs the photo query off the calling thread and delivers the cursor back to the adapter. The
	 * activity is held through a WeakReference so a pending query does not keep it reachable.
	 */
	private static final class QueryHandler extends AsyncQueryHandler {
		private final PhotoGalleryAdapter adapter;
		private final WeakReference<Activity> activityRef;

		public QueryHandler(Context context, PhotoGalleryAdapter adapter) {
			super(context.getContentResolver());
			this.adapter = adapter;
			this.activityRef = new WeakReference<Activity>((Activity) context);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			Activity activity = activityRef.get();
			// When the activity is gone or finishing, the cursor is closed here. swapCursor(null)
			// then still runs, clearing the slides and marking the adapter loaded with an empty
			// list.
			if (activity == null || activity.isFinishing()) {
				cursor.close();
				adapter.swapCursor(null);
				return;
			}

			adapter.swapCursor(cursor);
		}
	}

	private final WeakReference<Activity> activityRef;
	private Cursor cursor;
	private final QueryHandler queryHandler;
	/**
	 * Built once in the constructor and reused by every startQuery, so calendar and month cannot
	 * change for this adapter.
	 */
	private String selectionClause = null;
	private String sortOrder = null;
	private Gallery gallery;
	private final long calendarId;
	private final int month;

	/** Slide entries backing this adapter. */
	private final ArrayList<HashMap<String, String>> slides;

	private final int unused;

	boolean flag = false;
	ContentValues values = null;

	/**
	 * -1 means no selection. The value survives reloads and is reapplied by swapCursor when it is
	 * still within the new list.
	 */
	private int selectedPosition = -1;
	private boolean loaded = false;
	private boolean unusedFlag = false;
	private Gallery.LayoutParams layoutParams = null;
	private String lastJson;
	/**
	 * While true, swapCursor still rebuilds the slides but leaves lastJson unchanged and does not
	 * notify the listener.
	 */
	private boolean suspended = false;
	private OnDataReadyListener listener;
	private final int monthCopy;

	private Handler handler = new AdapterHandler(this);

	public PhotoGalleryAdapter(Activity activity, int month, long calendarId, OnDataReadyListener listener) {
		super();

		this.calendarId = calendarId;
		this.month = month;

		CalendarInfo info = ModelRegistry.getInstance().getCalendarStore(null).findEntry(calendarId);

		// With calendarId 7 and month 3, this yields "calendar = 7 AND month = 3 AND time != 2400
		// AND type = 0 AND (status < 65536 OR status IS NULL)". Locale.US keeps the digits ASCII
		// whatever the device locale.
		selectionClause = String.format(Locale.US,
				"%s = %d AND %s = %d AND time != 2400 AND %s = %d AND (%s < %d OR %s IS NULL)",
			"calendar", this.calendarId,
			"month", month,
			"type", 0,
			"status", 65536,
			"status"
		);

		// Non-local calendars are further narrowed by the sync handler's owner filter, joined to
		// the clause with AND.
		if (info.isLocal == false) {
			selectionClause += " AND " + ModelRegistry.getInstance().getSyncHandler().buildOwnerFilter();
		}

		// Rows are ordered by day, then time, then ctime, with _id last so rows with equal
		// timestamps still get a fixed order.
		sortOrder = String.format(Locale.US, "%s ASC, %s ASC, %s ASC, %s ASC",
			"day",
			"time",
			"ctime",
			"_id"
		);

		this.monthCopy = this.month;
		queryHandler = new QueryHandler(activity, this);
		activityRef = new WeakReference<Activity>(activity);
		this.cursor = null;
		slides = new ArrayList<HashMap<String, String>>();

		unused = 0;
		
		this.listener = listener;
	}

	/**
	 * Replaces the cursor and rebuilds slides from it. It is called from
	 * QueryHandler.onQueryComplete, which runs on the looper thread the QueryHandler was created
	 * on.
	 */
	private void swapCursor(Cursor cur) {

		// Any previous cursor is closed before it is replaced.
		if (cursor != null) {
			cursor.close();
		}

		cursor = cur;

		// Recreate the ArrayList from the cursor
		slides.clear();
		// Counts rows as they are copied, so each entry's "index" equals its position in slides.
		int position = 0;
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {

					// Columns are read by index, so these positions must stay in step with
					// AppConstants.PROJECTION.
					int day = cursor.getInt(1);
					int time = cursor.getInt(2);
					String preview = cursor.getString(3);
					String image = cursor.getString(4);
					String path = cursor.getString(6);
					String ext = cursor.getString(7);

					HashMap<String, String> slideEntry = new HashMap<String, String>();
					slideEntry.put("id", String.valueOf(cursor.getLong(0)));
					if (image.startsWith("content:")) {
						slideEntry.put("image", "file:///" + path);
					} else if (!image.startsWith("http")) {
						slideEntry.put("image", "file:///" + image);
					} else {
						int index = image.indexOf("sig=");
						if (index > 0) {
							String signature = image.substring(index + 4);
							try {
								String encoded = URLEncoder.encode(signature, "UTF-8");
								slideEntry.put("image", String.format(Locale.US, "%ssig=%s", image.substring(0, index), encoded));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						} else {
							slideEntry.put("image", image);
						}
					}
					slideEntry.put("preview", preview);
					slideEntry.put("index", String.valueOf(position));
					slides.add(slideEntry);
					++position;
				} while (cursor.moveToNext());
			}
			// Notification happens only when a cursor was supplied; swapCursor(null) clears slides
			// without calling notifyDataSetChanged.
			notifyDataSetChanged();
			
			// Reselects the saved position after a reload, and performItemClick makes the
			// gallery's click listener react as if the user had tapped that cell.
			if (gallery != null && selectedPosition != -1 && selectedPosition < slides.size()) {
				gallery.setSelection(selectedPosition, true);
				gallery.performItemClick(gallery.getSelectedView(),
						selectedPosition, getItemId(selectedPosition));
			}		

			// Close the local cursor
			cursor.close();
			// The rows are already copied into slides, so the cursor is closed and dropped at
			// once; getCount and getView never read it.
			cursor = null;
		}
		loaded = true;
		
        // lastJson and the listener call are only updated while not suspended; startQuery has
        // already set lastJson to null for this load.
        if (!suspended) {
        	if (slides.size() > 0) {
                try {
					JSONArray entryArray = new JSONArray();
					int slidesCount = slides.size();
					for (int i=0;i<slidesCount;i++) {
						HashMap<String,String> currentEntry = slides.get(i);
						// Each map becomes a JSON object with string fields such as id, image,
						// preview and index. Any exception leaves lastJson null rather than a
						// partial array.
						JSONObject entry = new JSONObject(currentEntry);
						entryArray.put(entry);
					}
					lastJson = entryArray.toString();
				} catch (Exception e) {
					lastJson = null;
				}
    		} else {
    			// An empty result gives a null lastJson rather than an empty array string.
    			lastJson = null;
    		}
        	
        	if (listener != null) {
        		listener.onDataReady();
        	}
        }
		
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}
	
	/**
	 * Stores the gallery used as the inflation parent and for selection and blind updates. A
	 * non-null gallery requires the activity to still be reachable through activityRef.
	 */
	public void setGallery(Gallery gallery) {
		this.gallery = gallery;
		if (this.gallery != null) {
			Configuration conf = activityRef.get().getResources().getConfiguration();
			boolean isVertical = (conf.orientation != Configuration.ORIENTATION_LANDSCAPE);
			int thumbSize; 
			if (isVertical) {
				thumbSize = ScreenLayout.shortSidePx;
			} else {
				thumbSize = ScreenLayout.longSidePx;
			}
		
		}
	}
	
	public synchronized void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}
	
	/**
	 * Detaches the gallery and listener, then cancels any pending query and resets loaded and
	 * lastJson. setBlindSelection and clearBlinds read gallery whenever slides is non-empty, so
	 * they need a later setGallery.
	 */
	public void release() {
		gallery = null;
		listener = null;
		cancelQuery();
	}
	
	/**
	 * Moves the selection. It re-blinds the old cell if visible, then selects next (or reselects
	 * the current position when next is -1) and clears the blind on the selected view. Children
	 * are indexed from the first visible position: with firstVisible 4 and selectedPosition 6, the
	 * old cell is child 2.
	 */
	public void setBlindSelection(int next) {
		
		if (slides.size() > 0) {
			// Remove blind on the old selected item, do nothing if the selected item is no longer visible.
			int firstVisible = gallery.getFirstVisiblePosition();
			int lastVisible = gallery.getLastVisiblePosition();
			if (selectedPosition >= firstVisible && selectedPosition <= lastVisible) {
				View oldView = gallery.getChildAt(selectedPosition - firstVisible); 
				if (oldView != null) {
					View blind = oldView.findViewById(R.id.slide_blind);
					if (blind != null) {
						blind.setBackgroundColor(0xA0000000);
						oldView.invalidate();
					}
				}
			}
			
			if (next != -1) {
				// Apply blind on the new selected item 
				selectedPosition = next;
				gallery.setSelection(selectedPosition, true);
				View selectedView = gallery.getSelectedView();
				if (selectedView != null) {
					View blind = selectedView.findViewById(R.id.slide_blind);
					if (blind != null) {
						blind.setBackgroundColor(0);
					}
				}
			} else {
				// With next equal to -1 and no earlier selection, the blind is only restored and
				// nothing is selected.
				if (selectedPosition != -1) {
					// Re-apply blind on the old selected item
					gallery.setSelection(selectedPosition, true);
					View selectedView = gallery.getSelectedView();
					if (selectedView != null) {
						View blind = selectedView.findViewById(R.id.slide_blind);
						if (blind != null) {
							blind.setBackgroundColor(0);
						}
					}				
				}
			}

		}
	}
	
	public String getJson() {
		return lastJson;
	}
	
	/**
	 * Applies the blind to every visible cell, the selected one included. selectedPosition is
	 * kept, so getView clears that cell's blind again when it is next bound.
	 */
	public void clearBlinds() {
		if (slides.size() > 0) {
			int firstVisible = gallery.getFirstVisiblePosition();
			int lastVisible = gallery.getLastVisiblePosition();
			while (firstVisible <= lastVisible) {
				// The child index is recomputed from the current first visible position on each
				// pass, running from 0 to lastVisible minus firstVisible.
				View oldView = gallery.getChildAt(firstVisible - gallery.getFirstVisiblePosition()); 
				if (oldView != null) {
					View blind = oldView.findViewById(R.id.slide_blind);
					if (blind != null) {
						blind.setBackgroundColor(0xA0000000);
						oldView.invalidate();
					}
				}
				++firstVisible;
			}

		}		
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * The month doubles as the query token, so cancelOperation(month) drops an earlier query still
	 * pending before the new one starts. loaded and lastJson stay reset until swapCursor runs.
	 */
	public void startQuery() {
		loaded = false;
		lastJson = null;
		
		queryHandler.cancelOperation(month);
		queryHandler.startQuery(
				month, 
				null, 
				PhotoCalendarContract.PhotosTable.contentUri,
				AppConstants.PROJECTION, 
				selectionClause, 
				null,
				sortOrder
			);		
	}
	
	/**
	 * Cancels by the same month token; a query that has already delivered its cursor is not
	 * affected. swapCursor normally has already closed and nulled the cursor.
	 */
	public void cancelQuery() {
		loaded = false;
		lastJson = null;
		
		queryHandler.cancelOperation(month);
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}		
	}

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public Object getItem(int position) {
        return slides.get(position);
    }

    @Override
    public long getItemId(int position) {
        HashMap<String, String> map = slides.get(position);
        // Parses the stored "id" string back into the long read from column 0.
        return Long.parseLong(map.get("id"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HashMap<String, String> map = slides.get(position);
        
        View cell;
        // Reuses convertView when given; otherwise slide_cell is inflated with the gallery as
        // layout parent but not attached to it.
        if (convertView == null) {
			LayoutInflater inflate = LayoutInflater.from(activityRef.get().getApplicationContext());	
			cell = inflate.inflate(R.layout.slide_cell, gallery, false);
        } else {
        	cell = convertView;
        }
        
        FAImageView image = (FAImageView) cell.findViewById(R.id.slide_photo);
        // Cells load the "preview" value, not the resolved "image" entry.
        image.setImageUrlWithMax(
        		map.get("preview"), 
        		-1L,
        		-1
        	);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        
        // The blind is set in both branches because recycled cells may still carry another
        // position's state.
        if (position == selectedPosition) {
        	cell.findViewById(R.id.slide_blind).setBackgroundColor(0);
        } else {
        	cell.findViewById(R.id.slide_blind).setBackgroundColor(0xA0000000);
        }
    	
        return cell;
    }	
}
