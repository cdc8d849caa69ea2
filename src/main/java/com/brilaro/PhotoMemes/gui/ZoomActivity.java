/*
 * Shows a full-screen pager of photo items passed in as bundles, with an overlay of position,
 * timestamp, description, back and check buttons that a tap shows or hides. onCreate reads the
 * DayInfo list, the current position and the model hash from the intent. When saved state exists,
 * onRestoreInstanceState runs afterwards and replaces those values. onResume then pushes them into
 * the nested ZoomPagerAdapter and redraws the overlay through showItemInfo. Taps arriving through
 * onSingleTapUp or onTouchReleased flip showTitle through onTap. The back key leaves through
 * refreshMenuHelper, which evicts the items' cached images and returns the last shown item as the
 * result. onDestroy detaches the listeners from the adapter, pager and buttons.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.MyFragmentStatePagerAdapter;
import android.support.v4.view.CalendarHolder;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.model.ItemListModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class ZoomActivity
  extends BaseActivity
  implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ZoomPageFragment.ZoomPageListener
{
  private TextView titleText;
  private TextView timeText;
  private ImageView backButton;
  private TextView descText;
  private ImageView checkButton;
  private CalendarHolder pager;
  private View rootView;
  /**
   * Package-visible; created in onCreate and nulled in onDestroy.
   */
  ZoomPagerAdapter adapter;
  private ArrayList<DayInfo> items;
  /**
   * Index into items of the page the overlay describes; it must stay within items, because
   * showItemInfo and refreshMenuHelper index with it directly.
   */
  int currentPosition = 0;
  private CalendarHolder.SimpleOnPageChangeListener pageChangeListener = null;
  private GestureDetectorCompat gestureDetector = null;
  private View.OnClickListener checkClickListener = null;
  private View.OnClickListener backClickListener = null;
  /**
   * Key into ModelRegistry; 0 means no model was supplied, which hides the check button.
   */
  private int modelHash = 0;
  /**
   * Whether the overlay is shown; flipped by onTap and kept across saved state under "show_title".
   */
  private boolean showTitle = false;
  
  /**
   * Fills the overlay for the item at position and records it as currentPosition; the overlay is
   * hidden (INVISIBLE, 4) rather than gone so the layout does not shift when toggled.
   * Package-private so other classes in the package can trigger showItemInfo.
   */
  void showItemInfo(int position)
  {
    // Worked example of the decoding below: a day of yyyyMMdd splits into day/10000 for the year,
    // day/100%100 - 1 for Calendar's zero-based month (a month part of 03 becomes index 2) and
    // day%100 for the day of month. A time of 945 gives hour 9, minute 45. A day of 0 or less
    // blanks the time text.
    DayInfo dayInfo = this.items.get(position);
    Calendar calendar = GregorianCalendar.getInstance();
    // day is encoded as yyyyMMdd, time as HHmm
    int day = dayInfo.getDay();
    if (day > 0)
    {
      int year = day / 10000;
      int month = day / 100 % 100 - 1;
      int dayOfMonth = day % 100;
      int time = dayInfo.getTime();
      calendar.set(year, month, dayOfMonth, time / 100, time % 100);
      this.timeText.setText(MemeUtils.formatTimestamp(this, calendar.getTimeInMillis()));
    }
    else
    {
      this.timeText.setText(null);
    }
    // 1 + position is added as integers before the string is built, so position 0 of 5 items reads
    // "1/5".
    this.titleText.setText(1 + position + "/" + this.items.size());
    // updateCheck runs before the visibility branch, so when the overlay is hidden the branch
    // below hides the check button again.
    updateCheck(position);
    if (this.showTitle)
    {
      this.timeText.setVisibility(View.VISIBLE);
      this.titleText.setVisibility(View.VISIBLE);
      this.backButton.setVisibility(View.VISIBLE);
      this.backButton.setClickable(true);
      this.descText.setVisibility(View.VISIBLE);
      this.descText.setText(dayInfo.getDescription());
      this.checkButton.setVisibility(View.VISIBLE);
    }
    else
    {
      this.timeText.setVisibility(View.INVISIBLE);
      this.titleText.setVisibility(View.INVISIBLE);
      this.backButton.setVisibility(View.INVISIBLE);
      this.backButton.setClickable(false);
      this.descText.setVisibility(View.INVISIBLE);
      this.checkButton.setVisibility(View.INVISIBLE);
    }
    this.currentPosition = position;
  }
  
  private void updateCheck(int position)
  {
    // With a model hash but no registered model, the check button's visibility is left as it was.
    if (this.modelHash != 0)
    {
      ItemListModel model = (ItemListModel)ModelRegistry.getInstance().getView(this.modelHash);
      if (model != null)
      {
        long itemId = model.getItemId(position);
        model.loadImage(this.checkButton, String.valueOf(itemId));
        this.checkButton.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      this.checkButton.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * True only when dayInfo belongs to the page on screen; findPosition returns -1 for unknown
   * items, which never matches a valid position.
   */
  @Override
  public boolean onDataReady(DayInfo dayInfo)
  {
    return this.adapter.findPosition(dayInfo) == this.currentPosition;
  }
  
  /**
   * Flips the overlay and redraws it for the same position.
   */
  public void onTap()
  {
    if (this.showTitle)
    {
      this.showTitle = false;
      showItemInfo(this.currentPosition);
      return;
    }
    this.showTitle = true;
    showItemInfo(this.currentPosition);
  }
  
  /**
   * Reloads the check image for the current item's id, used as a string key, when a model is
   * registered; without one it does nothing.
   */
  final void toggleCheck()
  {
    if (this.modelHash != 0)
    {
      ItemListModel model = (ItemListModel)ModelRegistry.getInstance().getView(this.modelHash);
      if (model != null)
      {
        String itemKey = String.valueOf(model.getItemId(this.currentPosition));
        model.indexOfKey(itemKey);
        model.loadImage(this.checkButton, itemKey);
        this.checkButton.setVisibility(View.VISIBLE);
      }
    }
  }
  
  /**
   * Exit path for the screen, run from the back key. It clears the app's zoom flag, evicts the
   * cached preview and full image of every item of type 0, resumes and flushes ImageFetcher, and
   * returns the current item's bundle under "current_item" before finishing.
   */
  @Override
  public void refreshMenuHelper()
  {
    ((PhotoCalendarApplication)getApplication()).setZoomShowing(false);
    for (DayInfo dayInfo : this.items)
    {
      if (dayInfo.getType() == 0)
      {
        String imageUrl = dayInfo.getPreview();
        String originalUrl = dayInfo.getUrl();
        // The last argument is true for paths that do not start with "http".
        ImageFetcher.evictCachedEntry(imageUrl, false, !imageUrl.startsWith("http"));
        // The full image is evicted only when its URL differs from the preview, ignoring case, so
        // one entry is not evicted twice.
        if ((originalUrl != null) && (!originalUrl.equalsIgnoreCase(imageUrl))) {
          ImageFetcher.evictCachedEntry(originalUrl, false, !originalUrl.startsWith("http"));
        }
      }
    }
    ImageFetcher.setPauseWork(false);
    ImageFetcher.flushCache();
    ImageFetcher.clearAll();
    ThemeResources.recycleBitmap(-1);
    Intent result = new Intent();
    result.putExtra("current_item", this.items.get(this.currentPosition).getBundle());
    setResult(RESULT_OK, result);
    finish();
    // Called after finish so the hold/zoom_exit pair replaces the default exit animation.
    overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_zoom);
    Intent intent = getIntent();
    if (intent != null)
    {
      // The intent must carry "data" (item bundles) and "pos"; getExtras() is dereferenced without
      // a null check.
      ArrayList<Bundle> data = intent.getExtras().getParcelableArrayList("data");
      this.items = new ArrayList<DayInfo>();
      for (Bundle itemBundle : data)
      {
        DayInfo dayInfo = new DayInfo(itemBundle);
        this.items.add(dayInfo);
      }
      this.currentPosition = intent.getExtras().getInt("pos");
      // Defaults to 0 when absent, which turns the check button off.
      this.modelHash = intent.getExtras().getInt("model_hash", 0);
      this.items.get(this.currentPosition).getUrl();
    }
    this.rootView = findViewById(R.id.zoom_root);
    this.rootViewId = R.id.zoom_root;
    this.titleText = (TextView)findViewById(R.id.zoom_title);
    this.timeText = (TextView)findViewById(R.id.zoom_time);
    this.backButton = (ImageView)findViewById(R.id.zoom_back);
    this.descText = (TextView)findViewById(R.id.zoom_desc);
    this.checkButton = (ImageView)findViewById(R.id.picker_check);
    ((FAImageView)findViewById(R.id.zoom_anim)).setVisibility(View.GONE);
    this.backClickListener = new ZoomBackClickListener(this);
    this.backButton.setOnClickListener(this.backClickListener);
    this.checkClickListener = new ZoomShareClickListener(this);
    this.checkButton.setOnClickListener(this.checkClickListener);
    this.pager = (CalendarHolder)findViewById(R.id.pager);
    this.adapter = new ZoomPagerAdapter(getSupportFragmentManager(), this);
    // Data is set before the adapter reaches the pager, so getCount already has a list when the
    // pager queries it.
    this.adapter.setData(this.items, this.currentPosition);
    this.pageChangeListener = new ZoomPageChangeListener(this);
    this.pager.setOnPageChangeListener(this.pageChangeListener);
    this.pager.setAdapter(this.adapter, this.currentPosition);
  }
  
  @Override
  public void onDestroy()
  {
    // cleanup needs mFragments, so it runs before the pager drops the adapter; clearing listeners
    // first stops cached fragments from calling back into this activity.
    this.adapter.cleanup();
    this.adapter.setListener(null);
    this.pager.setAdapter(null);
    this.pager.setOnPageChangeListener(null);
    this.pager.removeAllViews();
    this.pager = null;
    this.adapter = null;
    this.pageChangeListener = null;
    this.backButton.setOnClickListener(null);
    this.backClickListener = null;
    this.checkButton.setOnClickListener(null);
    this.checkClickListener = null;
    this.backButton = null;
    this.checkButton = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onDoubleTap(MotionEvent event)
  {
    return false;
  }
  
  @Override
  public boolean onDoubleTapEvent(MotionEvent event)
  {
    return false;
  }
  
  /**
   * Returning true claims the down event, so the rest of the gesture, including the tap reported
   * to onSingleTapUp, keeps arriving.
   */
  @Override
  public boolean onDown(MotionEvent event)
  {
    return true;
  }
  
  @Override
  public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent, float velocityX, float velocityY)
  {
    return false;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // 82 is the menu key, 4 the back key
    boolean handled = true;
    // The menu key is consumed and does nothing. Back leaves through refreshMenuHelper. Any other
    // key returns false without calling super.
    if (keyCode != KeyEvent.KEYCODE_MENU)
    {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        refreshMenuHelper();
      } else {
        handled = false;
      }
    }
    return handled;
  }
  
  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event)
  {
    // Long presses of back are claimed so they do not act separately from onKeyDown.
    return keyCode == KeyEvent.KEYCODE_BACK;
  }
  
  @Override
  public void onLongPress(MotionEvent event) {}
  
  /**
   * Reads the same keys onSaveInstanceState writes. It runs after onCreate, so it overrides the
   * intent's values, and onResume then hands them to the adapter.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    ArrayList<Bundle> data = savedInstanceState.getParcelableArrayList("data");
    this.items = new ArrayList<DayInfo>();
    Iterator<Bundle> iterator = data.iterator();
    while (iterator.hasNext())
    {
      Bundle itemBundle = iterator.next();
      DayInfo dayInfo = new DayInfo(itemBundle);
      this.items.add(dayInfo);
    }
    this.currentPosition = savedInstanceState.getInt("pos");
    this.showTitle = savedInstanceState.getBoolean("show_title");
    this.modelHash = savedInstanceState.getInt("model_hash");
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // The data is set again because onRestoreInstanceState may have replaced items after onCreate
    // passed the old list.
    this.adapter.setData(this.items, this.currentPosition);
    // Jumps straight to the page without a smooth scroll.
    this.pager.setCurrentItem(this.currentPosition, false);
    this.adapter.prepareFragment(this.currentPosition);
    showItemInfo(this.currentPosition);
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Each DayInfo is stored as its own bundle, the same form onCreate reads from the intent.
    ArrayList data = new ArrayList();
    Iterator<DayInfo> iterator = this.items.iterator();
    while (iterator.hasNext()) {
      data.add(iterator.next().getBundle());
    }
    outState.putParcelableArrayList("data", data);
    outState.putInt("pos", this.currentPosition);
    outState.putBoolean("show_title", this.showTitle);
    outState.putInt("model_hash", this.modelHash);
  }
  
  @Override
  public boolean onScroll(MotionEvent firstEvent, MotionEvent secondEvent, float distanceX, float distanceY)
  {
    return false;
  }
  
  @Override
  public void onShowPress(MotionEvent event) {}
  
  @Override
  public boolean onSingleTapConfirmed(MotionEvent event)
  {
    return false;
  }
  
  /**
   * A single tap toggles the overlay and is reported as handled.
   */
  @Override
  public boolean onSingleTapUp(MotionEvent event)
  {
    onTap();
    return true;
  }
  
  public void onTouchReleased()
  {
    onTap();
  }
  
  /**
   * Builds one ZoomPageFragment per DayInfo and looks up cached fragments in mFragments by a tag
   * derived from the item.
   */
  static class ZoomPagerAdapter
    extends MyFragmentStatePagerAdapter
  {
    private ArrayList<DayInfo> items = null;
    /**
     * The page whose fragment is created with the selected flag set; -1 before setData.
     */
    private int selectedPosition = -1;
    private ZoomPageFragment.ZoomPageListener listener = null;
    
    public ZoomPagerAdapter(FragmentManager fragmentManager, ZoomPageFragment.ZoomPageListener listener)
    {
      super(fragmentManager);
      this.listener = listener;
    }
    
    /**
     * Tries DayInfo equality first, then the first item with the same id. Example: for [a, b, c]
     * where dayInfo is not equal to any item but has b's id, the result is 1. Returns -1 when
     * items is null or nothing matches.
     */
    public int findPosition(DayInfo dayInfo)
    {
      int index;
      if (this.items != null)
      {
        index = this.items.indexOf(dayInfo);
        if (index < 0)
        {
          // no equal item, fall back to matching by id
          index = 0;
          for (DayInfo item : this.items)
          {
            if (item.getId() == dayInfo.getId()) {
              return index;
            }
            index++;
          }
          index = -1;
        }
      }
      else
      {
        index = -1;
      }
      return index;
    }
    
    @Override
    public int getCount()
    {
      // Requires setData to have run; items is null until then.
      return this.items.size();
    }
    
    @Override
    public String getFragmentTag(int position)
    {
      // The tag comes from the item's hashCode, not its position, so the lookups below find a
      // page's fragment by its item.
      return Integer.valueOf(this.items.get(position).hashCode()).toString();
    }
    
    @Override
    public Fragment getItem(int position)
    {
      // Only the fragment at selectedPosition is created with the selected flag set.
      return ZoomPageFragment.newInstance(this.items.get(position), position == this.selectedPosition, this.listener);
    }
    
    /**
     * Does nothing when no fragment is cached under the position's tag.
     */
    public void notifyFragmentDetached(int position)
    {
      Fragment fragment = mFragments.get(getFragmentTag(position));
      if (fragment != null)
      {
        ZoomPageFragment pageFragment = (ZoomPageFragment)fragment;
        pageFragment.setListener(this.listener);
        pageFragment.resetImage();
      }
    }
    
    public void prepareFragment(int position)
    {
      Fragment fragment = mFragments.get(getFragmentTag(position));
      if (fragment != null)
      {
        ZoomPageFragment pageFragment = (ZoomPageFragment)fragment;
        pageFragment.setListener(this.listener);
        pageFragment.refreshIfHidden();
      }
    }
    
    /**
     * Keeps a reference to the caller's list, so later changes to that list are seen here.
     */
    public void setData(ArrayList<DayInfo> items, int selectedPosition)
    {
      this.items = items;
      this.selectedPosition = selectedPosition;
    }
    
    public void setListener(ZoomPageFragment.ZoomPageListener listener)
    {
      this.listener = listener;
    }
    
    public void setPrimaryItemStub(int position, boolean primary) {}

    /**
     * Clears the listener on every cached fragment so none can call back after the activity goes
     * away.
     */
    public void cleanup()
    {
      for (Fragment fragment : mFragments.values()) {
        ((ZoomPageFragment)fragment).setListener(null);
      }
    }
  }
}
