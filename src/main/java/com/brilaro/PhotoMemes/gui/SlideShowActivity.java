/*
 * Plays a month's photos through a local HTML page: the activity drives the page with javascript:
 * URLs, and the page's bridge calls come back as handler messages that handleMessage dispatches.
 * onPostCreate wires the views and buttons, loads the page and starts the gallery adapter's query;
 * once data is ready, CHECK_SLIDES leads to loadSlide, which hands the escaped photo JSON, screen
 * size and start position to the chosen transition. playing, paused, currentSlide and
 * transitionType are shared by the buttons, page events and saved state; delayed handler tasks
 * hide the controls and set the screen wake state.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.gui.widget.MyWebView;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.HashMap;
import java.util.Locale;

/**
 * Plays the photos of a month as a slide show in a web view, with a control
 * panel, transition settings and a thumbnail gallery.
 */
public class SlideShowActivity extends BaseActivity implements PhotoGalleryAdapter.OnDataReadyListener, MyWebView.TouchObserver {

    /**
     * Message codes for handleMessage; each must be distinct. SlideshowJavascript sends ON_TOUCH,
     * SHOW_SETTINGS, ADJUST_WEB, PAUSE_WEB, RESUME_WEB and LOAD_WEB, and onDataReady sends
     * CHECK_SLIDES.
     */
    final static int ON_TOUCH = 1;
    final static int SHOW_SETTINGS = 2;
    final static int ADJUST_WEB = 4;
    final static int PAUSE_WEB = 5;
    final static int RESUME_WEB = 6;
    final static int PLAY_WEB = 7;
    final static int STOP_WEB = 8;
    /**
     * LOAD_WEB reports that the page moved to a new slide; handleMessage routes it to
     * onSlideMoved, not to any loading.
     */
    final static int LOAD_WEB = 3;
    final static int CHECK_SLIDES = 9;
    private long calendarId;
    /**
     * calendarType, appMode and calendarMode come from the launching intent, survive recreation
     * through the saved state and are handed back in the result intent by refreshMenuHelper;
     * nothing else here reads them.
     */
    private int calendarType = 0;
    private int appMode = 1;
    private int calendarMode = 0;
    /**
     * Position the page last reported or was moved to; loadSlide starts from it, clamped to 0 when
     * negative or at or past the last slide.
     */
    private int currentSlide = 0;
    private int month;
    private String monthLabel;
    private PhotoGalleryAdapter adapter;
    private Gallery thumbnails = null;
    /**
     * Transition selector: 1 fade, 2 fold, 3 Ken Burns, 4 push, matching the button tags and the
     * switch in loadSlide.
     */
    private int transitionType = 3;
    private WebView webView;
    private SlideshowJavascript javascriptInterface = null;
    private WebViewClient webViewClient = null;
    private TextView slideshowLabel;
    private View panelView;
    private View settingsView;
    private View loaderView;
    private View controlView;
    private View configureButton;
    private View closeButton;
    private View pauseButton;
    private View fadeButton;
    private View foldButton;
    private View kenBurnsButton;
    private View pushButton;
    /**
     * True while the transition settings panel is open; hideControls, showControls and
     * showSettings reset it to false when they hide the panel.
     */
    private boolean settingsVisible = false;
    /**
     * paused, also restored from saved state, decides whether shown controls auto-hide; playing is
     * set by PLAY_WEB, cleared by STOP_WEB, and gates transition changes, moveWebTo and
     * togglePlayPause.
     */
    private boolean paused = false;
    private boolean playing = false;
    /**
     * Set when onPause cancels the query, so that onResume can start it again if the data had not
     * finished loading.
     */
    private boolean queryCancelled = false;
    private String userName;
    private String skinName;
    /**
     * When run, clears the thumbnail highlight by passing -1 to scrollThumbnails; onSlideMoved,
     * onWebAdjusted and onDestroy cancel it.
     */
    private final Runnable resetSlideTask = new Runnable() {
        @Override
        public void run() {
            scrollThumbnails(-1);
        }
    };
    /**
     * Posted 30 seconds after showSettings; keepAwake passes false to setKeepScreenOn, which keeps
     * the screen on. loadSlide, pauseSlides, togglePlayPause, stopSlideShow and onDestroy cancel
     * it.
     */
    private Runnable autoAdvanceTask = new Runnable() {
        @Override
        public void run() {
            keepAwake();
        }
    };

