/*
 * Drives the sliding settings menu. It builds the menu view and its sliding container, animates
 * the menu button icon with the slide, and opens the detail screen for a picked entry. On opening,
 * it refreshes the menu, may send a location request, and snapshots privacy, calendar, sync and
 * notification settings into fields. On closing, it compares current values with that snapshot to
 * refresh models, switch off local-only mode or send new notification values, and then logs the
 * settings to analytics. attach wires the menu into the activity, and onOpened must run before
 * onClosed for the comparison to hold.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.LunarCalendar;
import com.brilaro.PhotoMemes.util.ThemeResources;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.menu.icon.MenuIconDrawable;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class SettingsMenuController implements SettingsMenuView.SettingSelectionListener, SlidingMenu.OnOpenedListener, SlidingMenu.OnClosedListener
{
    private final WeakReference<BaseActivity> activityRef;
    private final SlidingMenu slidingMenu;
    private final SettingsMenuView menuAdapter;
    private final Context appContext;
    /**
     * Tracks the state that toggle() asked for. It is flipped on each call rather than read back
     * from the sliding menu.
     */
    private boolean menuOpen = false;
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    private final MenuIconDrawable drawable;
    private ViewGroup contentView;
    /**
     * syncMode, privateMode and the fields from silenceStart to lunarOption hold values captured
     * in onOpened for onClosed to compare against.
     */
    private int syncMode;
    private FrameLayout contentContainer;
    private boolean privateMode;
    private int silenceStart;
    private int soundStart;
    private int deliveryInterval;
    private boolean sundayOption;
    private boolean lunarOption;


    public SettingsMenuController(BaseActivity baseActivity)
    {
        activityRef = new WeakReference(baseActivity);
        appContext = baseActivity.getApplicationContext();
        menuAdapter = new SettingsMenuView(appContext);
        menuAdapter.setListener(this);
        slidingMenu = new SlidingMenu(baseActivity);
        slidingMenu.setMode(0);
        slidingMenu.setTouchModeAbove(1);
        // With sliding disabled, the menu moves through toggle() rather than by touch.
        slidingMenu.setSlidingEnabled(false);
        slidingMenu.setOnOpenedListener(this);
        slidingMenu.setOnClosedListener(this);
        slidingMenu.setId(R.id.sliding_menu);
        Resources resources = baseActivity.getResources();
        drawable = new MenuIconDrawable(resources);
        // -1 is 0xFFFFFFFF, which is opaque white as an ARGB colour int.
        drawable.setColor(-1);
    }

    private void updateLocationInfo()
    {
        // only for a signed-in account, at most once every five minutes
        UserStore userStore = CalendarModel.getInstance().getAccountState();
        if (userStore != null && userStore.getSid() != null && (userStore.getType() & 3) >= 1)
        {
           // seconds since the app's time base
           int currentTime = (int)(System.currentTimeMillis()/1000)-1252479600;
           // flags is compared as a time in the same seconds, so a gap of 301 seconds sends a new
           // request and a gap of 300 does not.
           if (currentTime - userStore.flags > 5*60)
           {
               PhotoCalendarApplication application = (PhotoCalendarApplication) activityRef.get().getApplication();
               Location location = application.getLastLocation();
               // 360 marks an unknown position
               double latitude = 360.0;
               double longitude = 360.0;
               if (location != null)
               {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
               }
               String requestId = CalendarModel.getInstance().requestAtLocation(activityRef.get().getRequestListener(), userStore.getSid(), userStore.getType(), latitude, longitude);
               // A null id means no request was started, so nothing is tracked as pending.
               if (requestId != null)
                   activityRef.get().addPendingRequest(requestId);
           }
        }
    }

    @Override
    public float onOpenProgress(float offset)
    {
        // Clamps the offset to 0..1 and hands it to the icon. The icon flips only above 0.995 or
        // below 0.005, and values in between keep the current flip. For example, 1.2 becomes 1.0
        // and flips it, while an offset equal to the current progress returns that progress
        // untouched.
        float progress = drawable.getProgress();
        if (progress != offset)
        {
            float clamped = offset;
            if (offset < 0.0f)
                clamped =  0.0f;
            else if (offset > 1.0f)
                clamped = 1.0f;
            if (clamped >= 0.995)
            {
                drawable.setFlipped(true);
            }
            else
            if (clamped <= 0.005)
            {
                drawable.setFlipped(false);
            }
            progress =  drawable.setProgress(clamped);
        }
        return progress;
    }

    public void updateLayout()
    {
        // Rereads the screen metrics so a new width changes the offset. The offset is the screen
        // width less the open width, so 1080 and 800 give 280.
        activityRef.get().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int behindOffset = appContext.getResources().getDimensionPixelOffset(R.dimen.setting_menu_open_width);
        slidingMenu.setBehindOffset(displayMetrics.widthPixels-behindOffset);
    }

    @Override
    public void onSettingSelected(int itemIndex, String title) {
        // Entry 0 only opens or closes the menu. Any other entry opens its detail screen with
        // request code 24, passing the entry's index and title.
        if (itemIndex == 0) {
            toggle();
        }
        else
        {
            // slide to detail settings
            Intent intent = new Intent();
            // The resource integer chooses between the full-screen and popup detail actions.
            if (appContext.getResources().getInteger(R.integer.setting_is_floating) == 0) {
                intent.setAction("com.brilaro.PhotoMemes.action.SETTING_DETAIL");
            }
            else
            {
                intent.setAction("com.brilaro.PhotoMemes.action.SETTING_DETAIL_POPUP");
            }
            intent.putExtra("title", title);
            intent.putExtra("index", itemIndex);
            activityRef.get().startActivityForResult(intent, 24);
            activityRef.get().overridePendingTransition(R.anim.slide_right_in, R.anim.hold);
        }
    }

    public void attach(FrameLayout container, ViewGroup contentView)
    {
        this.contentView = contentView;
        contentContainer = container;
        View menuView = menuAdapter.getView();
        int behindWidth = appContext.getResources().getDimensionPixelSize(R.dimen.setting_menu_width);
        int behindOffset = appContext.getResources().getDimensionPixelOffset(R.dimen.setting_menu_open_width);
        // The widths and offset are set before attachToActivity and setMenu. The first location
        // check and menu refresh run after the menu is in place.
        activityRef.get().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        slidingMenu.setBehindWidth(behindWidth);
        slidingMenu.setBehindOffset(displayMetrics.widthPixels-behindOffset);
        slidingMenu.attachToActivity(activityRef.get(), 1);
        slidingMenu.setMenu(menuView);
        updateLocationInfo();
        menuAdapter.refresh();
    }

    public void setMenuButton(ImageView dstView)
    {
        dstView.setImageDrawable(drawable);
        dstView.invalidate();
    }

    public boolean handleJsonResult(int requestType, JSONObject jsonObj)
    {
        // Request 26 results only update the account shown in the menu; other requests are left to
        // the caller.
        if (requestType == 26)
        {
            menuAdapter.updateAccount();
            return true;
        }
        return false;
    }

    public boolean handleMessage(Message message)
    {
        // The eight codes 200022 to 200029 all refresh the sync status and are consumed. Any other
        // code returns false.
        switch (message.what)
        {
            case 200022:
            case 200023:
            case 200024:
            case 200025:
            case 200026:
            case 200027:
            case 200028:
            case 200029:
                menuAdapter.updateSyncStatus();
                break;
            default:
                return false;
        }
        return true;
    }

    public void toggle()
    {
        // The flag is flipped before toggle(), so the background is redrawn before the menu slides
        // open.
        menuOpen = !menuOpen;
        if (menuOpen)
        {
            menuAdapter.redrawBackground();
        }
        slidingMenu.toggle();
        // The selectEvent call runs only when opening, after the slide has been started.
        if (menuOpen)
        {
            PhotoCalendarApplication application = (PhotoCalendarApplication) activityRef.get().getApplication();
            application.selectEvent(-1L, -1, false);
        }
    }

    public void applyTheme()
    {
        menuAdapter.refresh();
    }

    @Override
    public void onOpened()
    {
        updateLocationInfo();
        menuAdapter.refresh();

        // save setting values
        PhotoCalendarApplication application = (PhotoCalendarApplication) activityRef.get().getApplication();
        // These snapshots feed the change checks in onClosed and are retaken each time the menu
        // opens.
        privateMode = application.isPrivateMode();
        syncMode = CalendarModel.getInstance().getSyncCount();
        HashMap<String, String> settingsMap =PhotoDatabase.loadSettings(appContext);

        // notification setting
        String settingValue = settingsMap.get("notification_silence");
        // Missing notification values fall back to 22000800, 22000800 and 15, the same defaults
        // that onClosed uses. A stored value that is not a number makes Integer.valueOf throw
        // NumberFormatException.
        if (settingValue != null)
            silenceStart = Integer.valueOf(settingValue);
        else
            silenceStart = 22000800;

        settingValue = settingsMap.get("notification_sound");
        if (settingValue!= null)
            soundStart = Integer.valueOf(settingValue);
        else
            soundStart = 22000800;

        settingValue = settingsMap.get("notification_delivery");
        if (settingValue != null)
            deliveryInterval = Integer.valueOf(settingValue);
        else
            deliveryInterval = 15;

        sundayOption = LunarCalendar.isHolidayEnabled(appContext);
        lunarOption = LunarCalendar.isLunarEnabled(appContext);
        // While the menu is open, its id is set as the activity root; onClosed resets it to -1.
        activityRef.get().setRootId(R.id.sliding_menu);
    }

    @Override
    public void onClosed()
    {
        activityRef.get().setRootId(-1);
        PhotoCalendarApplication application = (PhotoCalendarApplication) activityRef.get().getApplication();
        boolean privateFlag = application.isPrivateMode();
        boolean sundayFlag = LunarCalendar.isHolidayEnabled(appContext);
        boolean lunarFlag = LunarCalendar.isLunarEnabled(appContext);


        // Any change to private mode or to either calendar option refreshes every model.
        if (privateFlag != privateMode ||
            sundayFlag != sundayOption ||
            lunarFlag != lunarOption)
        {
             ModelRegistry.getInstance().refreshAll();
        }

        // Stays 0 when no account passes the check below, and that 0 is the value analytics
        // records.
        int syncStatus = 0;

        // push changed notification settings for a signed-in account
        UserStore userStore = CalendarModel.getInstance().getAccountState();
        if (userStore != null && userStore.getSid() != null && (userStore.getType() & 3) >= 1)
        {
            int silenceRange = 22000800;
            int soundRange = 22000800;
            int interval = 15;
            HashMap<String, String> settingsMap =PhotoDatabase.loadSettings(appContext);
            String settingValue = settingsMap.get("notification_silence");
            if (settingValue != null)
                silenceRange = Integer.valueOf(settingValue);
            settingValue = settingsMap.get("notification_sound");
            if (settingValue != null)
                soundRange = Integer.valueOf(settingValue);

            settingValue = settingsMap.get("notification_delivery");
            if (settingValue != null)
                interval = Integer.valueOf(settingValue);
            syncStatus = CalendarModel.getInstance().getSyncCount();
            // Local-only mode is switched off only when sync went from 0 to a positive count while
            // the menu was open. A change from 0 to 2 does this; a change from 1 to 2 does not.
            if (syncStatus != syncMode && syncMode == 0 && syncStatus > 0)
            {
                application.setLocalOnly(false);
            }
            // The notification values are sent only if at least one of them differs from the
            // snapshot.
            if (silenceRange != silenceStart || soundRange != soundStart || interval != deliveryInterval)
                CalendarModel.getInstance().requestSigned(null, false, silenceRange, soundRange, interval, null);
        }
        menuAdapter.clearBackground();
        int drawableIds[];
        // With landscape allowed and a skin other than default, the default theme's top_small
        // drawable is passed along with the settings background.
        if (appContext.getResources().getInteger(R.integer.allow_landscape) != 0 && !ModelRegistry.getInstance().getCalendarStore(null).getSkin().equals("default"))
        {
           drawableIds =new int[]{ThemeResources.getThemeDrawableId("default", "top_small"), R.drawable.setting_background};
        } else
        {
           drawableIds = new int[]{R.drawable.setting_background};
        }
        ImageFetcher.takeBitmaps(drawableIds, true);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        boolean passwordEnabled = sharedPref.getBoolean("password_lock", false);
        // The private entry in the log comes from the private_photo preference.
        boolean farmEnabled = sharedPref.getBoolean("private_photo", false);
        String sundayValue = sharedPref.getString("sunday_option", "0");
        String shapeType = sharedPref.getString("shape_option", String.valueOf(1));
        HashMap<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("password", String.valueOf(passwordEnabled));
        valueMap.put("private", String.valueOf(farmEnabled));
        valueMap.put("sunday", sundayValue);
        valueMap.put("shape", shapeType);
        valueMap.put("sync", String.valueOf(syncStatus));
        valueMap.put("lunar", String.valueOf(lunarFlag));
        valueMap.put("holiday", String.valueOf(sundayFlag));

        // Each close logs one setting event, with every value above stored as a string.
        AnalyticsManager.getInstance(appContext).logEvent("setting", valueMap);
    }
}
