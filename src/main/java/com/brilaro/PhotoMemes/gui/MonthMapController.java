package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DataHolder;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.model.BaseModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.DayListLoader;
import com.brilaro.PhotoMemes.util.FlipControl;
import com.brilaro.PhotoMemes.util.ScreenLayout;

/**
 * This controller class responds to user interaction with the map view
 * showing pictures from a given month.  Note that it is not a view
 * itself, just a controller that holds a map view as a member.
 */
public class MonthMapController implements CursorModel.CursorModelListener
{
	DayListLoader dataModel = null;

	private RelativeLayout container = null;
	private View contentView = null;
	private WebView mapView = null;
	private FlipControl flipControl = null;
	Runnable mapShownRunnable = null;
	Runnable mapHiddenRunnable = null;
	private Animation.AnimationListener flipToMapListener = null;
	private Animation.AnimationListener flipToContentListener = null;
	private WebChromeClient chromeClient = null;
	private WebViewClient webViewClient = null;
	private MonthJavaScriptInterface jsInterface = null;
	Handler handler = null;
	
	/**
	 * Context to access resources
	 */
	private Context context = null;

	private final long monthId;
	private final int sourceType;

	boolean pageLoading = false;
	private DaySelectListener listener;
	
	
	/**
	 * An implementation of this interface is used to notify the caller
	 * when the user has selected a day, and we need to load data from
	 * that day.
	 */
	public interface DaySelectListener
	{
		void onDaySelected(DayInfo day);
	}
	
	/**
	 * Initialize the controller.
	 * 
	 * @param listener used to notify the caller when the user has selected a day
	 * @param monthId  currently used ID of the month
	 * @param context  used to create the map view and access resources
	 * @param sourceType source type of the items we work with
	 * @param container layout that holds the map view and the content view
	 * @param contentView the view the map view is flipped with
	 */
	public MonthMapController
		(DaySelectListener listener, long monthId,
		 Context context, int sourceType, 
		 RelativeLayout container, View contentView)
	{
		this.context = context;
		this.monthId = monthId;
		this.sourceType = sourceType;
		this.listener = listener;
		
		this.container = container;
		this.contentView = contentView;
		
		// The loader reports back to this controller through onFinished; its handler is reused so
		// posted runnables run on the same thread as the model callbacks.
		dataModel = new DayListLoader(this, context, monthId, sourceType);
		handler = dataModel.getHandler();
	}
	
