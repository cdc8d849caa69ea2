package com.brilaro.PhotoMemes.gui;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DataHolder;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.model.BaseModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.DayModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * Container for the scroller 
 * Handles loading and scrolling
 */
public class TodayScroller
{
	// main recycle view
	RecyclerView	recyclerView = null;
	
	Context			context = null;
	private final DayInfo	dayInfo = new DayInfo();
								
	long			date = -1;
	private TodayListener	listener = null;
	
	// adapter
	TodayAdapter		container;
	
	// layout manager
	LinearLayoutManager	layoutManager = null;
	protected int scrollOffset = 0;
	
	private boolean allowLongPress = true;
	
	private boolean compactLayout = false;
	

	/**
	 * Package-private constructor; it always uses the non-compact label layout. Only the
	 * application context is kept, so the scroller never holds an activity.
	 */
	TodayScroller(Context context, long date, PhotoCalendarApplication app, boolean longPress)
	{
		this.date = date;
		this.context = context.getApplicationContext();
		this.allowLongPress = longPress;
	}

	public TodayScroller(Context context, long date, PhotoCalendarApplication app, boolean longPress, boolean compact)
	{
		this.date = date;
		this.context = context.getApplicationContext();
		this.allowLongPress = longPress;
		this.compactLayout = compact;
	}
	
	private RecyclerView getRecyclerView()
	{
		return recyclerView;
	}
	
	/**
	 * Handler for single tap
	 * 
	 * @param x the x position of the tap
	 * @param y the y position of the tap
	 */
	private void onSingleTap(float x, float y)
	{
		if ( recyclerView != null )
		{
			// get the child view pressed (if any)
			View v = recyclerView.findChildViewUnder(x, y);
			
			if ( v != null )
			{
				// get view position
				int pos = recyclerView.getChildAdapterPosition(v);
				
				Object o = container.getItem(pos);
				
				if ( pos < 0 )
					return;
				
				long id = container.getItemId(pos);
				
				if (o == null)
				{
					// new pane
					int day = (int) -id;
					
					// based on configuration
					if ( day <= 24 || this.allowLongPress )
					{
						listener.onItemClick(day * 100, v, 48);
					}
				}
				else
					listener.onDayClick((DayInfo) o);
			}
		}
	}
	
	private void onLongPress2(float x, float y)
	{
		// get the child view pressed (if any)
		View v = recyclerView.findChildViewUnder(x, y);
		
		if ( v != null )
		{
			// get view position
			int pos = recyclerView.getChildAdapterPosition(v);
						
			Object o = container.getItem(pos);
			
			if (o != null)
				listener.onDayLongClick((DayInfo) o, v);
		}
	}
	
	private LinearLayoutManager getLayoutManager()
	{
		return layoutManager;
	}
	
	/**
	 * Find position of element in scroller
	 * 
	 * @param id the id
	 * @param title the title
	 * @param current the media id or -1
	 * @param id2 the index the element must belong to
	 * @return the position, 0 if element cannot be found or -1 if there are no elements
	 */
	public int findPosition(long id, String title, long current, int id2)
	{
		return container.findItemPosition(id, title, current, id2);		
	}
	
	int	selectedIndex = -1;

	/**
	 * Set selection. Data is reloaded if index or date differ from the previous ones.
	 * 
	 * @param index the selected index
	 */
	public void setSelection(int index, long date)
	{		
		// The comparison is made before the fields are overwritten, so a change in either index or
		// date marks the data as new.
		boolean isNew = index != selectedIndex || this.date != date;
	
		this.date = date;
		selectedIndex = index;
		
		// Stale items are dropped before the reload so that cells for the old day are not shown
		// while the new data loads.
		if ( isNew && container != null )
		{
			container.setItems((ArrayList<DayInfo>)null);
			container.notifyDataSetChanged();
		}
		
		if ( container != null )
		{
			// After detach and a new attachTo, the recycler view has no adapter, so the kept
			// adapter is set on it again.
			if ( recyclerView != null && recyclerView.getAdapter() == null )
				recyclerView.setAdapter(container);
			
			container.setCurrentDay(dayInfo );
			container.reload(isNew, selectedIndex, this.date );
		}
		else
		{
			// create adapter
			container = createAdapter();
			container.setCurrentDay(dayInfo );
			
			// add to recycle view
			if ( recyclerView != null )
				recyclerView.setAdapter(container);

			// load data
			container.loadData();
		}
	}