    /**
     * Posted with a 5000 ms delay whenever the controls are shown while not paused, so they
     * disappear after five seconds.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    /**
     * Both listeners hold this activity; onDestroy detaches them from the views and drops them.
     */
    private AdapterView.OnItemClickListener thumbClickListener = new SlideShowItemClickListener(
            this);

    private View.OnClickListener buttonClickListener = new SlideShowButtonListener(
            this);

    /**
     * Show or hide the control panel and the thumbnails.
     */
    private void toggleControls() {
        // Cancel any pending auto-hide first, so a timer from an earlier show cannot hide a panel
        // just made visible.
        handler.removeCallbacks(hideControlsTask);
        // The panel's current visibility decides the direction: visible means hide, anything else
        // means show.
        boolean show = panelView.getVisibility() != View.VISIBLE;
        panelView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        controlView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        settingsView.setVisibility(View.INVISIBLE);
        // The pause and configure buttons and the thumbnails appear only once the adapter has
        // loaded its data; before that only the panel and control area show.
        boolean loaded = adapter != null && adapter.isLoaded();
        pauseButton.setVisibility(show && loaded ? View.VISIBLE
                : View.INVISIBLE);
        configureButton.setVisibility(show && loaded ? View.VISIBLE
                : View.INVISIBLE);
        // adapter is created before thumbnails is assigned in clearSelection, so a non-null
        // gallery implies an adapter here.
        if (thumbnails != null) {
            if (!show || !loaded) {
                adapter.clearBlinds();
            }
            thumbnails.setVisibility(show && loaded ? View.VISIBLE
                    : View.INVISIBLE);
            if (show && loaded) {
                adapter.setBlindSelection(-1);
            }
        }
        // Auto-hide only while playing unpaused; in paused selection mode the controls stay until
        // toggled.
        if (show && !paused) {
            handler.postDelayed(hideControlsTask, 5000);
        }
    }

    /**
     * Called by autoAdvanceTask. With the inverted flag of setKeepScreenOn, passing false sets the
     * web view's keep-screen-on flag to true.
     */
    final void keepAwake() {
        setKeepScreenOn(false);
    }

    /**
     * Shutdown the Web engine.
     */
    private void stopSlideShow() {
        // true releases the keep-screen-on flag. The page's cleanup() runs before the timers are
        // cancelled and the image fetcher's disk cache is turned off.
        setKeepScreenOn(true);
        webView.loadUrl("javascript:cleanup()");
        handler.removeCallbacks(hideControlsTask);
        handler.removeCallbacks(autoAdvanceTask);
        ImageFetcher.setDiskCacheEnabled(false);
    }

    /**
     * Resume a slide show.
     */
    private synchronized void resumeSlideShow() {
        // Set before the check, so the show counts as playing even if no slide can load yet;
        // checkSlides starts it once data arrives.
        playing = true;
        if (playing && adapter.isLoaded() && adapter.getCount() > 0) {
            // Captured before loadSlide, which clears paused through setSelectionMode(false); a
            // paused show is paused again in the page right after loading and the controls are
            // shown so a slide can be picked.
            boolean wasPaused = paused;
            loadSlide(true);
            if (wasPaused) {
                handler.removeCallbacks(hideControlsTask);
                webView.loadUrl("javascript:togglePause(1)");
                setSelectionMode(true);
                showControls();
            }
        }
    }

    /**
     * Stop a slide show.
     */
    private synchronized void stopPlayback() {
        // Clearing playing makes moveWebTo, togglePlayPause and the transition setters return
        // early until PLAY_WEB arrives again.
        playing = false;
        showErrorMessage();
    }

