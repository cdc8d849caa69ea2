/*
 * Lets the user search accounts by name, review the matches, open each profile and hand the
 * resulting list back to the caller. onPostCreate calls clearSelection to bind views, the adapter
 * and listeners. searchFriend sends requests through CalendarModel with the activity's handler and
 * tracks their ids in pendingRequests, so refreshCalendar can show or hide the spinner. Replies
 * and errors for request type 28 come back through handleServerResponse and handleRequestError; a
 * reply replaces the friends list via loadFriends and refreshes the menu. Back ends with
 * RESULT_CANCELED; the done item ends with RESULT_OK and each friend's Bundle under "friends".
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFriendActivity
  extends BaseActivity
{
  ImageView clearButton;
  InputMethodManager inputMethodManager;
  private ProgressBar progressBar;
  private String title;
  private ListView listView;
  private FriendAdapter friendAdapter;
  EditText searchField;
  TextView messageView;
  /**
   * The adapter holds this same list, so every change to it must be followed by
   * notifyDataSetChanged.
   */
  final ArrayList<ApusUser> friends = new ArrayList();
  private AdapterView.OnItemClickListener itemClickListener = null;
  
  /**
   * Converts each friend to its Bundle form, in list order, for the caller to read from the
   * "friends" extra.
   */
  private void addFriendsToIntent(Intent paramIntent)
  {
    ArrayList localArrayList = new ArrayList();
    Iterator localIterator = this.friends.iterator();
    while (localIterator.hasNext()) {
      localArrayList.add(((ApusUser)localIterator.next()).toBundle());
    }
    paramIntent.putParcelableArrayListExtra("friends", localArrayList);
  }
  
  /**
   * Called while building the options menu. It compares each friend's serverId with the account
   * sid and stops at the first match. The home icon is reset whether or not a menu is given.
   */
  private void updateMenu(Menu paramMenu)
  {
    if (paramMenu != null)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.menu_done);
      if (localMenuItem != null)
      {
        boolean containsSelf = false;
        if (this.friends.size() > 0)
        {
          UserStore localUserStore = CalendarModel.getInstance().getAccountState();
          Iterator localIterator = this.friends.iterator();
          while (localIterator.hasNext()) {
            if (((ApusUser)localIterator.next()).serverId.equals(localUserStore.getSid()))
            {
              containsSelf = true;
              break;
            }
          }
        }
        // nothing to confirm when the only result is the user's own account
        if ((this.friends.size() == 0) || ((this.friends.size() == 1) && (containsSelf))) {
          paramMenu.removeItem(localMenuItem.getItemId());
        }
      }
    }
    getMenuHelper().setHomeButtonIcon(R.drawable.back_button);
  }
  
  /**
   * Uses request code 29, which onActivityResult checks before reading the "user", "status" and
   * "added" extras sent back.
   */
  void showProfile(ApusUser paramApusUser)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.brilaro.PhotoMemes.action.SHOW_PROFILE");
    localIntent.putExtra("title", getString(R.string.profile));
    localIntent.putExtra("user", paramApusUser.toBundle());
    startActivityForResult(localIntent, 29);
    overridePendingTransition(R.anim.slide_right_in, R.anim.hold);
  }
  
  /**
   * Reads the floating flag before super.finish(). The exit transition is set afterwards: floating
   * layouts zoom out, all others slide left.
   */
  @Override
  public void finish()
  {
    int i = getResources().getInteger(R.integer.setting_is_floating);
    super.finish();
    if (i > 0) {
      overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
    } else {
      overridePendingTransition(R.anim.hold, R.anim.slide_left_out);
    }
  }
  
  /**
   * Replaces the list with the users in the "data" array. An empty array leaves the list empty and
   * shows the no-match message. Refreshing the menu helper rebuilds the options menu, so the done
   * item matches the new list.
   */
  private void loadFriends(JSONObject paramJSONObject)
  {
    JSONArray localJSONArray = paramJSONObject.optJSONArray("data");
    int j = localJSONArray.length();
    this.friends.clear();
    ArrayList<ApusUser> localArrayList = this.friends;
    if (j > 0)
    {
      int i = 0;
      while (i < j)
      {
        JSONObject localObject = localJSONArray.optJSONObject(i);
        ApusUser localApusUser = new ApusUser();
        localApusUser.fromJson(localObject);
        localArrayList.add(localApusUser);
        i++;
      }
    }
    else
    {
      this.messageView.setText(R.string.error_no_matching_friend);
    }
    this.friendAdapter.notifyDataSetChanged();
    getMenuHelper().refresh();
  }
  
  /**
   * Only when a request id comes back is the request tracked, the spinner shown and the searched
   * name logged to analytics.
   */
  void searchFriend(String paramString)
  {
    String str = CalendarModel.getInstance().sendRequestForAccount(this.handler, paramString, null);
    if (str != null)
    {
      addPendingRequest(str);
      refreshCalendar();
      HashMap<String, String> localHashMap = new HashMap<String, String>();
      localHashMap.put("name", paramString);
      AnalyticsManager.getInstance(getApplicationContext()).logEvent("search friend", localHashMap);
    }
  }
  
  /**
   * Cancel path: clears the skip-password-lock flag, hides the keyboard, then finishes with
   * RESULT_CANCELED and an empty intent.
   */
  private void onTouchReleased()
  {
    ((PhotoCalendarApplication)getApplication()).setSkipPasswordLock(false);
    this.inputMethodManager.hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
    setResult(RESULT_CANCELED, new Intent());
    finish();
  }
  
  /**
   * Done path: same steps as cancel, but it finishes with RESULT_OK and the current friends list.
   */
  private void onDataReady()
  {
    ((PhotoCalendarApplication)getApplication()).setSkipPasswordLock(false);
    this.inputMethodManager.hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
    Intent localIntent = new Intent();
    addFriendsToIntent(localIntent);
    setResult(RESULT_OK, localIntent);
    finish();
  }
  
  /**
   * Binds the views and listeners. It runs from onPostCreate after getMenuHelper().initialize(),
   * so the layout set in onCreate is already inflated. The adapter receives the friends list
   * itself, not a copy.
   */
  private void clearSelection()
  {
    getMenuHelper().setTitle(this.title);
    openAddMenu();
    this.searchField = ((EditText)findViewById(R.id.search_field_input));
    this.messageView = ((TextView)findViewById(R.id.search_field_msg));
    this.clearButton = ((ImageView)findViewById(R.id.search_clear));
    this.clearButton.setVisibility(View.INVISIBLE);
    this.progressBar = ((ProgressBar)findViewById(R.id.search_field_loading));
    this.listView = ((ListView)findViewById(R.id.detail_list));
    this.friendAdapter = new FriendAdapter(this, this.friends);
    this.listView.setDivider(null);
    this.listView.setDividerHeight(0);
    this.listView.setAdapter(this.friendAdapter);
    this.friendAdapter.notifyDataSetChanged();
    this.inputMethodManager = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
    this.searchField.setInputType(InputType.TYPE_CLASS_TEXT);
    this.searchField.setOnKeyListener(new FriendSearchKeyListener(this));
    this.searchField.setImeActionLabel(getString(R.string.description_search), 66);
    this.searchField.setTextColor(-16777216);
    this.clearButton.setOnClickListener(new FriendSearchClearListener(this));
    // Sets the spinner and message to match any requests already pending.
    refreshCalendar();
    this.itemClickListener = new FriendResultClickListener(this);
    this.listView.setOnItemClickListener(this.itemClickListener);
    this.listView.setSelector(R.drawable.none);
    getMenuHelper().setHomeButtonIcon(R.drawable.back_button);
  }
  
  /**
   * While any tracked request is pending, the spinner and the "searching" text show; otherwise
   * both are cleared.
   */
  private void refreshCalendar()
  {
    if (this.pendingRequests.size() > 0)
    {
      this.progressBar.setVisibility(View.VISIBLE);
      this.messageView.setText(getString(R.string.searching_friend));
      return;
    }
    this.progressBar.setVisibility(View.INVISIBLE);
    this.messageView.setText(null);
  }
  
  private void openAddMenu()
  {
    // A nonzero allow_landscape selects the smaller top background.
    int i = getResources().getInteger(R.integer.allow_landscape) != 0
        ? ThemeResources.getThemeDrawableId("default", "top_small")
        : ThemeResources.getThemeDrawableId("default", "top");
    getMenuHelper().setTopBackground(i);
    getMenuHelper().applySkin("default", this.title);
  }
  
  @Override
  public void onActionResult(int paramInt, Object paramObject) {}
  
  /**
   * The base class handles errors first. Only type 28 is handled here: the server message is shown
   * if there is one, otherwise the connect-server string. Returns true once the error has been
   * handled.
   */
  @Override
  protected boolean handleRequestError(String paramString, int paramInt1, int paramInt2)
  {
    if (!super.handleRequestError(paramString, paramInt1, paramInt2))
    {
      if (paramInt1 == 28)
      {
        this.errorMessage = paramString;
        this.errorMsgId = -1;
        if (this.errorMessage == null) {
          this.errorMsgId = R.string.error_connect_server;
        }
        if (this.errorMessage != null) {
          this.messageView.setText(this.errorMessage);
        } else {
          this.messageView.setText(this.errorMsgId);
        }
        this.progressBar.setVisibility(View.INVISIBLE);
        return true;
      }
      return false;
    }
    return true;
  }
  
  /**
   * The base class handles replies first. Type 28 clears the spinner and message before loading
   * friends. Any other type returns false.
   */
  @Override
  protected boolean handleServerResponse(JSONObject paramJSONObject, int paramInt)
  {
    if (!super.handleServerResponse(paramJSONObject, paramInt))
    {
      PhotoCalendarApplication localPhotoCalendarApplication = (PhotoCalendarApplication)getApplication();
      if (paramInt == 28)
      {
        this.progressBar.setVisibility(View.INVISIBLE);
        this.messageView.setText(null);
        loadFriends(paramJSONObject);
        return true;
      }
      return false;
    }
    return true;
  }
  
  /**
   * The back key also ends here, so both paths cancel the same way.
   */
  @Override
  public void refreshMenuHelper()
  {
    onTouchReleased();
  }
  
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    // A status of -3 is the getIntExtra default, so a result without "status" changes nothing.
    if ((paramInt1 == 29) && (paramIntent != null))
    {
      String str1 = paramIntent.getStringExtra("user");
      int i = paramIntent.getIntExtra("status", -3);
      boolean bool = paramIntent.getBooleanExtra("added", false);
      if (i != -3)
      {
        this.searchField.setText(null);
        ApusUser localApusUser = null;
        Iterator localIterator = this.friends.iterator();
        while (localIterator.hasNext())
        {
          ApusUser candidate = (ApusUser)localIterator.next();
          if (candidate.serverId.equals(str1))
          {
            localApusUser = candidate;
            break;
          }
        }
        // The user is removed when its friendship no longer equals the returned status, or when
        // "added" is true. For example, friendship 0 with status 1 removes it.
        if ((localApusUser != null) && ((localApusUser.friendship != i) || (bool)))
        {
          this.friends.remove(localApusUser);
          this.friendAdapter.notifyDataSetChanged();
          getMenuHelper().refresh();
        }
      }
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
    if (getResources().getInteger(R.integer.allow_landscape) == 0) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    if (getResources().getInteger(R.integer.allow_landscape) == 0) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    setContentView(R.layout.search_friend);
    // The title comes from the launching intent's extra; the saved bundle is used only when there
    // is no intent.
    Intent localIntent = getIntent();
    if (localIntent != null) {
      this.title = localIntent.getStringExtra("title");
    } else {
      this.title = paramBundle.getString("title");
    }
    getMenuHelper().setTitle(this.title, 0, -1);
    this.rootId = R.id.detail_background;
    this.rootContainer = ((ViewGroup)findViewById(R.id.detail_root));
    // In floating layouts the root becomes a fixed-size panel centred in its parent.
    if (getResources().getInteger(R.integer.setting_is_floating) > 0)
    {
      int i = getResources().getDimensionPixelSize(R.dimen.popup_activity_width);
      int j = getResources().getDimensionPixelSize(R.dimen.popup_activity_height);
      RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(i, j);
      localLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      this.rootContainer.setLayoutParams(localLayoutParams);
    }
    ThemeResources.applyBackgroundWithConfig(this.rootContainer, R.drawable.setting_background, true, Bitmap.Config.RGB_565);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    // The done menu is inflated only when friends exist; updateMenu can still remove its done
    // item.
    if ((this.friends == null) || (this.friends.size() == 0))
    {
      getMenuInflater().inflate(R.menu.top_empty_menu, paramMenu);
      updateMenu(paramMenu);
      super.onCreateOptionsMenu(paramMenu);
      return true;
    }
    getMenuInflater().inflate(R.menu.top_done_menu, paramMenu);
    updateMenu(paramMenu);
    super.onCreateOptionsMenu(paramMenu);
    return true;
  }
  
  @Override
  public void onDestroy()
  {
    // Drops the handler, adapter and listener references before super.onDestroy().
    this.handler = null;
    this.listView.setAdapter(null);
    this.listView.setOnItemClickListener(null);
    this.listView = null;
    this.friendAdapter = null;
    this.itemClickListener = null;
    this.clearButton.setOnClickListener(null);
    this.clearButton = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    switch (paramInt)
    {
    // The menu key is swallowed, and back goes to the same cancel path as the menu helper.
    case KeyEvent.KEYCODE_MENU: 
      return true;
    case KeyEvent.KEYCODE_BACK: 
      refreshMenuHelper();
      return true;
    default: 
      return false;
    }
  }
  
  @Override
  public boolean onKeyLongPress(int paramInt, KeyEvent paramKeyEvent)
  {
    // Consumes long presses of back only.
    return paramInt == KeyEvent.KEYCODE_BACK;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    if (paramMenuItem.getItemId() == R.id.menu_done)
    {
      SoundPlayer.getInstance().playSound(1);
      onDataReady();
      return true;
    }
    return super.onOptionsItemSelected(paramMenuItem);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  @Override
  protected void onPostCreate(Bundle paramBundle)
  {
    super.onPostCreate(paramBundle);
    getMenuHelper().initialize();
    // A title from saved state replaces the intent title before clearSelection puts it on the
    // menu.
    if (paramBundle != null) {
      this.title = paramBundle.getString("title");
    }
    clearSelection();
  }
  
  @Override
  public void onPostResume()
  {
    super.onPostResume();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
    if (paramBundle != null) {
      this.title = paramBundle.getString("title");
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // Saves the title so onPostCreate and onRestoreInstanceState can recover it.
    paramBundle.putString("title", this.title);
  }
  
  /**
   * Renders each friend as one row type, tagged 0 for reuse. It keeps the application context
   * rather than the activity.
   */
  private static class FriendAdapter
    extends BaseAdapter
  {
    private final Context context;
    private final ArrayList<ApusUser> friends;
    
    public FriendAdapter(Context paramContext, ArrayList<ApusUser> paramArrayList)
    {
      this.context = paramContext.getApplicationContext();
      this.friends = paramArrayList;
    }
    
    private View getFriendView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      int j = this.context.getResources().getDimensionPixelSize(R.dimen.setting_avatar_size);
      LayoutInflater localLayoutInflater = LayoutInflater.from(this.context);
      // A recycled view is reused only if its tag is 0; otherwise a fresh row is inflated.
      if ((paramView == null) || (((Integer)paramView.getTag()).intValue() != 0))
      {
        paramView = localLayoutInflater.inflate(R.layout.friend_item, paramViewGroup, false);
        paramView.setTag(Integer.valueOf(0));
      }
      TextView localTextView1 = (TextView)paramView.findViewById(R.id.friend_name);
      TextView localTextView2 = (TextView)paramView.findViewById(R.id.friend_description);
      FAImageView localFAImageView = (FAImageView)paramView.findViewById(R.id.friend_icon);
      localFAImageView.setMax(j);
      ApusUser localApusUser = (ApusUser)getItem(paramInt);
      localTextView1.setText(localApusUser.nickname);
      if (localApusUser.bio == null) {
        localTextView2.setText(this.context.getString(R.string.no_bio));
      } else {
        localTextView2.setText(localApusUser.bio);
      }
      // low byte holds the request state, the next byte its direction
      String status;
      // Friendship 1 shows an approval date: friendSince is shifted by a fixed offset and
      // converted from seconds to milliseconds. Friendship 0 shows waiting, and 256 (low byte 0,
      // next byte 1) shows sent. Any other value, such as 2, keeps the bio text.
      if (localApusUser.friendship == 1)
      {
        Calendar localCalendar = GregorianCalendar.getInstance();
        localCalendar.setTimeInMillis((localApusUser.friendSince + 1252479600) * 1000L);
        String date = java.text.DateFormat.getDateInstance(2).format(localCalendar.getTime());
        status = this.context.getString(R.string.friend_status_approved, new Object[] { date });
      }
      else if (((localApusUser.friendship & 0xFF) == 0) && (localApusUser.friendship >> 8 == 0))
      {
        status = this.context.getString(R.string.friend_status_waiting);
      }
      else if (((localApusUser.friendship & 0xFF) == 0) && (localApusUser.friendship >> 8 == 1))
      {
        status = this.context.getString(R.string.friend_status_sent);
      }
      else
      {
        status = null;
      }
      if (status != null) {
        localTextView2.setText(status);
      }
      String str1 = localApusUser.avatarUrl;
      // A null or empty avatar URL falls back to the built-in default account image.
      localFAImageView.setImageUrl((str1 == null) || (str1.length() == 0) ? "resource:account_default" : str1, -1L);
      View localView = paramView.findViewById(R.id.friend_item_background);
      int size = this.friends.size();
      int i;
      // The background depends on position and count. With three rows, 0 gets top, 1 middle and 2
      // bottom; a lone row gets single.
      if (size == 1) {
        i = R.drawable.single;
      } else if (paramInt == 0) {
        i = R.drawable.top;
      } else if (paramInt == size - 1) {
        i = R.drawable.bottom;
      } else {
        i = R.drawable.middle;
      }
      ThemeResources.applyBackground(localView, i, false);
      return paramView;
    }
    
    @Override
    public int getCount()
    {
      // Returns 0 instead of failing when there is no list.
      if (this.friends != null) {
        return this.friends.size();
      }
      return 0;
    }
    
    @Override
    public Object getItem(int paramInt)
    {
      return this.friends.get(paramInt);
    }
    
    @Override
    public long getItemId(int paramInt)
    {
      return paramInt;
    }
    
    @Override
    public int getItemViewType(int paramInt)
    {
      return 0;
    }
    
    @Override
    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      getItemViewType(paramInt);
      return getFriendView(paramInt, paramView, paramViewGroup);
    }
    
    @Override
    public int getViewTypeCount()
    {
      return 1;
    }
  }
}