	RelativeLayout	container2 = null;

	/**
	 * Attach this scroller to layout.
	 * 
	 * @param relativeLayout the layout
	 * @param contentHeight height of content box
	 */
	public void attachTo(RelativeLayout relativeLayout, int contentHeight)
	{
		this.container2 = relativeLayout;
		
		// Any earlier view tagged "table" is removed first, so each layout holds at most one
		// scroller view.
		View v = container2.findViewWithTag("table" );
		
		if ( v != null )
			container2.removeView(v);

		// The recycler view is built only once per attach cycle. detach clears it, so the next
		// attachTo creates a new one.
		if ( recyclerView == null)
		{
			// setup recycler view layout 
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( 
						RelativeLayout.LayoutParams.MATCH_PARENT,
						contentHeight );

			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );

			// small bottom margin
			rlp.bottomMargin = (int) ( TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics() ) + 0.5 );	 

			// create recycler view
			recyclerView = new RecyclerView(context);
			layoutManager = new LinearLayoutManager(context );
			
			layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setLayoutParams(rlp );
			recyclerView.setTag("table");
			recyclerView.setHasFixedSize(true );
			
			// setup gestures not handled by the RecyclerView
			setupGestures();

			// setup animation
			RecyclerView.ItemAnimator animator = new it.gmariotti.recyclerview.itemanimator.SlideInOutRightItemAnimator(recyclerView );
			animator.setAddDuration( 500);