    /**
     * Set up Web engine.
     */
    private void setupWebView() {
        ((MyWebView) webView).setObserver(this);

        // JavaScript must be enabled both for the page and for every javascript: URL this activity
        // loads.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webView.setBackgroundColor(Color.BLACK);
        webView.setInitialScale(100);
        webView.setClickable(false);

        // The user agent string is the model's session token with every occurrence of "gzip"
        // removed; getSessionToken must not return null.
        String userAgent = CalendarModel.getInstance().getSessionToken()
                .replace("gzip", "");
        webSettings.setUserAgentString(userAgent);
        // The client and the bridge are created at most once per activity instance, so a second
        // call does not register the interface twice.
        if (webViewClient == null) {
            webViewClient = new SlideShowWebViewClient(this);
        }
        webView.setWebViewClient(webViewClient);
        if (javascriptInterface == null) {
            javascriptInterface = new SlideshowJavascript(this);
            // The page reaches the bridge's methods under the name slideshow_map.
            webView.addJavascriptInterface(javascriptInterface, "slideshow_map");
        }

        // The page is loaded last, after the client and the bridge are in place.
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Show the control panel and the thumbnails once the slide show has
     * completed, select the last slide and pause.
     */
    private void showSettings() {
        // Reached from the page's completion event; returns early once onDestroy has cleared the
        // handler or adapter.
        if (handler == null || adapter == null) {
            return;
        }
        handler.removeCallbacks(hideControlsTask);
        handler.removeCallbacks(autoAdvanceTask);

        panelView.setVisibility(View.VISIBLE);
        settingsView.setVisibility(View.INVISIBLE);
        controlView.setVisibility(View.VISIBLE);
        settingsVisible = false;
        paused = true;
        if (thumbnails != null) {
            thumbnails.setVisibility(View.VISIBLE);
            adapter.clearBlinds();
        }
        // Selecting the last slide marks the end of the show; togglePlayPause checks it and
        // reloads instead of unpausing. For 12 slides the selection becomes 11.
        adapter.setSelectedPosition(adapter.getCount() - 1);
        setSelectionMode(true);
        handler.postDelayed(autoAdvanceTask, 30000);
    }

    /**
     * Pause the slide show.
     */
    private void pauseSlides() {
        // Follows a pause inside the page, so only the icon and timers change; cancelling
        // hideControlsTask keeps any visible controls up.
        if (handler == null || adapter == null) {
            return;
        }
        setSelectionMode(true);
        handler.removeCallbacks(hideControlsTask);
        handler.removeCallbacks(autoAdvanceTask);
    }

    /**
     * Resume the slide show.
     */
    private void resumeSlides() {
        // Follows a resume inside the page; switches the icon back and hides the controls at once
        // rather than waiting for the timer.
        if (handler == null || adapter == null) {
            return;
        }
        setSelectionMode(false);
        hideControls();
    }

    /**
     * Check that the slide show has slides. If so and the show is playing,
     * load it; otherwise show the empty slide show message.
     */
    private synchronized void checkSlides() {
        // An empty slide list and missing JSON both count as empty; a dialog is shown instead of
        // loading the page.
        if (adapter.getCount() <= 0 || adapter.getJson() == null) {
            showEmptyMessage();
            return;
        }
        // Before PLAY_WEB arrives nothing loads here; resumeSlideShow loads the show once it does.
        if (playing) {
            boolean wasPaused = paused;
            loadSlide(true);
            if (wasPaused) {
                handler.removeCallbacks(hideControlsTask);
                webView.loadUrl("javascript:togglePause(1)");
                setSelectionMode(true);
                showControls();
            }
        }
    }

    /**
     * Show an empty slide warning message.
     */
    private void showEmptyMessage() {
        loaderView.setVisibility(View.INVISIBLE);
        errorMsgId = R.string.empty_slide_show;
        showInfoDialog((String) null, errorMsgId);

        // Same analytics fields as showErrorMessage and loadSlide, without count and type.
        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("name", this.userName);
        hash.put("month", this.monthLabel);
        hash.put("skin", this.skinName);
        AnalyticsManager.getInstance(this.getApplicationContext()).logEvent(
                "slideshow empty", hash);
    }

    /**
     * Show an error warning message.
     */
    private void showErrorMessage() {
        loaderView.setVisibility(View.INVISIBLE);
        errorMsgId = R.string.error_slide_show;
        showInfoDialog((String) null, errorMsgId);

        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("name", this.userName);
        hash.put("month", this.monthLabel);
        hash.put("skin", this.skinName);
        AnalyticsManager.getInstance(this.getApplicationContext()).logEvent(
                "slideshow error", hash);
    }

    /**
     * Highlight the label of the selected transition.
     * 
     * @param resourceId
     *            The ID of the label to highlight.
     */
    private void handleRequestDone(int resourceId) {
        // resourceId must be one of the four transition label IDs; loadSlide passes the label
        // matching transitionType.
        TextView text = (TextView) findViewById(resourceId);
        text.setTextColor(Color.RED);
    }

    /**
     * Seek to a slide in a slide show.
     * 
     * @param photoId
     *            The identifier of a slide.
     * @param position
     *            The position of the slide in a slide show.
     */
    void seekToSlide(long photoId, int position) {
        // moveWebTo does nothing unless playing, but the thumbnail highlight and currentSlide
        // update regardless, so the next loadSlide starts from this position.
        moveWebTo(position);
        adapter.setBlindSelection(position);
        currentSlide = position;
    }

    /**
     * Set the selection mode of a slide show.
     * 
     * @param selectionMode
     *            If true the slide show will pause and allow slide selection.
     */
    private void setSelectionMode(boolean selectionMode) {
        // Called from showSettings, pauseSlides, resumeSlides, resumeSlideShow, checkSlides,
        // loadSlide and togglePlayPause; it is the one place the pause icon changes.
        paused = selectionMode;
        ImageView icon = (ImageView) findViewById(R.id.pause_button_icon);
        if (!paused) {
            // click to pause
            icon.setImageResource(R.drawable.pause);
        } else {
            // click to play
            icon.setImageResource(R.drawable.play);
        }
    }

    /**
     * Set the screen wake state for the slide show.
     * 
     * @param keepOn
     *            If true the screen is no longer kept on; if false the screen
     *            is kept on.
     */
    private void setKeepScreenOn(boolean keepOn) {
        // Returns early once onDestroy has cleared webView, so late calls do nothing.
        if (webView == null) {
            return;
        }
        webView.setKeepScreenOn(!keepOn);
    }

    /**
     * Load the slide show with the current transition, starting from the
     * current slide.
     * 
     * @param restart
     *            Not used.
     */
    private void loadSlide(boolean restart) {
        // Cancels the end-of-show timer and keeps the screen on (false is inverted), then hides
        // the loader and leaves selection mode before loading.
        handler.removeCallbacks(autoAdvanceTask);
        setKeepScreenOn(false);
        loaderView.setVisibility(View.INVISIBLE);

        setSelectionMode(false);

        int screenWidth;
        int screenHeight;
        Configuration config = getResources().getConfiguration();
        // Anything other than landscape counts as portrait, including an undefined orientation;
        // portrait uses the short side as width.
        boolean isPortait = (config.orientation != Configuration.ORIENTATION_LANDSCAPE);
        if (isPortait) {
            screenWidth = ScreenLayout.shortSideDp;
            screenHeight = ScreenLayout.longSideDp;
        } else {
            screenWidth = ScreenLayout.screenWidthDp;
            screenHeight = ScreenLayout.screenHeightDp;
        }
        // The JSON goes into a single-quoted JavaScript argument, so it is escaped first; a null
        // JSON stays null and String.format writes it as the text null.
        String searchString = escapeJsString(adapter.getJson());
        if (adapter.getSelectedPosition() == adapter.getCount() - 1) {
        }

        // The height passed to the page is 25 less than the height chosen above.
        screenHeight = screenHeight - 25;
        // A negative position and any position at or past the last slide both start from 0. With
        // 10 slides, currentSlide 8 starts at 8 and 9 starts at 0; with one slide every start is
        // 0.
        int pos = currentSlide;
        if (pos < 0) {
            pos = 0;
        }
        if (pos >= adapter.getCount() - 1) {
            pos = 0;
        }
        // The start position reaches the page before the transition call, which reuses loadUrl.
        String loadUrl = String.format(Locale.US, "javascript:setStartPos(%d)",
                pos);
        webView.loadUrl(loadUrl);

        int resourceId = 0;
        // transitionType selects the page function and the label to highlight; these function
        // names must match those the page defines.
        switch (transitionType) {
        case 1:
            loadUrl = String.format(Locale.US,
                    "javascript:showFade('%s', %d, %d)", searchString,
                    screenWidth, screenHeight);
            resourceId = R.id.fade_label;
            break;
        case 2:
            loadUrl = String.format(Locale.US,
                    "javascript:showFold('%s', %d, %d)", searchString,
                    screenWidth, screenHeight);
            resourceId = R.id.fold_label;
            break;
        case 3:
            loadUrl = String.format(Locale.US,
                    "javascript:showKernBurns('%s', %d, %d)", searchString,
                    screenWidth, screenHeight);
            resourceId = R.id.kenburns_label;
            break;
        case 4:
            loadUrl = String.format(Locale.US,
                    "javascript:showPush('%s', %d, %d)", searchString,
                    screenWidth, screenHeight);
            resourceId = R.id.push_label;
            break;
        }
        webView.loadUrl(loadUrl);

        // All four labels go white before the selected one turns red, so only one stays
        // highlighted.
        setLabelsWhite();

        handleRequestDone(resourceId);

        hideControls();

        // Every load logs a slideshow event with the slide count and transition type.
        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("name", this.userName);
        hash.put("month", this.monthLabel);
        hash.put("skin", this.skinName);
        hash.put("count", String.valueOf(adapter.getCount()));
        hash.put("type", String.valueOf(transitionType));
        AnalyticsManager.getInstance(this.getApplicationContext()).logEvent(
                "slideshow", hash);
    }

    /**
     * Escape a value for use inside a single-quoted JavaScript string literal
     * within a javascript: URL.
     * 
     * @param value
     *            The value to escape.
     * @return The escaped value, or null if value is null.
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<'
                    || c == '>' || c == '&' || c < 0x20 || c == 0x2028
                    || c == 0x2029) {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Scroll the slide thumbnail gallery.
     * 
     * @param item
     *            The position of a slide thumbnail in the gallery.
     */
    final void scrollThumbnails(int item) {
        // Passing -1 clears the thumbnail highlight, as resetSlideTask does.
        adapter.setBlindSelection(item);
    }

    /**
     * Move the web slide show to a selected slide.
     * 
     * @param position
     *            The position of the selected slide in the web engine.
     */
    private synchronized void moveWebTo(int position) {
        // Ignored before PLAY_WEB; otherwise the page jumps and the controls are shown, restarting
        // the five-second hide timer unless paused.
        if (!playing) {
            return;
        }
        String loadUrl = String.format(Locale.US, "javascript:moveTo(%d)",
                position);
        webView.loadUrl(loadUrl);
        showControls();
    }

    /**
     * Update the application when the web slide show detects a new slide.
     * 
     * @param position
     *            The position of a new slide in the web engine.
     */
    private void onSlideMoved(int position) {
        // Runs for each slide change the page reports; cancelling resetSlideTask keeps it from
        // undoing the new highlight. With the thumbnails visible only the highlight moves; hidden,
        // the selected position is set, which togglePlayPause later compares with the last index.
        currentSlide = position;
        if (handler != null) {
            handler.removeCallbacks(resetSlideTask);
        }
        if (adapter != null) {
            if (thumbnails.getVisibility() == View.VISIBLE) {
                adapter.setBlindSelection(position);
            } else {
                adapter.setSelectedPosition(position);
            }
        }
    }

    /**
     * Update the application when the web slide show initialize itself from the
     * selected slide.
     * 
     * @param position
     *            The position of the selected slide in the web engine.
     */
    private void onWebAdjusted(int position) {
        // Like onSlideMoved, but also cancels the auto-hide so the controls stay while the page
        // adjusts to the chosen slide, and returns early after onDestroy.
        if (handler == null || adapter == null) {
            return;
        }
        currentSlide = position;
        handler.removeCallbacks(hideControlsTask);
        handler.removeCallbacks(resetSlideTask);
        if (thumbnails.getVisibility() == View.VISIBLE) {
            adapter.setBlindSelection(position);
        } else {
            adapter.setSelectedPosition(position);
        }
    }

    /**
     * Set up the views, the web engine and the thumbnail gallery.
     */
    private void clearSelection() {
        // Runs from onPostCreate. findEntry's result is dereferenced directly, so calendarId must
        // name an entry in the store; title and skin feed only the analytics events.
        final PhotoCalendarApplication app = (PhotoCalendarApplication) getApplication();

        ModelRegistry registry = ModelRegistry.getInstance();
        CalendarInfo calInfo = registry
                .getCalendarStore((CursorModel.CursorModelListener) null)
                .findEntry(calendarId);
        userName = calInfo.title;
        skinName = calInfo.skin;
        slideshowLabel = (TextView) findViewById(R.id.slideshow_label);
        slideshowLabel.setText(monthLabel);
        webView = (WebView) findViewById(R.id.slideshow_content);
        controlView = findViewById(R.id.slideshow_control);
        loaderView = findViewById(R.id.slideshow_loader);
        panelView = findViewById(R.id.slideshow_panel);
        settingsView = findViewById(R.id.slideshow_settings);
        configureButton = findViewById(R.id.slideshow_configure_button);
        pauseButton = findViewById(R.id.slideshow_pause_button);
        closeButton = findViewById(R.id.slideshow_close_button);
        fadeButton = findViewById(R.id.slideshow_fade_button);
        foldButton = findViewById(R.id.slideshow_fold_button);
        pushButton = findViewById(R.id.slideshow_push_button);
        kenBurnsButton = findViewById(R.id.slideshow_kenburns_button);

        // The tags select the action in SlideShowButtonListener. Tags 1 to 4 are the
        // transitionType values used in loadSlide; 5 shows the settings, 6 closes and 7 pauses or
        // plays.
        configureButton.setTag(5);
        closeButton.setTag(6);
        pauseButton.setTag(7);
        fadeButton.setTag(1);
        pushButton.setTag(4);
        kenBurnsButton.setTag(3);
        foldButton.setTag(2);

        configureButton.setOnClickListener(buttonClickListener);
        closeButton.setOnClickListener(buttonClickListener);
        pauseButton.setOnClickListener(buttonClickListener);
        fadeButton.setOnClickListener(buttonClickListener);
        foldButton.setOnClickListener(buttonClickListener);
        kenBurnsButton.setOnClickListener(buttonClickListener);
        pushButton.setOnClickListener(buttonClickListener);

        // The page starts loading before the adapter's query starts.
        setupWebView();

        // The activity is also the adapter's data listener; when the query finishes, onDataReady
        // posts CHECK_SLIDES, which loads the show if playing.
        adapter = new PhotoGalleryAdapter(this, month, calendarId, this);
        thumbnails = (Gallery) findViewById(R.id.slideshow_thumbnails);
        thumbnails.setSpacing(1);
        adapter.setGallery(thumbnails);
        thumbnails.setOnItemClickListener(thumbClickListener);
        // Preselects the slide restored from saved state, or 0 on a fresh start.
        adapter.setSelectedPosition(currentSlide);
        adapter.setSuspended(false);
        thumbnails.setAdapter(adapter);
        adapter.startQuery();
        // Controls start hidden; the first touch or menu key shows them.
        hideControls();
    }

    /**
     * Toggle the transition settings panel.
     */
    final void refreshCalendar() {
        // Only the settings panel changes; the hide timer keeps running, so an open panel still
        // disappears with the rest of the controls.
        settingsVisible = !settingsVisible;
        settingsView.setVisibility(settingsVisible ? View.VISIBLE
                : View.INVISIBLE);
    }

    /**
     * Restart the slide show with the push transition.
     */
    final void openAddMenu() {
        // Transition changes are ignored until playing and loaded; loadSlide restarts the page
        // from currentSlide with the new transition.
        if (!playing) {
            return;
        }
        if (!adapter.isLoaded()) {
            return;
        }
        transitionType = 4;
        handler.removeCallbacks(hideControlsTask);
        loadSlide(false);
        hideControls();
    }

    /**
     * Restart the slide show with the fold transition.
     */
    final void openMap() {
        if (!playing) {
            return;
        }
        if (!adapter.isLoaded()) {
            return;
        }
        transitionType = 2;
        handler.removeCallbacks(hideControlsTask);
        loadSlide(false);
        hideControls();
    }

    /**
     * Restart the slide show with the fade transition, under the same guards as the other
     * transition setters.
     */
    final void setTransitionFade() {
        if (!playing) {
            return;
        }
        if (!adapter.isLoaded()) {
            return;
        }
        transitionType = 1;
        handler.removeCallbacks(hideControlsTask);
        loadSlide(false);
        hideControls();
    }

    /**
     * Same as setTransitionFade, with the Ken Burns transition, which is also the default.
     */
    final void setTransitionKenBurns() {
        if (!playing) {
            return;
        }
        if (!adapter.isLoaded()) {
            return;
        }
        transitionType = 3;
        handler.removeCallbacks(hideControlsTask);
        loadSlide(false);
        hideControls();
    }

    /**
     * Back always leaves the slide show through refreshMenuHelper.
     */
    final void onBackRequested() {
        refreshMenuHelper();
    }

    /**
     * Paused before the last slide: the page is unpaused. Paused on the last slide, as
     * showSettings leaves it: loadSlide reloads, and its clamp sends a currentSlide at the end
     * back to 0, so a 12-slide show ending on 11 restarts at 0. Not paused: enter selection mode
     * and pause the page, keeping the controls up.
     */
    final void togglePlayPause() {
        if (!playing) {
            return;
        }
        if (!adapter.isLoaded()) {
            return;
        }
        if (paused) {
            int selected = adapter.getSelectedPosition();
            if (selected < adapter.getCount() - 1) {
                handler.removeCallbacks(autoAdvanceTask);
                // false here keeps the screen on during resumed play.
                setKeepScreenOn(false);
                setSelectionMode(false);
                webView.loadUrl("javascript:togglePause(0)");
            } else {
                loadSlide(true);
                hideControls();
            }
        } else {
            setSelectionMode(true);
            handler.removeCallbacks(hideControlsTask);
            webView.loadUrl("javascript:togglePause(1)");
        }
    }

    /**
     * Hides the panel, settings, control area and thumbnails together and clears the thumbnail
     * highlight; pending timers are left alone.
     */
    final void hideControls() {
        panelView.setVisibility(View.INVISIBLE);
        settingsView.setVisibility(View.INVISIBLE);
        controlView.setVisibility(View.INVISIBLE);
        settingsVisible = false;
        if (thumbnails != null) {
            adapter.clearBlinds();
            thumbnails.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Show the control panel and the thumbnails; unless paused, hide them
     * again after a delay.
     */
    private void showControls() {
        handler.removeCallbacks(hideControlsTask);
        panelView.setVisibility(View.VISIBLE);
        settingsView.setVisibility(View.INVISIBLE);
        controlView.setVisibility(View.VISIBLE);
        settingsVisible = false;
        if (thumbnails != null) {
            thumbnails.setVisibility(View.VISIBLE);
            adapter.setBlindSelection(-1);
        }
        // Pause and configure stay hidden until the adapter has loaded, as in toggleControls.
        final boolean isHidden = adapter == null || !adapter.isLoaded();
        pauseButton.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
        configureButton
                .setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
        if (!paused) {
            handler.postDelayed(hideControlsTask, 5000);
        }
    }

    /**
     * Resets all four transition labels to white; loadSlide then marks the current one red.
     */
    private void setLabelsWhite() {
        TextView fade = (TextView) findViewById(R.id.fade_label);
        TextView move = (TextView) findViewById(R.id.push_label);
        TextView fold = (TextView) findViewById(R.id.fold_label);
        TextView kb = (TextView) findViewById(R.id.kenburns_label);
        fade.setTextColor(Color.WHITE);
        fold.setTextColor(Color.WHITE);
        move.setTextColor(Color.WHITE);
        kb.setTextColor(Color.WHITE);
    }

    /**
     * Handle the following messages: ON_TOUCH, SHOW_SETTINGS, ADJUST_WEB,
     * PAUSE_WEB, RESUME_WEB, PLAY_WEB, STOP_WEB, LOAD_WEB, CHECK_SLIDES
     * 
     * @see onTouchReleased, showSettings, onWebAdjusted, pauseSlides,
     *      resumeSlides, resumeSlideShow, stopPlayback, onSlideMoved,
     *      checkSlides
     */
    @Override
    protected boolean handleMessage(Message msg) {
        // Runs on the handler's thread, so page events and data-ready callbacks reach the views
        // there in order; unknown codes go to the base class.
        switch (msg.what) {
        case SHOW_SETTINGS:
            showSettings();
            break;
        case ADJUST_WEB:
            onWebAdjusted(msg.arg1);
            break;
        case PAUSE_WEB:
            pauseSlides();
            break;
        case RESUME_WEB:
            resumeSlides();
            break;
        case PLAY_WEB:
            resumeSlideShow();
            break;
        case STOP_WEB:
            stopPlayback();
            break;
        case LOAD_WEB:
            onSlideMoved(msg.arg1);
            break;
        case CHECK_SLIDES:
            checkSlides();
            break;
        case ON_TOUCH:
            onTouchReleased();
            break;
        default:
            return super.handleMessage(msg);
        }
        return true;
    }

    /**
     * Stop the slide show and return to the main window.
     */
    @Override
    public void refreshMenuHelper() {
        // The adapter is suspended and the page cleaned up before finishing; the calendar and mode
        // extras go back unchanged from the launching intent or saved state.
        adapter.setSuspended(true);
        stopSlideShow();
        PhotoCalendarApplication app = (PhotoCalendarApplication) getApplication();
        app.setSlideShowActive(false);

        Intent intent = new Intent(SlideShowActivity.this,
                PhotoCalendarMain.class);
        intent.putExtra("current_calendar", calendarId);
        intent.putExtra("current_calendar_type", calendarType);
        intent.putExtra("current_app_mode", appMode);
        intent.putExtra("current_calendar_mode", calendarMode);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onTouchReleased() {
        // Page taps arrive here through ON_TOUCH and toggle the controls.
        toggleControls();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launching intent must carry extras; month and month_str have no defaults. Saved
        // state, when present, overrides the other values, but month and its label always come
        // from the intent. View setup is left to onPostCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slideshow);
        rootId = R.id.slideshow_root;
        Intent src = getIntent();
        month = src.getExtras().getInt("month");
        monthLabel = src.getExtras().getString("month_str");
        calendarId = src.getExtras().getLong("current_calendar");
        calendarType = src.getExtras().getInt("current_calendar_type",
                0);
        appMode = src.getExtras().getInt("current_app_mode", 0);
        calendarMode = src.getExtras().getInt("current_calendar_mode", 0);
        currentSlide = 0;
        if (savedInstanceState != null) {
            currentSlide = savedInstanceState
                    .getInt("current_slide");
            calendarId = savedInstanceState
                    .getLong("current_calendar");
            calendarType = savedInstanceState
                    .getInt("current_calendar_type");
            appMode = savedInstanceState.getInt("current_app_mode");
            calendarMode = savedInstanceState.getInt("current_calendar_mode");
            paused = savedInstanceState
                    .getBoolean("paused");
            transitionType = savedInstanceState.getInt("showtype");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu; the menu key toggles the controls in onKeyDown
        // instead.
        return false;
    }

    @Override
    public void onDestroy() {
        // Timers are removed while handler still exists; nulling handler later makes
        // SlideshowJavascript drop further page events, and the null checks in showSettings,
        // pauseSlides, resumeSlides and onWebAdjusted make late messages return early.
        handler.removeCallbacks(hideControlsTask);
        handler.removeCallbacks(autoAdvanceTask);
        handler.removeCallbacks(resetSlideTask);
        hideControlsTask = null;
        autoAdvanceTask = null;

        // The gallery is detached from its adapter before the adapter is released.
        thumbnails.setOnItemClickListener(null);
        thumbnails.setAdapter(null);
        thumbnails = null;

        if (adapter != null) {
            adapter.release();
        }
        thumbClickListener = null;

        closeButton.setOnClickListener(null);
        configureButton.setOnClickListener(null);
        pauseButton.setOnClickListener(null);
        fadeButton.setOnClickListener(null);
        foldButton.setOnClickListener(null);
        kenBurnsButton.setOnClickListener(null);
        pushButton.setOnClickListener(null);
        buttonClickListener = null;

        javascriptInterface = null;
        ((MyWebView) webView).setObserver(null);
        webView.setWebViewClient(null);
        javascriptInterface = null;
        webView = null;
        handler = null;
        adapter = null;
        panelView = settingsView = loaderView = controlView = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed, including ones other than menu and back, so none reach the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleControls();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackRequested();
        }
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // a long press on back is ignored
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            toggleControls();
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up events are all consumed as well.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the query is cancelled; onResume restarts it if the data had not finished loading.
        if (adapter != null) {
            adapter.cancelQuery();
            queryCancelled = true;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Views are wired here, after onCreate has restored currentSlide, paused and
        // transitionType, so setup sees the restored values.
        clearSelection();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-reads the keys onCreate already read; they must match those written in
        // onSaveInstanceState.
        currentSlide = savedInstanceState
                .getInt("current_slide");
        calendarId = savedInstanceState.getLong("current_calendar");
        calendarType = savedInstanceState
                .getInt("current_calendar_type");
        appMode = savedInstanceState.getInt("current_app_mode");
        calendarMode = savedInstanceState.getInt("current_calendar_mode");
        paused = savedInstanceState.getBoolean("paused");
        transitionType = savedInstanceState.getInt("showtype");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A query restarts only if onPause cancelled one and the adapter still has no data; the
        // flag is cleared either way.
        if (queryCancelled && adapter != null && !adapter.isLoaded()) {
            adapter.startQuery();
        }
        queryCancelled = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Keys are shared with onCreate and onRestoreInstanceState; showtype holds transitionType.
        outState.putInt("current_slide", currentSlide);
        outState.putLong("current_calendar", calendarId);
        outState.putInt("current_calendar_type", calendarType);
        outState.putInt("current_app_mode", appMode);
        outState.putInt("current_calendar_mode", calendarMode);
        outState.putInt("showtype", transitionType);
        outState.putBoolean("paused", paused);
    }

    @Override
    public synchronized void onDataReady() {
        // Posting CHECK_SLIDES makes checkSlides run on the handler's thread rather than the
        // caller's.
        handler.sendEmptyMessage(CHECK_SLIDES);
    }

}