	/**
	 * Builds the web view only once. Later calls only redraw the markers, and only when no reload
	 * is in progress; otherwise onFinished draws them.
	 */
	private void createMapView()
	{
		if (mapView == null)
		{
			mapView = new WebView(context);
			LayoutParams l1 = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			l1.addRule(RelativeLayout.ALIGN_PARENT_TOP, LayoutParams.FILL_PARENT);
			l1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, LayoutParams.FILL_PARENT);
			l1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, LayoutParams.FILL_PARENT);
			l1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, LayoutParams.FILL_PARENT);
			mapView.setLayoutParams(l1);
			mapView.getSettings().setJavaScriptEnabled(true);
			if (jsInterface == null)
				jsInterface = new MonthJavaScriptInterface(dataModel, listener);
			// The page reaches jsInterface under the name "month_map". The same string is the view
			// tag that flipToMap, flipToContent and removeMapView use to find the view.
			mapView.addJavascriptInterface(jsInterface, "month_map");
			mapView.setTag("month_map");
			if (chromeClient == null)
				chromeClient = new MapChromeClient(this);
	        mapView.setWebChromeClient(chromeClient);
			if (webViewClient == null)
				webViewClient = new MapWebViewClient(this);
			// Set before the page starts loading, so that onFinished does not call into a page
			// that has no scripts yet. MapWebViewClient clears it in onPageFinished.
			pageLoading = true;
			if (Build.VERSION.SDK_INT >= 11) {
				mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			if (Build.VERSION.SDK_INT>=19)
			{
				 WebView.setWebContentsDebuggingEnabled(true);	
			}
			mapView.setWebViewClient(webViewClient);
			mapView.loadUrl("file:///android_asset/month.html");
		}
		else
		{
			// Page already loaded, reload the markers
			if (!dataModel.isLoading())
				loadMarkers();
		}
		
	}
	
	private void flipToMap()
	{
		if (flipToMapListener == null)
			flipToMapListener = new FlipToMapListener(this);
		// The map view was added to the container before this call, so the tag lookup finds it.
		View rightFrame = container.findViewWithTag("month_map");
		flipControl = new FlipControl(contentView, rightFrame, 600, flipToMapListener);
		flipControl.flip(true);
	}
	
	private void flipToContent()
	{
		if (flipToContentListener == null)
			flipToContentListener = new FlipToContentListener(this);
		View rightFrame = container.findViewWithTag("month_map");
		flipControl = new FlipControl(rightFrame, contentView, 600, flipToContentListener);
		flipControl.flip(false);
	}

	/**
	 * Runs after the flip to the map ends. It moves the map to the front and clears the animations
	 * left on both views.
	 */
	final void resetMapViews()
	{
		if (container != null)
		{
			View mapView = container.findViewWithTag("month_map");
			if (mapView != null)
			{
				container.bringChildToFront(mapView);
				mapView.clearAnimation();
			}
		}
		
		if (contentView != null)
			contentView.clearAnimation();
		flipControl = null;
	}
	
	/**
	 * Runs after the flip back to the content. The content view goes to the front and the map view
	 * leaves the container. The mapView field stays set, so a later createMapView reuses the
	 * loaded page.
	 */
	final void removeMapView()
	{
		flipControl = null;
		if (contentView != null)
		{
			contentView.clearAnimation();
			if (container != null)
				container.bringChildToFront(contentView);
		}
		
		if (container != null)
		{
			View mapView = container.findViewWithTag("month_map");
			if (mapView != null)
			{
				mapView.clearAnimation();
				container.removeView(mapView);
			}
		}
	}

	/**
	 * Load the data from the data holder and create the markers.
	 */
	final void loadMarkers()
	{
		// Each call first clears the page, so the markers are never drawn twice.
		mapView.loadUrl("javascript:clearAll()");
		
		// These start values lie outside the valid coordinate range, so the first marker sets all
		// four bounds. wb is the southern bound, no the northern, ea the eastern and we the
		// western.
		double wb = 91;
		double no = -91;
		double ea = -181;
		double we = 181;
		double cntry = 0;
		double cntrx = 0;
		int items = 0;
		for (DayInfo it: dataModel.getDays())
		{
			double latitude = it.getLat();
			double longitude = it.getLng();
			long dayId = it.getId();
			// An id of zero or below is treated like a missing position. A coordinate of 360 means
			// the day has no location.
			if (it.getId() <= 0)
				latitude = 360;
			if (latitude != 360 && longitude != 360)
			{
				String src = it.getPreview();
				int priority = it.getType();
				if (priority == 0 || priority == 2)
				{
					// Image file or web address
					if (!src.startsWith("http"))
						src = "file:///" + it.getPreview();
				}
				else if (priority == 3)
				{
					String id = ScreenLayout.toResourceUri(it.getPreview());
					// Need to show BK images in this list, change file names accordingly
					if (id.endsWith("_10_thumb"))
						id = id.replaceFirst("_10_thumb", "_10_thumb_bk");
					// substring(9) drops a 9-character prefix from the resource URI, leaving the
					// drawable name.
					id = "file:///android_res/drawable/" + id.substring(9) + ".png";
					src = id;
				}
				else if (priority == 1)
					src = "file:///android_res/drawable/audio_cell.png";
				else
					src = null;
				
				if (src != null)
				{
					String javascript = "javascript:addMarker("+latitude+","+longitude+", '"+escapeJs(it.getLabel())+"','"+escapeJs(src)+"',"+dayId+")";
					
					mapView.loadUrl(javascript);
					items++;
					
					if (latitude > no) no = latitude;
					if (latitude < wb) wb = latitude;
					if (longitude > ea) ea = longitude;
					if (longitude < we) we = longitude;
					// This keeps the last marker placed, which becomes the center when the markers
					// span more than 100 degrees of longitude.
					cntrx = longitude; cntry = latitude;
				}
			}
		}
		
		if (items > 0)
		{
			double latExcursion = no - wb;
			double longExcursion = ea - we;
			double centerX;
			double centerY;
			if (ea > 0 && we > 0 || ea < 0 && we < 0)
			{
				centerX = (ea - we) / 2.0 + we;
				longExcursion = ea - we;
			}
			else
			{
				// Compare the span across the date line with the span across the zero meridian
				int alt1 = (int)(180 - ea + (180 + we));
				int alt2 = (int)(ea - we);
				if (alt1 > alt2)
				{
					longExcursion = alt2;
					// Integer division: alt2 / 2 rounds down to a whole degree.
					centerX = alt2 / 2 + we;
				}
				else
				{
					longExcursion = alt1;
					centerX = alt1 / 2 + ea;
					if (centerX > 180)
						centerX -= 360;
				}
			}
			if (no > 0 && wb > 0 || no < 0 && wb < 0)
			{
				centerY = (no - wb) / 2.0 + wb;
				latExcursion = no - wb;
			}
			else
			{
				centerY = no - latExcursion / 2;
			}
			
			if (latExcursion == 0 && longExcursion == 0)
				latExcursion = longExcursion = 0.087;
			else if (latExcursion == 0)
				latExcursion = longExcursion;
			else if (longExcursion == 0)
				longExcursion = latExcursion;
			// When the markers are spread too wide, the last marker stays the center
			if (longExcursion <= 100)
			{
				cntrx = centerX;
				cntry = centerY;
			}
			String javascript = "javascript:centerAt("+cntry+","+cntrx+")";
			mapView.loadUrl(javascript);
		}
		else
		{
			String message = context.getString(R.string.no_gps_month);
			String javascript = "javascript:showEmpty('"+escapeJs(message)+"')";
			mapView.loadUrl(javascript);
		}
	}
	
	/**
	 * Escapes a value for use inside a single-quoted JavaScript string.
	 */
	private static String escapeJs(Object value)
	{
		// Backslashes are escaped before quotes, so the backslashes that the quote escaping adds
		// are not doubled again.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Cancels any running flip and any pending runnables before the views are detached, so no
	 * callback touches the views after release. The controller cannot be used after this call.
	 */
	public void release()
	{
		if (flipControl != null)
			flipControl.cancel();
		if (mapHiddenRunnable != null)
			handler.removeCallbacks(mapHiddenRunnable);
		if (mapShownRunnable != null)
			handler.removeCallbacks(mapShownRunnable);
		mapShownRunnable = null;
		mapHiddenRunnable = null;
		removeMapView();
		if (mapView != null)
		{
			mapView.setWebChromeClient(null);
			mapView.setWebViewClient(null);
		}
		webViewClient = null;
		chromeClient = null;
		jsInterface = null;
		mapView = null;
		flipToMapListener = null;
		flipToContentListener = null;
		contentView = null;
		container = null;
		listener = null;
		dataModel.onStop();
		dataModel = null;
		listener = null;
		
	}

	@Override
	public void onNotify(BaseModel model, boolean append, Object result) {}

	/**
	 * Markers are drawn here only when the page has finished loading. Otherwise onPageFinished
	 * draws them.
	 */
	@Override
	public void onFinished(BaseModel model, DataHolder dataHolder) 
	{
		if (!pageLoading)
			loadMarkers();
	}

	@Override
	public void onResult(int number) {}

	/**
	 * Show or hide the map view.
	 * @param visible if true, the map is going to be created and shown, hiding the content view.
	 * @param animated if true, the map is not removed immediately but shown by animation. 
	 */
	void setMapVisible(boolean visible, boolean animated)
	{
		if (visible)
		{
			// Reloads the data every time the map is shown, so the markers reflect the current
			// days.
			dataModel.reload();
			createMapView();
			if (container.findViewWithTag(mapView.getTag()) == null)
			{
				if (!animated)
					container.addView(mapView);
				else
				{
					// Added at index 0, behind the content view, so the flip can reveal it.
					// resetMapViews brings it to the front when the flip ends.
					container.addView(mapView, 0);
					flipToMap();
				}
			}
		}
		else
		{
			if (mapView != null && container.findViewWithTag(mapView.getTag()) != null)
			{
				if (!animated)
					container.removeView(mapView);
				else
					flipToContent();
			}
		}	
	}
}