			recyclerView.setItemAnimator(animator);
		}
		
		// This runs on every attach. The old tagged view was removed above, so the same view is
		// not added twice to this layout.
		container2.addView(recyclerView);
	}

	public void setListener(TodayListener l)
	{
		listener = l;
	}

	public void onTagChanged(String currentTag)
	{
	}
	
	/**
	 * Factory method
	 * 
	 * @return the adapter
	 */
	TodayAdapter createAdapter()
	{
		return new TodayAdapter(context, selectedIndex, date, TodayScroller.this, compactLayout );
	}

	/**
	 * 
	 * Receive {@link DayInfo} (or null) for selected day. 
	 * @param dayInfo
	 */
	public void setCurrentDay(DayInfo dayInfo)
	{
		// The DayInfo is copied through its bundle, so later changes to the caller's object do not
		// reach this scroller.
		if ( dayInfo != null )
		{
			this.dayInfo.copyFromBundle(dayInfo.getBundle() );
		}
		else
		{
			// With no day given, defaults are built from the current selection and date, with type
			// 0.
			this.dayInfo.resetToDefaults();
			this.dayInfo.setDay(selectedIndex );
			this.dayInfo.setCalendar(date );
			this.dayInfo.setType(0 );
		}
		
		// The adapter receives the argument as passed, which may be null, not the local copy.
		if ( container != null )
			container.setCurrentDay(dayInfo );
	}

	/**
	 * Called to detach panel from layout.
	 */
	public void detach()
	{
		if ( recyclerView != null )
		{
			container2.removeView(recyclerView);
			// remove touch listener
			recyclerView.setOnTouchListener(null );
			recyclerView.setAdapter(null );
			recyclerView.setItemAnimator(null );
			scrollListener = null;
			recyclerView = null;
			recyclerView = null;
		}
		
		if ( container != null )
		{
			container.release();
			container = null;
		}
		
		container2 = null;
		listener = null;
		// With the detector cleared, TodayTouchListener returns false, so touches fall back to
		// default handling.
		gestureHandler = null;
		gestureDetector = null;
	}

	private GestureHandler	gestureHandler = null;


	private RecyclerView.ItemAnimator scrollListener = null;
	
	/**
	 * Gesture handler forwarding taps and long presses to the scroller.
	 */
	private static class GestureHandler extends GestureDetector.SimpleOnGestureListener 
	{
		final private WeakReference<TodayScroller> owner;
		
		public GestureHandler(TodayScroller owner)
		{
			super();
			
			this.owner = new WeakReference<TodayScroller>(owner);
		}
		
		/**
		 * Returning true from onDown is needed so the detector keeps receiving the gesture and can
		 * report taps and long presses.
		 */
		@Override
		public boolean onDown(MotionEvent event) 
		{ 
		    return true;
		}
		
		@Override
		public void onLongPress( MotionEvent event) 
		{
			final float x = event.getX();
			final float y = event.getY();
		
			if ( owner.get() != null )
				owner.get().onLongPress2(x,y);
		}
		
		/**
		 * The confirmed callback only fires once a double tap is ruled out, so a single tap
		 * arrives slightly after the finger lifts.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) 
		{
			final float x = e.getX();
			final float y = e.getY();
			
			if ( owner.get() != null )
				owner.get().onSingleTap(x,y);
			
			return true;
		}		
	}

	GestureDetector	gestureDetector = null;

	/**
	 * Method to setup gestures not handled thru {@link RecyclerView}
	 */
	void setupGestures()
	{
		this.gestureHandler = new GestureHandler(TodayScroller.this );
		
		gestureDetector = new GestureDetector( context, this.gestureHandler );
		recyclerView.setOnTouchListener(new TodayTouchListener(TodayScroller.this ) );
	}

	/**
	 * Force cell refresh.
	 */
	public void refresh()
	{
		if ( container != null )
		{
			container.loadData();
			container.notifyDataSetChanged();
		}
	}
	
	/**
	 * Get the items shown in the scroller
	 * 
	 * @return the list
	 */
	public ArrayList<DayInfo> getDays()
	{
		return container != null ? container.getItems() : null;
	}

	final TodayListener getListener()
	{
		return listener;
	}

	/**
	 * Adapter over the DayInfo list for one index and date. It always shows one extra pad cell
	 * after the items and listens to the data store for loaded days.
	 */
	static class TodayAdapter extends RecyclerView.Adapter implements CursorModel.CursorModelListener
	{
		String	currentTitle = null;
		long	currentId = -1;
		long	currentTime	= -1;
		
		// cell parameters
		RelativeLayout.LayoutParams 	thumbParams = null;
		RelativeLayout.LayoutParams 	timeParams = null;
		
		ArrayList<DayInfo>		items = null;
		final HashSet<Long>	itemIds = new HashSet<Long>();
		final HashSet<Integer>	changedPositions = new HashSet<Integer>();
		
		boolean	compact = false;
		
		boolean	showPast = true;
		
		Random	random = null;
		
		boolean	loading = false;
		boolean	dirty = false;
		ContentValues pendingValues = null;
		
		int	thumbSize = 75;
		
		int		year;
		
		long	dateKey;
		
		// owner of the container
		final WeakReference<TodayScroller> owner;
		final Context appContext;
		
		/**
		 * 
		 * @param context the context
		 * @param day the selected index
		 * @param calendar the date
		 * @param scroller the owning scroller
		 * @param compact true to use the compact label layout
		 */
		public TodayAdapter(Context context, int day, long calendar, TodayScroller scroller, boolean compact )
		{
			// The selected index is stored in the field named year, and that field is the key for
			// every data store call.
			year = day;
			dateKey = calendar;
			this.compact = compact;
			
			owner = new WeakReference<TodayScroller>(scroller);
			
			// add to model as listener
			ModelRegistry.getInstance().getDataStore().addListener( this);
			ModelRegistry.getInstance().getDataStore().setCurrentPage(year, dateKey );
			thumbSize = ScreenLayout.getMaxCellSize();
			
			appContext = context.getApplicationContext();
			
			// setup cell params
			int spc = context.getResources().getDimensionPixelSize(R.dimen.today_content_height);
			thumbParams = new RelativeLayout.LayoutParams( spc, spc );
			thumbParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE );
			thumbParams.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.today_tape_overlap);
			
			// params for time box
			timeParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT 
											, context.getResources().getDimensionPixelSize(R.dimen.timestamp_height));
			timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE );
			timeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );
			// The label sits just below the thumbnail and overlaps it by 4dp, scaled by screen
			// density.
			timeParams.topMargin = (int) ( spc + thumbParams.topMargin - ScreenLayout.densityFactor * 4f );
			
			random = new Random(System.currentTimeMillis());
		}

		static public class CellHolder extends RecyclerView.ViewHolder
		{
			public CellHolder(View v)
			{
				super(v);
			}
		}

		@Override
		public int getItemCount()
		{
			// The +1 is the trailing pad cell, so the count is 1 even when there are no items.
			return getCount() + 1;
		}

		@Override
		public int getItemViewType(int position)
		{
			int type = CELL_TYPE_NORMAL;
			// one pad at the end
			if ( position >= getCount() )
			{
				type = CELL_TYPE_PAD;
			}
			else
			{
				DayInfo dayInfo = (DayInfo) getItem(position );
				if ( dayInfo == null )
					type = CELL_TYPE_EMPTY;
				else
				if ( dayInfo.getType() == 3 )
					type = CELL_TYPE_EMPTY;
				else if ( dayInfo.getType() == 1 )
					type = CELL_TYPE_AUDIO;
			}
			return type;
		}
		
		/**
		 * Returns -1 when the index differs or no items are loaded. When nothing matches, it
		 * returns 0 if the list is non-empty. The search runs from the end, so the last match
		 * wins.
		 */
		public int findItemPosition(long id, String title, long media, int id2)
		{
			int pos = -1;
			// must match the index currently shown
			if ( id2 == this.year && this.items != null )
			{
				for ( int i = this.items.size() - 1; i >= 0; i-- )
				{
					DayInfo info = this.items.get(i);
					if ( info.getId() == id 
							||
							( media != -1 && media == Long.parseLong(info.getMedia() ) )
							||
							( title != null && info.getUrl().equalsIgnoreCase(title) ) )
					{
						pos = i;
						break;
					}
				}
				
				if ( pos == -1 && this.items.size() > 0 )
				{
					pos = 0;
				}
			}
			
			return pos;
		}
		
	    
	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	    {
	    	CellHolder h = createCell(parent, viewType);
	    	return h;
	    }

	    @Override
	    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	    {
	    	bindCell((CellHolder) holder, position );
	    }

		public void setCurrentDay(DayInfo dayInfo)
		{
			if ( dayInfo != null )
			{
				currentTitle = dayInfo.getUrl();
				currentId = dayInfo.getId();
				
				// A null media string resets the time to -1; a non-numeric one throws.
				if ( dayInfo.getMedia() != null )
					currentTime = Long.parseLong(dayInfo.getMedia());
				else
					currentTime = -1;
			}
			else
			{
				currentId = -1;
				currentTitle = null;
				currentTime = -1;
			}
		}
		
		/**
		 * Configure existing cell based on data fetch from model.
		 * 
		 * @param holder the cell View
		 * @param position position in the TodayScroller
		 */
		public void bindCell( CellHolder holder, int position)
		{
			// get cell view type
			int cellType = getItemViewType(position);
			
			View cell = holder.itemView;
			
			if ( cellType == CELL_TYPE_PAD )
			{
				cell.setBackgroundColor(0);
			}
			else
			{
				DayInfo dayInfo =(DayInfo) getItem(position );

				// Pad cells returned above, so every position here has an item. getItem returns
				// null otherwise, and this call would fail.
				int isNew = dayInfo.getIsNew();
						
				// find preview image and label
				if ( cellType == CELL_TYPE_EMPTY )
				{
					TextView timeNote = (TextView) cell.findViewById(R.id.time_note);
					TextView label = (TextView) cell.findViewById(R.id.time_label);
					FAImageView timePhoto = (FAImageView) cell.findViewById(R.id.time_photo);
					
					timeNote.setText(dayInfo.getNote());
					timeNote.setTextColor( dayInfo.getColor() );;
					
					// load preview
					String previewUri = ScreenLayout.toResourceUri(dayInfo.getPreview() );
					
					// For text cells, a preview name ending in "_10_thumb" is switched to its
					// "_bk" variant.
					if ( previewUri.endsWith( "_10_thumb"))
						previewUri = previewUri.replaceFirst("_10_thumb", "_10_thumb_bk");
					
					// load content
					timePhoto.setImageUrlWithMax(previewUri, -1, thumbSize );
					// show time
					label.setText( dayInfo.getLabel() );
				}
				else if ( cellType == CELL_TYPE_AUDIO )
				{
					TextView timeNote = (TextView) cell.findViewById(R.id.time_note);
					TextView label = (TextView) cell.findViewById(R.id.time_label);
					FAImageView timePhoto = (FAImageView) cell.findViewById(R.id.time_photo);
					
					// getAttrIndex must be a valid index into the minute labels array.
					timeNote.setText( ModelRegistry.getInstance().getMinuteLabels()[dayInfo.getAttrIndex()]);
					timeNote.setTextColor( 0xDE000000 );;
					
					// show time
					label.setText( dayInfo.getLabel() );
					// load preview image
					timePhoto.setImageUrlWithMax( ScreenLayout.audioCellResourceUri(), -1, thumbSize );
				}
				else
				{
					TextView label = (TextView) cell.findViewById(R.id.time_label);
					FAImageView timePhoto = (FAImageView) cell.findViewById(R.id.time_photo);
					
					label.setText( dayInfo.getLabel() );
					
					// load preview
					String url = dayInfo.getPreview();
					
					// A normal cell with no preview URL keeps whatever image the recycled view
					// last showed.
					if ( url != null )
					{
						timePhoto.setImageUrlWithMax( url, Long.parseLong(dayInfo.getMedia() ), thumbSize);
					}
				}
				
				ImageView flag = (ImageView) cell.findViewById(R.id.flag);
				// A value of 1 shows the "new" flag, and any greater value shows the "update"
				// flag.
				if ( isNew > 0)
				{
					flag.setVisibility(View.VISIBLE);
					flag.setImageBitmap( ThemeResources.loadBitmap(isNew == 1 
													? 
													appContext.getString(R.string.new_down) 
													:
													appContext.getString(R.string.update_down) ));
				}
				else
				{
					flag.setVisibility(View.GONE);
				}
			}
		}
		

		/**
		 * Handle result from fetch event
		 * 
		 */
		@Override
		public void onFinished(BaseModel parent, DataHolder data)
		{
			if ( parent != null && parent instanceof DayModel )
			{
				// Results for any other index or date are ignored, so a late result cannot
				// overwrite the current day.
				if ( ((DayModel)parent).getDayKey() != year || ((DayModel)parent).getCalendarId() != dateKey )
					return;
				
				this.setLoading(false);
				
				// the new items
				ArrayList<DayInfo> items = ((DayModel)parent).getDayInfos();
				
				int i = 0;
				// The day's list is refilled in place, so the id set holds the count it had. Single
				// cells are refreshed only while the count holds; else the whole set is.
				boolean sameCount = itemIds.size() == items.size();
				
				changedPositions.clear();
				
				// check which items are new
				if ( this.items != null && this.items.size() > 0 )
				{
					for ( DayInfo dayInfo : items )
					{
						long id = dayInfo.getId();
						
						// check if origin contains id
						if ( !itemIds.contains(id ) )
						{
							changedPositions.add(i );
							// Each newly seen item becomes the current day in turn, so the last
							// new one wins.
							setCurrentDay(dayInfo );
						}
						
						i++;
					}
				}
				
				// replace old items
				this.items = items;
				
				// The id set is rebuilt to mirror the new list, so the next result is compared
				// against it.
				itemIds.clear();
				
				for ( DayInfo dayInfo : items )
				{
					long id = dayInfo.getId();
					
					itemIds.add(id );
				}
				
				refreshCells(true, sameCount ? changedPositions : null );
			}
		}

		@Override
		public void onNotify(BaseModel parent, boolean save, Object object)
		{
		}

		public void setItems(ArrayList<DayInfo> list)
		{
			this.items = list;
			
			if ( list == null )
			{
				changedPositions.clear();
				itemIds.clear();
			}
		}

		public void onVisibilityChanged(boolean isVisible )
		{
		}

		public void reload(boolean isNew, int year2, long date)
		{
			this.year = year2;
			this.dateKey = date;
			
			// check if data is cached
			boolean cache = ModelRegistry.getInstance().getDataStore().setCurrentPage(year, dateKey );
			
			// Data is fetched again only when the selection changed or the store has no cache.
			// Otherwise a plain redraw is enough, unless a load is still running.
			if ( isNew || !cache )
			{
				this.currentTitle = null;
				this.currentId = this.currentTime = -1;
				
				// set loading state
				setLoading(true );
				// and refresh cache
				ModelRegistry.getInstance().getDataStore().refreshPage(year, dateKey, false );
			}
			else
			{
				// just refresh
				if (!isLoading() )
				{
					// refresh cells
					notifyDataSetChanged();
					// notify listeners to refresh
					notifyRefresh();
				}
			}
		}
		
		public void refreshCells(boolean refresh, HashSet<Integer> positions)
		{
			// Nothing is done once the owner is gone or detached, so no notifications reach a
			// removed view.
			if ( owner.get() == null || owner.get().getRecyclerView() == null   )
				return;
			
			if ( refresh )
			{
				// update those cells
				if ( positions != null && positions.size() != 0 )
				{
					for ( int p : positions )
					{
						// update
						notifyItemChanged(p);
					}
				}
				else
					notifyDataSetChanged();
				
				// notify listeners to refresh
				notifyRefresh();
			}
			else if ( currentId != -1 )
			{
				notifyRefresh();
			}
		}

		/**
		 * Get the id of the item at the given index, or -25 if there is none.
		 * 
		 */
		@Override
		public long getItemId(int index)
		{
			// -25 marks both the pad position and a missing list. onSingleTap relies on this
			// value.
			return items != null 
							&& index < items.size() ?
											items.get(index).getId() : 
											-25 ;
		}
		
		
		/**
		 * Loading and count are synchronized because data store results may arrive on another
		 * thread.
		 */
		public synchronized void setLoading(boolean loading)
		{
			this.loading = loading;
		}

		private static final int	CELL_TYPE_NORMAL	= 0;
		
		private static final int	CELL_TYPE_EMPTY	= 1;
		private static final int	CELL_TYPE_AUDIO	= 2;

		/**
		 * Padding type
		 */
		private static final int CELL_TYPE_PAD = -2;
		
		/**
		 * Create the cell view for the given type.
		 * 
		 * @param parent the parent view
		 * @param type the cell type
		 * @return the cell holder
		 */
		public CellHolder  createCell( ViewGroup parent, int type)
		{
			View v = null;
			
			if ( type == CELL_TYPE_PAD )
			{
				// create view
				v = new FrameLayout(appContext );
				
				// and set dimensions
				RecyclerView.LayoutParams params = owner.get().getLayoutManager().generateDefaultLayoutParams();
				
				// must match view
				params.width = owner.get().getRecyclerView().getWidth();
				params.height = owner.get().getRecyclerView().getHeight();
				
				v.setLayoutParams(params );
			}
			else
			{
				// create item view
				LayoutInflater inflater = LayoutInflater.from(appContext );
				
				if ( type == CELL_TYPE_EMPTY )
				{
					v = inflater.inflate(R.layout.today_cell_text, parent, false);
					
					TextView timeNote = (TextView) v.findViewById(R.id.time_note);
					TextView timeLabel = (TextView) v.findViewById(R.id.time_label);
					FAImageView timePhoto = (FAImageView) v.findViewById(R.id.time_photo);
					
					v.setTag(CELL_TYPE_EMPTY);
					timePhoto.setScaleType(ImageView.ScaleType.FIT_XY );
					timeNote.setVisibility(View.VISIBLE );
					timeNote.bringToFront();
				}
				else if ( type == CELL_TYPE_AUDIO )
				{
					v = inflater.inflate(R.layout.today_cell_audio, parent, false);
				
					TextView timeNote = (TextView) v.findViewById(R.id.time_note);
					TextView timeLabel = (TextView) v.findViewById(R.id.time_label);
					FAImageView timePhoto = (FAImageView) v.findViewById(R.id.time_photo);
					
					// Audio cells carry the same tag as empty cells.
					v.setTag(CELL_TYPE_EMPTY);
					timePhoto.setScaleType(ImageView.ScaleType.FIT_XY );
					timeNote.setVisibility(View.VISIBLE );
					timeNote.bringToFront();
				}
				else
				{
					v = inflater.inflate(R.layout.today_cell_image, parent, false);

					TextView timeLabel = (TextView) v.findViewById(R.id.time_label);
					FAImageView timePhoto = (FAImageView) v.findViewById(R.id.time_photo);
					
					v.setTag(CELL_TYPE_NORMAL);
					
					timePhoto.setScaleType(ImageView.ScaleType.CENTER_CROP );
					timePhoto.bringToFront();
				}
				
				// set layout of photo cell
				View timeContent = v.findViewById(R.id.time_content);
				timeContent.setLayoutParams(thumbParams );
				View timeLabel = v.findViewById(R.id.time_label);
								
				// timeParams are applied only in compact mode; otherwise the layout's own label
				// position stays.
				if ( compact )
				{
					timeLabel.setLayoutParams(timeParams );
				}
			}
			
			return new CellHolder(v);
		}

		/**
		 * 
		 * @return items count
		 */
		public synchronized int getCount()
		{
			return this.items != null ? this.items.size() : 0;
		}

		/**
		 * 
		 * Get {@link DayInfo} for given index.
		 * 
		 * @return the item or null
		 */
		public Object getItem(int position)
		{
			if ( this.items != null 
					&& position >= 0 && position < this.items.size() )
				return this.items.get(position );
			else
				return null;
		}

		public synchronized boolean isLoading()
		{
			return this.loading;
		}

		/**
		 * Force data load.
		 */
		public void loadData()
		{
			this.setLoading(true );
			ModelRegistry.getInstance().getDataStore().refreshPage(year, dateKey, true );
		}

		public void notifyRefresh()
		{
			if ( owner.get() == null || owner.get().getRecyclerView() == null   )
				return;
			
			// The posted full refresh runs after the current layout pass, not inside it.
			owner.get().getRecyclerView().post( new Runnable()
				{
					@Override
					public void run()
					{
						TodayAdapter.this.notifyDataSetChanged();
					}
					
				}  
			);
		}
		
		@Override
		public void onResult(int result)
		{
		}
		
		/**
		 * Access to raw cache item.
		 * 
		 * @return the requested cache item
		 */
		public DayModel getDayModel()
		{
			return ModelRegistry.getInstance().getDataStore().getPage(year, dateKey );
		}

		/**
		 * Detaches from the data store so a dropped adapter gets no more results.
		 */
		public void release()
		{
			ModelRegistry.getInstance().getDataStore().removeListener(this );
			items = null;
		}

		public ArrayList<DayInfo> getItems()
		{
			return this.items;
		}
	}

	public interface TodayListener
	{
		void onItemClick(int index, View v, int type );
		void onDayClick(DayInfo row );
		void onDayLongClick(DayInfo row, View v );
	}
}
