/*
 * Builds, signs and sends the app's REST calls over OkHttp, turns their JSON replies into
 * ResponseListener callbacks, and derives image and blob URLs sized for the device screen. Each
 * public request method fills a sorted parameter map and hands it, with a state code, to
 * sendRequest or sendMultipartRequest. Those add common device parameters, sign the map with
 * HMAC-SHA1 via buildSignedQuery and enqueue the call, returning a request id at once. When OkHttp
 * answers, ResponseCallback passes the body to handleResponse, which folds server errors into an
 * error object and switches on the state code to pick one listener method. The constructor
 * measures the display to set screenSize and thumbnailSize for the URL builders, and baseUrl,
 * maxImageSize and the static blobHost are shared state set through synchronized setters.
 */
package com.brilaro.PhotoMemes.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {
	/**
	 * Values of a media object's "mimetype"; the URL builders treat any value other than these two
	 * as a photo.
	 */
	private static final int MIME_TYPE_AUDIO = 1;
	private static final int MIME_TYPE_VIDEO = 2;
	/**
	 * Compared against the low 16 bits of a media "target"; for any other target the URL builders
	 * return the stored base or preview value unchanged.
	 */
	private static final int TARGET_IMAGE = 2;
	private static final int TARGET_COMPOUND = 4;
	
	/**
	 * Chooses, in sendRequest, between a signed query string on the URL and a form-encoded body.
	 */
	private static final int METHOD_GET = 0;
	private static final int METHOD_POST = 1;
	
	/**
	 * State codes travel with each request and come back in the callback's params as "type";
	 * handleResponse switches on them, so each must stay distinct, because two constants with the
	 * same value would be duplicate case labels and fail to compile.
	 */
	public static final int STATE_RETRIEVE_ACCOUNT = 26;
	public static final int STATE_LOAD_FEED = 29;
	public static final int STATE_CHAT_HISTORY = 43;
	public static final int STATE_LIST_FRIENDS = 27;
	public static final int STATE_SEARCH_FRIENDS = 28;
	public static final int STATE_LIST_MEDIAS = 32;
	public static final int STATE_RETRIEVE_MEDIA_META = 45;
	public static final int STATE_RETRIEVE_CONTENT = 49;
	public static final int STATE_FETCH_MEDIA = 31;
	public static final int STATE_WEATHER = 5;
	public static final int STATE_LOGIN = 1;
	public static final int STATE_CHAT = 50;
	public static final int STATE_PROXIMITY = 9;
	public static final int STATE_CONVERT_ACCOUNT = 8;
	
	/**
	 * Used as the content type of every file part in multipart uploads, whatever the file holds.
	 */
	private static final MediaType JPEG_MEDIA_TYPE = MediaType.parse("image/jpg");
	private static final MediaType TEXT_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
	
	/**
	 * Default server; getBaseUrl falls back to it, and the URL builders always produce signed blob
	 * URLs while it is the active host.
	 */
	private static final String HOST = "https://www.media-api.example";
	/** The host of the blob (avatar) URLs: the base URL once one is set. */
	private static String blobHost = HOST;
	/**
	 * Decoded from Base64 each time buildSignedQuery runs to form the HMAC key, so changing it
	 * changes every signature and signed URL.
	 */
	private static final String APP_KEY = "QXB7ywIgykNbJSK2ajOiqXPlGZqoVGawMXJjKDXKUEhfzHUmiiRhR4V2OX==";
	/**
	 * Sent as "ver" in common parameters and in every signed media URL.
	 */
	public static final int APP_VERSION = 260;
	public static final int STATE_UPLOAD_AVATAR = 25;
	public static final int STATE_PUBLISH_MEDIA = 17;
	public static final int STATE_ACCOUNT_REGISTER = 6;
	public static final int STATE_ACCOUNT_UPDATE = 3;
	public static final int STATE_ACCOUNT_PASSWORD = 7;
	public static final int STATE_ACCOUNT_NEW_PASSWORD = 58;
	public static final int STATE_SYNC_CALENDAR = 15;
	public static final int STATE_BACKUP_MEDIA = 10;
	public static final int STATE_BACKUP_NEW_MEDIA = 14;
	public static final int STATE_BACKUP_UPDATED_MEDIA = 11;
	public static final int STATE_LOOKUP_CALENDAR = 20;
	public static final int STATE_FETCH_CALENDAR_CHANGES = 21;
	public static final int STATE_LOOKUP_CALENDAR_REPLY = 24;
	public static final int STATE_FETCH_CALENDAR_CHANGES_REPLY = 23;
	public static final int STATE_BACKUP_NEW_CALENDAR = 12;
	public static final int STATE_BACKUP_UPDATED_CALENDAR = 13;
	public static final int STATE_GET_UPLOAD_URL = 16;
	public static final int STATE_MARK_BACKUP = 22;
	public static final int STATE_FETCH_SHARES = 37;
	public static final int STATE_SHARE_MEDIA = 35;
	public static final int STATE_SHARE_PUBLIC_MEDIA = 36;
	public static final int STATE_FRIEND_UPDATE = 39;
	public static final int STATE_RETRIEVE_FRIEND = 44;
	public static final int STATE_GET_FOLLOWERS = 34;
	public static final int STATE_SAVE_CHAT_HISTORY = 42;
	public static final int STATE_CHAT_PHOTO_UPLOAD = 47;
	public static final int STATE_ACCEPT_MEDIA = 38;
	public static final int STATE_GET_COMMON_CALENDARS = 48;
	public static final int STATE_DIRECT_MESSAGES = 40;
	public static final int STATE_UPDATE_TOKEN = 33;
	public static final int STATE_RECEIVE_STATUS = 41;
	
	/**
	 * Not final so setListener can swap it; callbacks come from OkHttp's dispatcher threads, not
	 * the caller's thread.
	 */
	private ResponseListener listener;
	private final Context appContext;
	/**
	 * Seeded with the current time; feeds request ids and the generated names in getStyleUrl and
	 * getContentUrl.
	 */
	private final Random random;
	
	/**
	 * Pixel cap for direct image URLs; -1 makes both URL builders always return signed blob URLs.
	 * Read and written only under the instance lock.
	 */
	private int maxImageSize = 1600;
	/**
	 * Thumbnail edge in pixels, set by the constructor from the screen's width in dp.
	 */
	private int thumbnailSize = 0;
	/**
	 * Longer of the estimated logical width and height, in pixels; buildMediaUrl uses it as the
	 * requested size.
	 */
	private int screenSize = 0;
	private String cacheDir = null;
	private String baseUrl = null;
	/**
	 * Loaded lazily from the "udid" setting on the first POST; while the setting is absent it
	 * stays null and is looked up again on each POST.
	 */
	private String udid = null;
	
	/**
	 * One client for every call, so all requests share the disk cache and timeouts set in
	 * setupHttpClient.
	 */
	private final OkHttpClient httpClient = new OkHttpClient();
	
	private final String userAgent;
	/**
	 * User-Agent and Accept-Language, added to every request this class builds.
	 */
	private final HashMap<String, String> headers;
	
	/**
	 * Each callback gets exactly one non-null of result and error: result is the reply's
	 * results.data object with top-level "null" strings removed; error holds "code", a
	 * "description" string resource id and sometimes "msg"; params holds "requestId" and "type".
	 */
	public interface ResponseListener{
		public void onAccountResult(JSONObject result, JSONObject error,
				JSONObject params);
		public void onPasswordResult(JSONObject result, JSONObject error,
				JSONObject params);
		public void onWeatherResult(JSONObject result, JSONObject error,
				JSONObject params);
		public void onNewCalendarsBackedUp(JSONObject result, JSONObject error,
				JSONObject params);
		public void onCalendarSynced(JSONObject result, JSONObject error,
				JSONObject params);
		public void onUpdatedCalendarsBackedUp(JSONObject result, JSONObject error,
				JSONObject params);
		public void onMediaBackedUp(JSONObject result, JSONObject error,
				JSONObject params);
		public void onNewMediaBackedUp(JSONObject result, JSONObject error,
				JSONObject params);
		public void onUpdatedMediaBackedUp(JSONObject result, JSONObject error,
				JSONObject params);
		public void onUploadUrlReceived(JSONObject result, JSONObject error,
				JSONObject params);
		public void onChatResult(JSONObject result, JSONObject error,
				JSONObject params);
		public void onMediaPublished(JSONObject result, JSONObject error,
				JSONObject params);
		public void onBackupMarked(JSONObject result, JSONObject error,
				JSONObject params);
		public void onCalendarMatched(JSONObject result, JSONObject error,
				JSONObject params);
		public void onCalendarMatchReplied(JSONObject result, JSONObject error,
				JSONObject params);
		public void onCalendarChangesFetched(JSONObject result, JSONObject error,
				JSONObject params);
		public void onCalendarChangesReplied(JSONObject result, JSONObject error,
				JSONObject params);
		public void onAccountConverted(JSONObject result, JSONObject error,
				JSONObject params);
		public void onAvatarUploaded(JSONObject result, JSONObject error,
				JSONObject params);
		public void onAccountNotified(JSONObject result, JSONObject error,
				JSONObject params);
		public void onFriendsListed(JSONObject result, JSONObject error,
				JSONObject params);
		public void onFriendsSearched(JSONObject result, JSONObject error,
				JSONObject params);
		public void onTokenUpdated(JSONObject result, JSONObject error,
				JSONObject params);
		public void onFeedLoaded(JSONObject result, JSONObject error,
				JSONObject params);
		public void onFeedPageLoaded(JSONObject result, JSONObject error,
				JSONObject params);
		public void onMediaFetched(JSONObject result, JSONObject error,
				JSONObject params);
		public void onMediaListed(JSONObject result, JSONObject error,
				JSONObject params);
		public void onProxyChecked(JSONObject result, JSONObject error,
				JSONObject params);
		public void onFollowersListed(JSONObject result, JSONObject error,
				JSONObject params);
		public void onMediaShared(JSONObject result, JSONObject error,
				JSONObject params);
		public void onSharesFetched(JSONObject result, JSONObject error,
				JSONObject params);
		public void onMediaAccepted(JSONObject result, JSONObject error,
				JSONObject params);
		public void onFriendUpdated(JSONObject result, JSONObject error,
				JSONObject params);
		public void onDirectMessageSent(JSONObject result, JSONObject error,
				JSONObject params);
		public void onStatusReceived(JSONObject result, JSONObject error,
				JSONObject params);
		public void onChatHistorySaved(JSONObject result, JSONObject error,
				JSONObject params);
		public void onChatHistoryFetched(JSONObject result, JSONObject error,
				JSONObject params);
		public void onFriendRetrieved(JSONObject result, JSONObject error,
				JSONObject params);
		public void onMediaMetaRetrieved(JSONObject result, JSONObject error,
				JSONObject params);
		public void onMediaContentListed(JSONObject result, JSONObject error,
				JSONObject params);
		public void onChatPhotoUploaded(JSONObject result, JSONObject error,
				JSONObject params);
		public void onCommonCalendarsRetrieved(JSONObject result,
				JSONObject error, JSONObject params);
		public void onContentRetrieved(JSONObject result, JSONObject error,
				JSONObject params);
	}
	
	/**
	 * Ties an OkHttp callback to the request id and state code returned to the caller, so the
	 * listener can match replies to requests.
	 */
	private class ResponseCallback implements Callback{
		
		private final String requestId;
		private final int requestType;
		
		public ResponseCallback(String requestId, int type){
			this.requestId = requestId;
			this.requestType = type;
		}
		
		@Override
		public void onFailure(Request request, IOException e) {
			// Because the text is null, handleResponse reports this as code 14 with the
			// data-format message; the 500 passed here does not reach the listener.
			handleResponse(null, requestId, requestType, 500);
		}

		@Override
		public void onResponse(Response response) throws IOException {
			String result = null;
			if(response != null){
				// The HTTP status is not inspected: any response, whatever its status, is handed
				// on as 200 and judged only by its JSON.
				result = response.body().string();
			}
			handleResponse(result, requestId, requestType, 200);
		}
	}
	
	/**
	 * Needs a cacheDir that is not null, since setupHttpClient builds a File from it; the display
	 * measurements below are taken once and do not follow later rotation.
	 */
	@SuppressWarnings("deprecation")
	public ServerApi(final Context context, ResponseListener listener, String cacheDir){
		this.appContext = context.getApplicationContext();
		this.listener = listener;
		this.cacheDir = cacheDir;
		this.random = new Random(System.currentTimeMillis());
		
		String distributeKey = null;
		
		try{
			ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			// A missing meta-data bundle throws here and is caught, so the key is simply left out
			// of the User-Agent.
			distributeKey = ai.metaData.getString("distribution_key");
		}catch(Exception e){
			distributeKey = null;
		}
	
		// Yields "gzip
		// PhotoMemes;<versionName>(Android;<sdk>,<release>;<model>,<maker>;<key>;<lang>_<country>)",
		// with the version name, maker, key and country parts each omitted when absent.
		final StringBuilder sb = new StringBuilder();
							
		String sdkVersion = Integer.toString(Build.VERSION.SDK_INT);
		sb.append("gzip PhotoMemes");
		try{
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if(versionName != null){
				sb.append(';');
				sb.append(versionName);
			}
			sb.append("(Android;");
			sb.append(sdkVersion);
			sb.append(",");
			sb.append(Build.VERSION.RELEASE);
			sb.append(';');
			sb.append(Build.MODEL);
			if(Build.MANUFACTURER != null){
				sb.append(",");
				sb.append(Build.MANUFACTURER);
			}
			sb.append(';'); 
			
			if(distributeKey != null){
				sb.append(distributeKey);
				sb.append(';');
			}
			
			String lang = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();
			if(lang == null || lang.length() == 0){
				lang = "en";
			}
			sb.append(lang);
			
			if(country != null && country.length() > 0){
				sb.append("_");
				sb.append(country);
			}
			
			sb.append(")");
		}catch(Exception e){
			e.printStackTrace();
		}
		this.userAgent = sb.toString();
		
		this.headers = new HashMap<String, String>();
		headers.put("User-Agent", userAgent);
		
		// Gives values such as "en_US"; with no language at all the header falls back to "en_us".
		String country = Locale.getDefault().getCountry();
		String lang = Locale.getDefault().getLanguage();
		if(lang != null && lang.length() > 0){
			if(country != null && country.length() > 0){
				lang += "_" + country;
			}
			headers.put("Accept-Language", lang);
		}else{
			headers.put("Accept-Language", "en_us");
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		        
		/* the metrics of the default display may leave out system decorations,
		 * so query the raw display size where possible
		 * */
		int realWidth = dm.widthPixels;
		// Start from the metrics, which are kept if neither raw-size lookup below succeeds.
		int realHeight = dm.heightPixels;
		
		// On these API levels the raw size getters are looked up by name; any reflection failure
		// silently keeps the metric values.
		if(Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17){
			//raw size getters are looked up by reflection
		    try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				realWidth = (Integer) mGetRawW.invoke(display);
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				realHeight = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
			}
		}
		
		// From API 17 getRealSize reports the full panel, including system bars; it is also called
		// by reflection.
		if(Build.VERSION.SDK_INT >= 17){
			try {
				Point realSize = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
				realWidth = realSize.x;
				realHeight = realSize.y;
			} catch (Exception e) {
			} 
		}
		
		// In portrait the short metric side becomes realHeight and the long side the logical
		// width, e.g. metrics 1080x1776 give realHeight 1080 and logicalWidth 1776. In landscape
		// the bar height is subtracted from the real width, e.g. real 1920x1080 with metrics
		// height 1004 gives 1920 - 76 = 1844.
		int logicalWidth = 0;
		if(dm.heightPixels > dm.widthPixels){
			realHeight = dm.widthPixels;
			logicalWidth = dm.heightPixels;
		}else{
			//estimate width
			logicalWidth = realWidth - (realHeight - dm.heightPixels);
		}
		
		// Guards against a zero or negative estimate by taking the longer metric side.
		if(logicalWidth <= 0){
			logicalWidth = Math.max(dm.widthPixels, dm.heightPixels);
		}
		
		// Rounded to the nearest dp: 1776 px at density 3.0 gives 592.5, truncated to 592.
		int dpWidth = (int) (logicalWidth / dm.density + 0.5);
		
		// For the portrait example, max(1776, 1080) = 1776.
		this.screenSize = Math.max(logicalWidth, realHeight);
		
		if(dpWidth < 400){
			thumbnailSize = 54;
		}
		// Tiers in dp; 592 falls in the under-900 tier, so 62 dp.
		if(dpWidth < 500){
			thumbnailSize = 54;
		}else if(dpWidth < 590){
			thumbnailSize = 60;
		}else if(dpWidth < 900){
			thumbnailSize = 62;
		}else if(dpWidth < 1024){
			thumbnailSize = 72;
		}else{
			thumbnailSize = 80;
		}
		// Converts dp to pixels with rounding: 62 * 3.0 + 0.5 = 186.5, stored as 186.
		this.thumbnailSize = (int) (thumbnailSize * dm.density + 0.5);
		
		// Runs last because it reads cacheDir, assigned at the start of the constructor.
		setupHttpClient();
	}
	
	public String getUserAgent(){
		return userAgent;
	}
	
	private String sendRequest(String host, int type, String restCall,  
		TreeMap<String, String> params, int method){
		// A call for an account that isn't there is not sent: the caller gets no request id.
		if(params != null && params.containsKey("account") && params.get("account") == null){
			return null;
		}
		// Id shaped "<millis>-<random int>"; the random part can be negative, giving a double
		// dash. The same string reaches the listener in params "requestId".
		String requestId = String.format(Locale.US, "%d-%d", System.currentTimeMillis(), random.nextInt());
		String url = null;
		
		if(params != null){
			// Mutates the caller's map, and buildSignedQuery then adds "sig" to it, so a POST body
			// carries the signature as a form field.
			addCommonParams(params, method);
			
			String query = buildSignedQuery(params);
			
			// For GET, a failed signing returns null and the request goes out with no query string
			// at all.
			if(method != METHOD_POST && query != null){
				url = String.format("%s%s?%s", host, restCall, query);
			}
		}
		
		if(url == null){
			url = String.format(Locale.US, "%s%s", host, restCall);
		}
		
		Request.Builder requestBuilder = new Request.Builder().url(url);
		for(String key : headers.keySet()){
			requestBuilder.addHeader(key, headers.get(key));
		}
		
		// The form body is built from the already signed map, so it includes "sig"; a POST with
		// null params sends an empty form.
		if(method == METHOD_POST){
			FormEncodingBuilder formBuilder = new FormEncodingBuilder();
			
			if(params != null){
				for(String key : params.keySet()){
					formBuilder.add(key, params.get(key));
				}
			}
			
			requestBuilder.post(formBuilder.build());
		}
		
		// Asynchronous: the id returns before any network work, and the result arrives later
		// through ResponseCallback and handleResponse.
		httpClient.newCall(requestBuilder.build()).enqueue(new ResponseCallback(requestId, type));
		return requestId;
	}
	
	/**
	 * Returns null and sends nothing when params is null; otherwise photos must not be null, since
	 * it is iterated unguarded.
	 */
	private String sendMultipartRequest(String host, int type, String restCall, TreeMap<String, String> params,
			ArrayList<HashMap<String, String>> photos, boolean relative){
		String requestId = String.format(Locale.US, "%d-%d", System.currentTimeMillis(), random.nextInt());
		String url = restCall;
		
		if(params != null){
			addCommonParams(params, METHOD_POST);
			
			HashMap<String, File> files = new HashMap<String, File>();
			JSONArray multiParts = new JSONArray();
			// Each entry gives a "label" and an optional "path"; files are keyed by label, so two
			// entries with one label keep only the last file, while every entry still adds a part
			// description.
			for(HashMap<String, String> entry : photos){
				String label = entry.get("label");
				String path = entry.get("path");
				if(path != null){
					files.put(label, new File(path));
				}
				
				JSONObject part = new JSONObject();
				for(String key : entry.keySet()){
					String value = entry.get(key);
					// Everything but "path" goes into the part description, so local file paths
					// are not sent in "multiparts".
					if(!key.equalsIgnoreCase("path")){
						try {
							part.put(key, value);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				multiParts.put(part);
			}
			
			// Added before signing, so the part descriptions are covered by "sig"; the file bytes
			// themselves are not.
			params.put("multiparts", multiParts.toString());
			
			//adds the signature to params
			buildSignedQuery(params);
			
			// When not relative, restCall is already a complete URL, such as an upload URL handed
			// in by the caller.
			if(relative){
				url = String.format(Locale.US, "%s%s", host, restCall);
			}
			
			// Fixed boundary for every multipart body; a form value containing it would split the
			// body.
			String boundary = "0xKhTmLbOuNdArY";
			
			MultipartBuilder builder = new MultipartBuilder(boundary).type(MultipartBuilder.FORM);
			if(params != null){
				for(String key : params.keySet()){
					builder.addFormDataPart(key, params.get(key));
				}
			}
			
			// File parts follow all form fields, each named after its label and typed as JPEG.
			for(String key : files.keySet()){
				File file = files.get(key);
				builder.addFormDataPart(key, file.getName(), RequestBody.create(JPEG_MEDIA_TYPE, file));
			}
			
			Request.Builder requestBuilder = new Request.Builder().url(url);
			for(String key : headers.keySet()){
				requestBuilder.addHeader(key, headers.get(key));
			}
			
			requestBuilder.post(builder.build());
			
			httpClient.newCall(requestBuilder.build()).enqueue(new ResponseCallback(requestId, type));
		}else{
			requestId = null;
		}
		
		return requestId;
	}
	
	/**
	 * Preview URL at thumbnail size. Returns null for audio; for targets other than image and
	 * compound it returns shortBase (the stored preview) unchanged.
	 */
	private String buildSizedMediaUrl(String blobkey, String base, String shortBase, String owner, String bucket,
			String thumbType, int target, int rating, int type){
		String ret = null;
		
		if(type == MIME_TYPE_AUDIO){
			ret = null;
		}else{
			// Any type shorter than three characters, including an empty one, becomes "jpg".
			if(thumbType == null || thumbType.length() < 3){
				thumbType = "jpg";
			}
			
			String mature = "0";
			
			// Only a positive rating marks the item mature; the rating's magnitude also acts as a
			// size limit below.
			if(rating != 0 && rating > 0){
				mature = "1";
			}
			
			int adjustedRating = Math.abs(rating);
			int localMaxSize = this.screenSize;
			int localMinSize = thumbnailSize;
			int localTarget = target & 0xFFFF;
			
			// A rating magnitude below the thumbnail size drops the size to 0, forcing the signed
			// blob URL; e.g. thumbnail 186 and rating -150 give size 0 with mature "0".
			if(localMinSize > adjustedRating && adjustedRating != 0){
				localMinSize = 0;
			}
			
			String mediaType;
			if(type == MIME_TYPE_AUDIO){
				mediaType = "audio";
			}else if(type == MIME_TYPE_VIDEO){
				mediaType = "video";
			}else{
				mediaType = "photo";
			}
	 		//handle compound images
	 		String imageUrl = shortBase;
	 		String webHost = ServerApi.this.getBaseUrl();
	 		
	 		int imageLimit = getMaxImageSize();
	 		// Compound targets use the signed blob URL when base is null or empty, the image limit
	 		// is -1, the size is 0 or the default host is active; otherwise base gets a size
	 		// suffix such as "=s186".
	 		if(localTarget == TARGET_COMPOUND){
	 			if(base == null || base.length() == 0 || imageLimit == -1 || localMinSize == 0
	 					|| webHost.equals(HOST)){
	 				TreeMap<String, String> params = new TreeMap<String, String>();
	 				params.put("size", String.valueOf(localMinSize));
	 				params.put("target", String.valueOf(target));
	 				params.put("ver", String.valueOf(APP_VERSION));
	 				params.put("r", String.valueOf(mature));

	 				// Shape: <host>/nblob/<photo|video>/<blobkey>.<thumbType>, then the signed
	 				// query from buildUrl.
	 				String callUrl = String.format(Locale.US, "%s/nblob/%s/%s.%s", webHost, mediaType, blobkey, thumbType);
	 				imageUrl = ServerApi.buildUrl(callUrl, params);
	 			}else{
	 				imageUrl = String.format(Locale.US, "%s=s%d", base, localMinSize);
	 			}
	 		}else if(localTarget == TARGET_IMAGE){
	 			if(base == null || imageLimit == -1 || localMinSize == 0
	 					|| webHost.equals(HOST)){
	 				TreeMap<String, String> params = new TreeMap<String, String>();
	 				params.put("size", String.valueOf(localMinSize));
	 				params.put("target", String.valueOf(target));
	 				params.put("ver", String.valueOf(APP_VERSION));
	 				params.put("r", String.valueOf(mature));

	 				String callUrl = String.format(Locale.US, "%s/nblob/%s/%s.%s", webHost, mediaType, blobkey, thumbType);
	 				imageUrl = ServerApi.buildUrl(callUrl, params);
	 			}else{
	 				imageUrl = String.format(Locale.US, "%s=s%d", base, localMinSize);
	 			}
	 		}
	 		ret = imageUrl;
		}
		
		return ret;
	}
	
	/**
	 * Full-size URL for a media item, using the same choice between a sized base URL and a signed
	 * blob URL as buildSizedMediaUrl, but sized from the screen.
	 */
	private String buildMediaUrl(String blobkey, String base, String owner, String mediaId,
		String thumbType, int target, int rating, boolean hiRes, int type){
		String ret = null;
		
		if(thumbType == null || thumbType.length() < 3){
			thumbType = "jpg";
		}
		
		String mature = "0";
		
		if(rating != 0 && rating > 0){
			mature = "1";
		}
		
		int adjustedRating = Math.abs(rating);
		int localMaxSize = this.screenSize;
		// Screens of 960 px or less still ask for 960.
		if(localMaxSize <= 960){
			localMaxSize = 960;
		}
		int localTarget = target & 0xFFFF;
		
		// Reads as (smaller rating magnitude and nonzero rating) or hiRes. E.g. screenSize 1776
		// with rating -1200 gives size 0, while rating 0 keeps 1776.
		if(localMaxSize > adjustedRating && adjustedRating != 0 || hiRes){
			localMaxSize = 0;
		}
		
		String mediaType;
		if(type == MIME_TYPE_AUDIO){
			mediaType = "audio";
		}else if(type == MIME_TYPE_VIDEO){
			mediaType = "video";
		}else{
			mediaType = "photo";
		}
 		//handle compound images
 		String imageUrl = base;
 		int imageLimit = getMaxImageSize();
 		String webHost = ServerApi.this.getBaseUrl();
 		
 		if(localTarget == TARGET_COMPOUND){
 			if(base == null || base.length() == 0 || imageLimit == -1 || localMaxSize == 0
 					|| localMaxSize > imageLimit || webHost.equals(HOST)){
 				TreeMap<String, String> params = new TreeMap<String, String>();
 				params.put("size", String.valueOf(localMaxSize));
 				params.put("target", String.valueOf(target));
 				params.put("ver", String.valueOf(APP_VERSION));
 				params.put("r", String.valueOf(mature));

 				String callUrl = String.format(Locale.US, "%s/nblob/%s/%s.%s", webHost, mediaType, blobkey, thumbType);
 				imageUrl = ServerApi.buildUrl(callUrl, params);
 			}else{
 				imageUrl = String.format(Locale.US, "%s=s%d", base, localMaxSize);
 			}
 		}else if(localTarget == TARGET_IMAGE){
 			if(base == null || imageLimit == -1 || localMaxSize == 0
 					|| localMaxSize > imageLimit || webHost.equals(HOST)){
 				TreeMap<String, String> params = new TreeMap<String, String>();
 				params.put("size", String.valueOf(localMaxSize));
 				params.put("target", String.valueOf(target));
 				params.put("ver", String.valueOf(APP_VERSION));
 				params.put("r", String.valueOf(mature));

 				String callUrl = String.format(Locale.US, "%s/nblob/%s/%s.%s", webHost, mediaType, blobkey, thumbType);
 				imageUrl = ServerApi.buildUrl(callUrl, params);
 			}else{
 				// Direct sized form, e.g. "<base>=s1600" for screenSize 1600 with the default
 				// limit.
 				imageUrl = String.format(Locale.US, "%s=s%d", base, localMaxSize);
 			}
 		}
 		
 		ret = imageUrl;
		
		return ret;
	}
	
	/**
	 * Signs params and appends them; if signing fails, String.format prints the query as "null".
	 */
	private static String buildUrl(String url, TreeMap<String, String> params){
		String query = buildSignedQuery(params);
		String ret = String.format(Locale.US, "%s?%s", url, query);
		return ret;
	}
	
	/**
	 * Static, so it builds on blobHost, which follows the most recent setBaseUrl call of any
	 * instance. A storage host prefix is stripped together with one separator character, leaving
	 * the bucket-relative path.
	 */
	public static String getBlobUrl(String blob, boolean isPrivate){
		String ret = null;
		if(blob != null){
			if(blob.startsWith("commondatastorage.googleapis.com")){
				blob = blob.substring("commondatastorage.googleapis.com".length() + 1);
			}else if(blob.startsWith("storage.googleapis.com")){
				blob = blob.substring("storage.googleapis.com".length() + 1);
			}
		
			TreeMap<String, String> params = new TreeMap<String, String>();
	 		params.put("size", "0");
	 		// This target's low 16 bits equal TARGET_IMAGE.
	 		params.put("target", String.valueOf(131074));
	 		// Private links get an extra "k" value from MemeUtils.randomCode and "l"=1, both
	 		// covered by the signature.
	 		if(isPrivate){
	 			String key = MemeUtils.randomCode();
	 			params.put("k", key);
	 			params.put("l", "1");
	 		}
	 		
	 		ret = ServerApi.buildUrl(String.format(Locale.US, "%s/nblob/photo/%s", blobHost, blob), params);
		}
		return ret;
	}
	
	/* builds the URL-encoded query from params and appends an HMAC-SHA1 signature,
	 * which is also stored in params under "sig"; returns null on failure */
	private static String buildSignedQuery(SortedMap<String, String> params){
		// Any null key or value makes URLEncoder throw; the exception is caught below, so the
		// method returns null and params gets no "sig".
		String ret = null;
		try{
			StringBuilder sb = new StringBuilder();
			
			boolean first = true;
			
			// Walks keys in the map's own order, so a case-insensitive map and a natural-order map
			// can sign the same data differently.
			for(String key : params.keySet()){
				if(first){
					first = false;
				}else{
					sb.append('&');
				}
				
				String keyStr = key;
				String value = params.get(key);
				// Spaces become %20 instead of "+", e.g. "a b" encodes to "a%20b".
				sb.append(URLEncoder.encode(keyStr, "UTF-8").replace("+", "%20"));
				sb.append('=');
				sb.append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
			}
			
			String query = sb.toString();
			
			String key = null;
			try {
				key = new String(Base64.decode(APP_KEY));
			} catch (Base64DecoderException e1) {
				e1.printStackTrace();
			}
			
			// The whole query is encoded a second time before hashing, e.g. "t=a%20b" becomes
			// "t%3Da%2520b"; the key is encoded the same way before use.
			query = URLEncoder.encode(query, "UTF-8").replace("+", "%20");
			key = URLEncoder.encode(key, "UTF-8").replace("+", "%20");
	
			Mac mac = Mac.getInstance("HmacSHA1");
			
			SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm());  
			mac.init(secret);  
			// HMAC-SHA1 gives a 20-byte digest, then Base64-encoded by MemeUtils.
			final byte[] digest = mac.doFinal(query.getBytes("UTF-8"));
			
			String sig = MemeUtils.encodeBase64(digest);
			
			// Writing into the caller's map is how POST and multipart bodies pick up the
			// signature.
			params.put("sig", sig);
			
			// Appended after the sorted pairs, whatever its alphabetical position, and encoded
			// like the other values.
			sb.append('&');
			sb.append("sig");
			sb.append('=');
			sb.append(URLEncoder.encode(sig, "UTF-8").replace("+", "%20"));
			ret = sb.toString();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	private synchronized int getMaxImageSize(){
		return this.maxImageSize;
	}
	
	/**
	 * Turns a raw reply into the listener's (result, error, params) triple; code enters as 200 or
	 * 500 from ResponseCallback and may be replaced by the server's error code.
	 */
	private void handleResponse(String responseText, String requestId, final int type, int code){
		
		JSONObject data = null;
		JSONObject err = null;
		
		// A null body, or one that fails to parse as a JSON object, skips to the data-format error
		// with code 14.
		boolean success = responseText != null;
		if(success){
			try{
				JSONObject atom = new JSONObject(responseText);
				atom.toString(4);
				data = atom;
			}catch(JSONException e){
				e.printStackTrace();
				success = false;
			}catch(Exception e){
				success = false;
			}
		}
		
		String error = null;
		
		if(success){					
			// A reply-level "error" object may override the code and give a message; a message of
			// "null" in any case counts as none. If "error" is not an object, getJSONObject throws
			// and the code stays as it was.
			if(data != null && data.has("error")){
				try {
					JSONObject errObj = data.getJSONObject("error");
					
					if(errObj != null){
						if(errObj.has("code")){
							code = errObj.getInt("code");
						}
						if(errObj.has("msg")){
							error = errObj.getString("msg");
							
							if(error.equalsIgnoreCase("null")){
								error = null;
							}
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Any code other than 200 discards the payload and reports the server error
			// description, plus the message when present.
			if(code != 200){
				err = new JSONObject();
				MemeUtils.putInt(err, "code", code);
				MemeUtils.putInt(err, "description", R.string.error_server);
				if(error != null){
					MemeUtils.putString(err, "msg", error);
				}
				data = null;
			}else{
				//success, filter null values
				try {
					JSONObject results = null;
					// The payload must sit at results.data as an object; otherwise data becomes
					// null and an error is reported below with code 200.
					if(data.has("results")){
						results = data.getJSONObject("results");
					}
					
					if(results != null && results.has("data")){
						JSONObject obj = results.optJSONObject("data");
						
						results = null;
						
						data = obj;
					}else{
						data = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					data = null;
				} 
				
				//post processing
				if(data == null){
					err = new JSONObject();
					MemeUtils.putInt(err, "code", code);
					MemeUtils.putInt(err, "description", R.string.error_server);
				}else{
					// Only top-level string values equal to "null" in any case are removed; nested
					// objects and arrays keep theirs. Keys are collected first and removed after
					// the loop so the key iterator is not disturbed.
					ArrayList<String> nullKeys = new ArrayList<String>();
					Iterator<String> keys = data.keys();
					
					while(keys.hasNext()){
						String obj = keys.next();
						Object objValue = data.opt(obj);
						if(objValue != null && objValue instanceof String){
							String strValue = (String) objValue;
							
							if(strValue.equalsIgnoreCase("null")){
								nullKeys.add(obj);
							}
						}else if(objValue != null && objValue instanceof JSONObject){
							//nested objects are kept as they are
						}
					}
					
					for(String key : nullKeys){
						data.remove(key);
					}
				}
			}
		}else{
			// Covers both a transport failure and an unparseable body.
			err = new JSONObject();
			MemeUtils.putInt(err, "code", 14);
			MemeUtils.putInt(err, "description", R.string.error_dataformat);
		}
		
		JSONObject requestInfo = new JSONObject();
		MemeUtils.putString(requestInfo, "requestId", requestId);
		MemeUtils.putInt(requestInfo, "type", type);
		
		// A type with no case gets no callback at all. Codes 30, 46 and 51 to 57 are routed
		// although none of this class's methods sends them.
		switch(type){
		case STATE_LOGIN:
		case STATE_ACCOUNT_UPDATE:
		case STATE_ACCOUNT_REGISTER:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			listener.onAccountResult(data, err, requestInfo);
			break;
		case STATE_WEATHER:
			listener.onWeatherResult(data, err, requestInfo);
			break;
		case STATE_ACCOUNT_PASSWORD:
		case STATE_ACCOUNT_NEW_PASSWORD:
			listener.onPasswordResult(data, err, requestInfo);
			break;
		case STATE_CONVERT_ACCOUNT:
			listener.onAccountConverted(data, err, requestInfo);
			break;
		case STATE_PROXIMITY:
			listener.onProxyChecked(data, err, requestInfo);
			break;
		case STATE_BACKUP_MEDIA:
			listener.onMediaBackedUp(data, err, requestInfo);
			break;
		case STATE_BACKUP_UPDATED_MEDIA:
			listener.onUpdatedMediaBackedUp(data,err,requestInfo);
			break;
		case STATE_BACKUP_NEW_CALENDAR:
			listener.onNewCalendarsBackedUp(data, err, requestInfo);
			break;
		case STATE_BACKUP_UPDATED_CALENDAR:
			listener.onUpdatedCalendarsBackedUp(data, err, requestInfo);
			break;
		case STATE_BACKUP_NEW_MEDIA:
			listener.onNewMediaBackedUp(data, err, requestInfo);
			break;
		case STATE_SYNC_CALENDAR:
			listener.onCalendarSynced(data, err, requestInfo);
			break;
		case STATE_GET_UPLOAD_URL:
			listener.onUploadUrlReceived(data, err, requestInfo);
			break;
		case STATE_PUBLISH_MEDIA:
			listener.onMediaPublished(data, err, requestInfo);
			break;
		case STATE_LOOKUP_CALENDAR:
			listener.onCalendarMatched(data, err, requestInfo);
			break;
		case STATE_FETCH_CALENDAR_CHANGES:
			listener.onCalendarChangesFetched(data, err, requestInfo);
			break;
		case STATE_MARK_BACKUP:
			listener.onBackupMarked(data, err, requestInfo);
			break;
		case STATE_FETCH_CALENDAR_CHANGES_REPLY:
			listener.onCalendarChangesReplied(data, err, requestInfo);
			break;
		case STATE_LOOKUP_CALENDAR_REPLY:
			listener.onCalendarMatchReplied(data, err, requestInfo);
			break;
		case STATE_UPLOAD_AVATAR:
			listener.onAvatarUploaded(data, err, requestInfo);
			break;
		case STATE_RETRIEVE_ACCOUNT:
			listener.onAccountNotified(data, err, requestInfo);
			break;
		case STATE_LIST_FRIENDS:
			listener.onFriendsListed(data, err, requestInfo);
			break;
		case STATE_SEARCH_FRIENDS:
			listener.onFriendsSearched(data, err, requestInfo);
			break;
		case STATE_LOAD_FEED:
			listener.onFeedLoaded(data, err, requestInfo);
			break;
		case 30:
			listener.onFeedPageLoaded(data, err, requestInfo);
			break;
		case STATE_FETCH_MEDIA:
			listener.onMediaFetched(data, err, requestInfo);
			break;
		case STATE_LIST_MEDIAS:
			listener.onMediaListed(data, err, requestInfo);
			break;
		case STATE_UPDATE_TOKEN:
			listener.onTokenUpdated(data, err, requestInfo);
			break;
		case STATE_GET_FOLLOWERS:
			listener.onFollowersListed(data, err, requestInfo);
			break;
		case STATE_SHARE_MEDIA:
		case STATE_SHARE_PUBLIC_MEDIA:
			listener.onMediaShared(data, err, requestInfo);
			break;
		case STATE_FETCH_SHARES:
			listener.onSharesFetched(data, err, requestInfo);
			break;
		case STATE_ACCEPT_MEDIA:
			listener.onMediaAccepted(data, err, requestInfo);
			break;
		case STATE_FRIEND_UPDATE:
			listener.onFriendUpdated(data, err, requestInfo);
			break;
		case STATE_DIRECT_MESSAGES:
			listener.onDirectMessageSent(data, err, requestInfo);
			break;
		case STATE_RECEIVE_STATUS:
			listener.onStatusReceived(data, err, requestInfo);
			break;
		case STATE_SAVE_CHAT_HISTORY:
			listener.onChatHistorySaved(data, err, requestInfo);
			break;
		case STATE_CHAT_HISTORY:
			listener.onChatHistoryFetched(data, err, requestInfo);
			break;
		case STATE_RETRIEVE_FRIEND:
			listener.onFriendRetrieved(data, err, requestInfo);
			break;
		case STATE_RETRIEVE_MEDIA_META:
			listener.onMediaMetaRetrieved(data, err, requestInfo);
			break;
		case 46:
			listener.onMediaContentListed(data, err, requestInfo);
			break;
		case STATE_CHAT_PHOTO_UPLOAD:
			listener.onChatPhotoUploaded(data, err, requestInfo);
			break;
		case STATE_GET_COMMON_CALENDARS:
			listener.onCommonCalendarsRetrieved(data, err, requestInfo);
			break;
		case STATE_RETRIEVE_CONTENT:
			listener.onContentRetrieved(data, err, requestInfo);
			break;
		case STATE_CHAT:
			listener.onChatResult(data, err, requestInfo);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Every call gets device, api, ver and locale (language only), overwriting any same-named
	 * caller values; POST calls also get a "mobile" JSON holding os, model, udid when known,
	 * locale with country, tzoffset and timezone.
	 */
	private void addCommonParams(SortedMap<String, String> params, int method){
		
		if(method == METHOD_POST){
			String model = Build.MODEL;
			String os = Build.VERSION.RELEASE;
			
			if(udid == null){
				udid = PhotoDatabase.getSetting(appContext, "udid");
			}
			String lang = Locale.getDefault().getLanguage();
			if(lang == null || lang.length() == 0){
				lang = "en";
			}
			String country = Locale.getDefault().getCountry();
			if(country != null && country.length() > 0){
				lang += "_" + country;
			}
			// Offset in seconds at the current instant, daylight saving included; e.g. UTC+2 gives
			// 7200.
			int tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
			String tzName = TimeZone.getDefault().getDisplayName();
			
			HashMap<String, String> mobile = new HashMap<String, String>();
			mobile.put("os", os);
			mobile.put("model", model);
			if(udid != null && udid.length() > 0){
				mobile.put("udid", udid);
			}
			mobile.put("locale", lang);
			mobile.put("tzoffset", String.valueOf(tzOffset));
			mobile.put("timezone", tzName);
			JSONObject mobileParams = new JSONObject(mobile);
			
			try{
				params.put("mobile", mobileParams.toString());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		params.put("device", "android");
		params.put("api", String.valueOf("2.0"));
		params.put("ver", String.valueOf(APP_VERSION));
		String lang = Locale.getDefault().getLanguage();
		if(lang == null || lang.length() == 0){
			lang = "en";
		}
		params.put("locale", lang);
	}
	
	/**
	 * GET; 360 for either coordinate means no location, a value outside valid latitude and
	 * longitude. With a null account the "account" key is never added, so sendRequest's
	 * null-account check does not apply.
	 */
	public String retrieveAccount(String account, int type, double lat, double lng){
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		if(account != null){
			params.put("account", account);
			params.put("type", String.valueOf(type));
		}
		if(lat != 360 && lng != 360){
			params.put("lat", String.valueOf(lat));
			params.put("lng", String.valueOf(lng));
		}
		params.put("device", "android");
		params.put("ver", String.valueOf(APP_VERSION));
		
		String call = "/n/account/retrieve_account.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_RETRIEVE_ACCOUNT, call, params, METHOD_GET);
		
		return requestId;
	}
	
	/**
	 * Uses a case-insensitive map, which also sets the signing order; any exception while building
	 * or sending makes it return null.
	 */
	public String fetchWeather(String account, int type, double lat, double lng, String city, String country, String cell){
		String requestId = null;
		try{
			TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			
			if(account != null){
				params.put("account", account);
				params.put("type", String.valueOf(type));
			}
			if(lat != 360 && lng != 360){
				// Truncates toward zero to two decimals: 48.8566 gives 4885, then 48.85; -0.1278
				// gives -12, then -0.12.
				double lastLat = (float)((int)(100 * lat)) / 100.0;
				double lastLng = (float)((int)(100 * lng)) / 100.0;
				String lastLatStr = String.valueOf(lastLat);
				String lastLngStr = String.valueOf(lastLng);
				
				params.put("lat", lastLatStr);
				params.put("lng", lastLngStr);
			}
			
			if(city != null && !city.equalsIgnoreCase("unknown")){
				params.put("city", city);
			}
			
			if(country != null && !country.equalsIgnoreCase("unknown")){
				params.put("country", country);
			}
			
			if(cell != null){
				params.put("cell", cell);
			}
			
			params.put("device", "android");
			params.put("ver", String.valueOf(APP_VERSION));
			params.put("api", String.valueOf("2.0"));
			String lang = Locale.getDefault().getLanguage();
			if(lang == null || lang.length() == 0){
				lang = "en";
			}
			params.put("locale", lang);
			
			Calendar currentDate = GregorianCalendar.getInstance(); 
		    currentDate.setTime(new Date());
			
		    int year = currentDate.get(Calendar.YEAR);
		    int month = currentDate.get(Calendar.MONTH) + 1;
		    int day = currentDate.get(Calendar.DAY_OF_MONTH);
		    
		    // Local date as year-month-day with zero-padded month and day.
		    String calendarDate = String.format(Locale.US, "%d-%02d-%02d", year, month, day);
		    params.put("day", calendarDate);

			String call = "/n/account/weather.json";
			
			requestId = sendRequest(getBaseUrl(), STATE_WEATHER, call, params, METHOD_GET);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return requestId;
	}
	
	/**
	 * POST; stateToken travels as "device_id", and the time zone offset in seconds as "tzoffset".
	 */
	public String convertAccount(String account, int accountType, String stateToken){
		
		TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
		params.put("account", account);
		params.put("account_type", String.valueOf(accountType));
		params.put("device", "android");
		params.put("ver", String.valueOf(APP_VERSION));
		params.put("device_id", stateToken);
		
		int tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

		params.put("tzoffset", String.valueOf(tzOffset));
		
		String call = "/n/account/convert_account.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_CONVERT_ACCOUNT, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * metaData must not be null; a "photo" path switches the same endpoint to a multipart upload
	 * with the file under label "photo".
	 */
	public String updateAccount(String account, int accountType, HashMap<String, String> metaData){
		TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
		params.put("account", account);
		params.put("account_type", String.valueOf(accountType));
		
		if(metaData.containsKey("json")){
			params.put("json", metaData.get("json"));
		}
		
		String requestId = null;
		if(metaData.containsKey("photo")){
			String path = metaData.get("photo");
			
			HashMap<String, String> photo = new HashMap<String, String>();
			photo.put("label", "photo");
			photo.put("path", path);
			
			ArrayList<HashMap<String, String>> photos = new ArrayList<HashMap<String, String>>();
			photos.add(photo);
			
			String call = "/n/account/update.json";
			requestId = sendMultipartRequest(getBaseUrl(), STATE_ACCOUNT_UPDATE, call, params, photos, true);
		}else{
			String call = "/n/account/update.json";
			requestId = sendRequest(getBaseUrl(), STATE_ACCOUNT_UPDATE, call, params, METHOD_POST);
		}
		
		return requestId;
	}
	
	/**
	 * The deviceId argument is sent as "cursor", and only when not empty.
	 */
	public String listFriends(String account, String deviceId, int timestamp){
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("account", account);
		params.put("timestamp", String.valueOf(timestamp));
		if(deviceId != null && deviceId.length() > 0){
			params.put("cursor", deviceId);
		}
		
		String call = "/n/account/list_friends.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_LIST_FRIENDS, call, params, METHOD_GET);
		
		return requestId;
	}
	
	/**
	 * deliver is sent as "silence" and deleteDelay as "delivery"; "check" is "1" when background
	 * is true.
	 */
	public String updateToken(String deviceId, String notificationKey, 
			int deliver, int deleteDelay, int sound, String chatId, boolean background){
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("account", deviceId);
		params.put("silence", String.valueOf(deliver));
		params.put("sound", String.valueOf(sound));
		params.put("delivery", String.valueOf(deleteDelay));
		params.put("device", "android");
		params.put("check", background ? "1" : "0");
		
		if(notificationKey != null){
			params.put("token", notificationKey);
		}
		
		if(chatId != null){
			params.put("chat_id", chatId);
		}
		
		String call = "/n/account/update_token.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_UPDATE_TOKEN, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * GET; the timestamp goes as "ctime" and the cursor only when not empty.
	 */
	public String fetchShares(String account, String cursor, 
			int timestamp, String deviceId){
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("account", account);
		params.put("ctime", String.valueOf(timestamp));
		
		if(cursor != null && cursor.length() > 0){
			params.put("cursor", cursor);
		}
		
		params.put("device_id", deviceId);
		
		String call = "/n/account/fetch_shares.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_FETCH_SHARES, call, params, METHOD_GET);
		
		return requestId;
	}
	
	/**
	 * The new password is sent Base64-encoded under "base"; newPsw selects state 58 rather than 7,
	 * and both reach onPasswordResult.
	 */
	public String changePassword(String username, String newPassword, int accountType, boolean newPsw){
		TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
		params.put("username", username);
		params.put("base", MemeUtils.encodeBase64String(newPassword));
		params.put("account_type", String.valueOf(accountType));

		String call = "/n/account/password.json";
		
		int type;
		if(newPsw){
			type = ServerApi.STATE_ACCOUNT_NEW_PASSWORD;
		}else{
			type = ServerApi.STATE_ACCOUNT_PASSWORD;
		}
		
		String requestId = sendRequest(getBaseUrl(), type, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * Both the password and the state token are Base64-encoded before signing; there is no
	 * "account" key, so the null-account check never stops a login.
	 */
	public String login(String username, String password, String stateToken){
		TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		params.put("username", username);
		params.put("password", MemeUtils.encodeBase64String(password));
		params.put("tmp_password", MemeUtils.encodeBase64String(stateToken));
		
		String call = "/n/account/login.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_LOGIN, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * The history flag is sent as "need_owner".
	 */
	public String retrieveMediaMeta(String account, String media, String peerId, int history){
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("account", account);
		params.put("need_owner", String.valueOf(history));
		params.put("media", media);
		params.put("device_id", peerId);
		
		String call = "/n/media/retrieve_media_meta.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_RETRIEVE_MEDIA_META, call, params, METHOD_GET);
		
		return requestId;
	}
	
	/**
	 * POST; chatId goes as "nickname" and peerId as "device_id".
	 */
	public String retrieveContent(String account, String media, String peerId, String chatId){
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("account", account);
		params.put("media", media);
		params.put("nickname", chatId);
		params.put("device_id", peerId);
		params.put("is_key", "0");
		
		String call = "/n/media/retrieve_content.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_RETRIEVE_CONTENT, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * A null url posts to the avatar endpoint on the current host; any other url is used as a
	 * complete address.
	 */
	public String uploadAvatar(String account, String url, ArrayList<HashMap<String, String>> photos){
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("account", account);
		
		boolean relative = url == null;
		if(url == null){
			url = "/n/account/upload_avatar.json";
		}
		
		String requestId = sendMultipartRequest(getBaseUrl(), STATE_UPLOAD_AVATAR, url, params, photos, relative);
		
		return requestId;
	}
	
	/**
	 * Copies the media map, then account and device_id override any same-named entries.
	 */
	public String backupNewMedia(String account, String deviceId, HashMap<String, String> media){
		TreeMap<String, String> params = new TreeMap<String, String>(media);
		params.put("account", account);
		params.put("device_id", deviceId);
		
		String call = "/n/media/backup_new_media.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_BACKUP_NEW_MEDIA, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * Same url rule as uploadAvatar: null means the publish endpoint on the current host.
	 */
	public String publishMedia(String account, String url, HashMap<String, String> media,
			ArrayList<HashMap<String, String>> photos){
		TreeMap<String, String> params = new TreeMap<String, String>(media);
		params.put("account", account);
		
		boolean relative = url == null;
		if(url == null){
			url = "/n/media/publish.json";
		}
		
		String requestId = sendMultipartRequest(getBaseUrl(), STATE_PUBLISH_MEDIA, url, params, photos, relative);
		
		return requestId;
	}
	
	/**
	 * isReply only changes the state code, so the reply reaches onCalendarMatchReplied instead of
	 * onCalendarMatched.
	 */
	public String calendarMatch(String account, String deviceId, HashMap<String, String> calendars, boolean isReply){
		TreeMap<String, String> params = new TreeMap<String, String>(calendars);
		params.put("account", account);
		params.put("device_id", deviceId);
		
		String call = "/n/account/calendar_match.json";
		
		String requestId = sendRequest(getBaseUrl(), isReply ? 
				STATE_LOOKUP_CALENDAR_REPLY : 
					STATE_LOOKUP_CALENDAR, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * "is_id" is 1 when friend is a device id, else 0.
	 */
	public String retrieveFriend(String account, String friend, boolean isDevice){
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("account", account);
		params.put("friendship", "1");
		params.put("user", friend);
		params.put("is_id", String.valueOf(isDevice ? 1 : 0));
		
		String call = "/n/account/retrieve_friend.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_RETRIEVE_FRIEND, call, params, METHOD_POST);
		
		return requestId;
	}
	
	public String checkProxy(HashMap<String, String> proxies){
		
		TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
		// Case-insensitive map, so proxy keys differing only in case collapse into one entry.
		params.putAll(proxies);
			
		String call = "/n/account/check_proxy.json";
		
		// Goes to its own host, or to the base URL when one is set.
		String requestId = sendRequest(baseUrl != null ? baseUrl : "https://proxy-check.example", STATE_PROXIMITY, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * Copies the accepted map and sets "device_id" over any existing one.
	 */
	public String acceptMedia(HashMap<String, String> accepted,  String deviceId){
		
		TreeMap<String, String> params = new TreeMap<String, String>(accepted);
		params.put("device_id", deviceId);
		
		String call = "/n/media/accept_media.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_ACCEPT_MEDIA, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * isPublic only changes the state code; both codes reach onMediaShared.
	 */
	public String shareMedia(HashMap<String, String> share, boolean isPublic){
		
		TreeMap<String, String> params = new TreeMap<String, String>(share);
		
		String call = "/n/media/share_media.json";
		
		String requestId = sendRequest(getBaseUrl(), isPublic ? STATE_SHARE_PUBLIC_MEDIA : STATE_SHARE_MEDIA, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * Blob fields come from the nested "original" object when present, while "id", "owner" and
	 * "mimetype" always come from the outer media object.
	 */
	public String getOriginalMediaUrl(JSONObject media){
		String ret;
		JSONObject file = media.optJSONObject("original");
		
		String shortBlob = MemeUtils.optStringOrNull(media, "id");
		String owner = MemeUtils.optStringOrNull(media, "owner");
		
		if(file != null){
			String shareBlob = MemeUtils.optStringOrNull(file, "content");
			String blobKey = MemeUtils.optStringOrNull(file, "blobkey");
			String cloudStorage = MemeUtils.optStringOrNull(file, "attr");
			int target = file.optInt("target");
			int rating = file.optInt("r", 0);
			ret = buildMediaUrl(blobKey, shareBlob, owner, shortBlob, cloudStorage, target, rating, false,
					media.optInt("mimetype"));
		}else{
			String shareBlob = MemeUtils.optStringOrNull(media, "content");
			String blobKey = MemeUtils.optStringOrNull(media, "blobkey");
			String cloudStorage = MemeUtils.optStringOrNull(media, "attr");
			int target = media.optInt("target");
			int rating = media.optInt("r", 0);
			ret = buildMediaUrl(blobKey, shareBlob, owner, shortBlob, cloudStorage, target, rating, false,
					media.optInt("mimetype"));
		}
		
		return ret;
	}
	
	/**
	 * Takes effect for URLs built afterwards; -1 forces signed blob URLs everywhere.
	 */
	public synchronized void setMaxImageSize(int localMaxSize){
		this.maxImageSize = localMaxSize;
	}
	
	public void setListener(ResponseListener listener){
		this.listener = listener;
	}
	
	/**
	 * An empty url clears the override so getBaseUrl returns the default host; blobHost is updated
	 * too, so static getBlobUrl follows.
	 */
	public synchronized void setBaseUrl(String url){
		if(url != null && url.length() > 0){
			baseUrl = url;
		}else{
			baseUrl = null;
		}
		blobHost = getBaseUrl();
	}
	
	/**
	 * 10 MiB disk cache in cacheDir; writes may take up to 60 seconds, for uploads.
	 */
	private void setupHttpClient(){
		int mbs = 1024 * 1024 * 10;
		
		Cache cache = new Cache(new File(cacheDir), mbs);
		httpClient.setCache(cache);
		httpClient.setConnectTimeout(10, TimeUnit.SECONDS);
		httpClient.setWriteTimeout(60, TimeUnit.SECONDS);
		httpClient.setReadTimeout(30, TimeUnit.SECONDS);
	}
	
	/**
	 * Shares the cache and timeouts of this instance's requests.
	 */
	public OkHttpClient getHttpClient(){
		return this.httpClient;
	}
	
	/**
	 * GET; the cursor is sent only when not empty.
	 */
	public String searchFriends(String user, String term, String cursor){
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("account", user);
		params.put("term", term);
		
		if(cursor != null && cursor.length() > 0){
			params.put("cursor", cursor);
		}
		
		String call = "/n/account/search_friend.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_SEARCH_FRIENDS, call, params, METHOD_GET);
		
		return requestId;
	}
	
	/**
	 * Same endpoint as backupNewMedia but with state 10, so the reply goes to onMediaBackedUp
	 * rather than onNewMediaBackedUp.
	 */
	public String backupNewMediaForDevice(String account, String deviceId, HashMap<String, String> metaData) {
		TreeMap<String, String> params = new TreeMap<String, String>(metaData);
		params.put("account", account);
		params.put("device_id", deviceId);
		
		String call = "/n/media/backup_new_media.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_BACKUP_MEDIA, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * The url argument is sent as "hash", and the upload always goes to the chat-photo endpoint on
	 * the current host.
	 */
	public String uploadChatPhoto(String account, String url, HashMap<String, String> metaData, 
			ArrayList<HashMap<String, String>> photos) {
		TreeMap<String, String> params = new TreeMap<String, String>(metaData);
		params.put("account", account);
		params.put("hash", url);
		
		
		String call = "/n/account/upload_chat_photo.json";
		
		String requestId = sendMultipartRequest(getBaseUrl(), STATE_CHAT_PHOTO_UPLOAD, call, params, photos, true);
		
		return requestId;
	}
	
	/**
	 * isReply selects which of the two calendar-change callbacks receives the reply.
	 */
	public String fetchCalendarChanges(String account, String deviceId, 
			HashMap<String, String> calendars, boolean isReply){
		TreeMap<String, String> params = new TreeMap<String, String>(calendars);
		params.put("account", account);
		params.put("device_id", deviceId);
		
		String call = "/n/media/fetch_calendar_changes.json";
		
		String requestId = sendRequest(getBaseUrl(), isReply ? 
				STATE_FETCH_CALENDAR_CHANGES_REPLY : 
					STATE_FETCH_CALENDAR_CHANGES, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * The email is sent twice, as "email" and "email2"; passwords are Base64-encoded, and
	 * "premium" is always 0.
	 */
	public String registerAccount(HashMap<String, String> account){
		
		TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
		params.put("username", account.get("username"));
		params.put("password", MemeUtils.encodeBase64String(account.get("password")));
		params.put("tmp_password", MemeUtils.encodeBase64String(account.get("tmp_password")));
		params.put("email", account.get("email"));
		params.put("email2", account.get("email"));
		
		if(account.containsKey("address")){
			params.put("address", account.get("address"));
		}
		
		params.put("premium", String.valueOf(0));
		
		String call = "/n/account/register.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_ACCOUNT_REGISTER, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * A null owner leaves any "device_id" from params in place.
	 */
	public String getCommonCalendars(HashMap<String, String> params, String owner){
		TreeMap<String, String> args = new TreeMap<String, String>(params);
		if(owner != null){
			args.put("device_id", owner);
		}
		
		String call = "/n/media/get_common_calendars.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_GET_COMMON_CALENDARS, call, args, METHOD_POST);
		
		return requestId;
	}

	/**
	 * Full-size URL built from a flat media object, never hi-res.
	 */
	public String getMediaUrl(JSONObject obj){
		String shortBlob = MemeUtils.optStringOrNull(obj, "id");
		String owner = MemeUtils.optStringOrNull(obj, "owner");
		String shareBlob = MemeUtils.optStringOrNull(obj, "content");
		String blobKey = MemeUtils.optStringOrNull(obj, "blobkey");
		String cloudStorage = MemeUtils.optStringOrNull(obj, "attr");
		int target = obj.optInt("target");
		int rating = obj.optInt("r", 0);
		
		String url = buildMediaUrl(blobKey, shareBlob, owner, shortBlob, cloudStorage, target, rating, false,
				obj.optInt("mimetype"));
		
		return url;
	}
	
	/**
	 * Synchronized with setBaseUrl, so readers on OkHttp threads see the latest value.
	 */
	public synchronized String getBaseUrl(){
		return baseUrl == null || baseUrl.length() == 0 ? HOST : baseUrl;
	}

	/**
	 * Copies metaData; account and device_id override same-named entries.
	 */
	public String backupUpdatedMedia(String account, String deviceId, HashMap<String, String> metaData) {
		TreeMap<String, String> params = new TreeMap<String, String>(metaData);
		params.put("account", account);
		params.put("device_id", deviceId);
		
		String call = "/n/media/backup_updated_media.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_BACKUP_UPDATED_MEDIA, call, params, METHOD_POST);
		
		return requestId;
	}

	/**
	 * GET with the caller's parameters only, plus the common ones.
	 */
	public String getFollowers(HashMap<String, String> params) {
		TreeMap<String, String> args = new TreeMap<String, String>(params);
		
		String call = "/n/media/get_followers.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_GET_FOLLOWERS, call, args, METHOD_GET);
		
		return requestId;
	}
	
	/**
	 * The "preview" value is returned as-is for targets other than image and compound.
	 */
	public String getPreviewMediaUrl(JSONObject obj){
		String shortBlob = MemeUtils.optStringOrNull(obj, "id");
		String owner = MemeUtils.optStringOrNull(obj, "owner");
		String shareBlob = MemeUtils.optStringOrNull(obj, "content");
		String shortStorage = MemeUtils.optStringOrNull(obj, "preview");
		String blobKey = MemeUtils.optStringOrNull(obj, "blobkey");
		String cloudStorage = MemeUtils.optStringOrNull(obj, "attr");
		int target = obj.optInt("target");
		int rating = obj.optInt("r", 0);
		
		String url = buildSizedMediaUrl(blobKey, shareBlob, shortStorage, owner, shortBlob, cloudStorage, target,
				rating, obj.optInt("mimetype"));
		
		return url;
	}

	/**
	 * Copies metaData, then sets account and device_id.
	 */
	public String backupUpdatedCalendars(String account, String deviceId, HashMap<String, String> metaData) {
		TreeMap<String, String> params = new TreeMap<String, String>(metaData);
		params.put("account", account);
		params.put("device_id", deviceId);
		
		String call = "/n/media/backup_updated_calendars.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_BACKUP_UPDATED_CALENDAR, call, params, METHOD_POST);
		
		return requestId;
	}

	/**
	 * POST with the caller's parameters only, plus the common ones.
	 */
	public String getUploadUrl(HashMap<String, String> params) {
		TreeMap<String, String> args = new TreeMap<String, String>(params);
		
		String call = "/n/media/get_upload_url.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_GET_UPLOAD_URL, call, args, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * Returns the stored "preview" name, or else a generated
	 * "<random>_<seconds>_text_<note>_thumb.png", the note coming from MemeUtils.parseNoteName on
	 * "style", else "attr".
	 */
	public String getStyleUrl(JSONObject obj){
		String text = MemeUtils.optStringOrNull(obj, "style");
		
		if(text == null){
			text = MemeUtils.optStringOrNull(obj, "attr");
		}
		
		String shortStorage = MemeUtils.optStringOrNull(obj, "preview");
		if(shortStorage == null){
			String tune = MemeUtils.parseNoteName(text);
			int seconds = (int) (System.currentTimeMillis() / 1000);
			
			shortStorage = String.format(Locale.US, "%d_%d%s%s_thumb.png", random.nextInt(), seconds, "_text_", tune);
		}
		
		return shortStorage;
	}

	/**
	 * Copies metaData, then sets account and device_id.
	 */
	public String backupNewCalendars(String account, String deviceId, HashMap<String, String> metaData) {
		TreeMap<String, String> params = new TreeMap<String, String>(metaData);
		params.put("account", account);
		params.put("device_id", deviceId);
		
		String call = "/n/media/backup_new_calendars.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_BACKUP_NEW_CALENDAR, call, params, METHOD_POST);
		
		return requestId;
	}

	/**
	 * POST with the caller's map as given.
	 */
	public String updateFriend(HashMap<String, String> metaData) {
		TreeMap<String, String> params = new TreeMap<String, String>(metaData);
		
		String call = "/n/account/update_friend.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_FRIEND_UPDATE, call, params, METHOD_POST);
		
		return requestId;
	}
	
	/**
	 * Like getStyleUrl but for "content", with a generated name ending in ".png".
	 */
	public String getContentUrl(JSONObject obj){
		String text = MemeUtils.optStringOrNull(obj, "style");
		
		if(text == null){
			text = MemeUtils.optStringOrNull(obj, "attr");
		}
		
		String shareBlob = MemeUtils.optStringOrNull(obj, "content");
		
		if(shareBlob == null){
			String tune = MemeUtils.parseNoteName(text);
			int seconds = (int) (System.currentTimeMillis() / 1000);
			
			shareBlob = String.format(Locale.US, "%d_%d%s%s.png", random.nextInt(), seconds, "_text_", tune);
		}
				
		return shareBlob;
	}

	/**
	 * The peers map is copied and extended with account and device_id.
	 */
	public String markBackup(String account, String deviceId, HashMap<String, String> peers) {
		TreeMap<String, String> params = new TreeMap<String, String>(peers);
		params.put("account", account);
		params.put("device_id", deviceId);
		
		String call = "/n/account/mark_backup.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_MARK_BACKUP, call, params, METHOD_POST);
		
		return requestId;
	}

	/**
	 * POST with the message map as given; the reply reaches onDirectMessageSent.
	 */
	public String sendDirectMessage(HashMap<String, String> message) {
		TreeMap<String, String> params = new TreeMap<String, String>(message);
				
		String call = "/n/account/send_direct_msg.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_DIRECT_MESSAGES, call, params, METHOD_POST);
		
		return requestId;
	}

	/**
	 * Copies the peers map, then sets account and device_id.
	 */
	public String syncCalendar(String account, String deviceId, HashMap<String, String> peers) {
		TreeMap<String, String> params = new TreeMap<String, String>(peers);
		params.put("account", account);
		params.put("device_id", deviceId);
		
		String call = "/n/account/calendar_sync.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_SYNC_CALENDAR, call, params, METHOD_POST);
		
		return requestId;
	}

	/**
	 * POST with metaData as given; the reply reaches onChatHistorySaved.
	 */
	public String saveChatHistory(HashMap<String, String> metaData) {
		TreeMap<String, String> params = new TreeMap<String, String>(metaData);
				
		String call = "/n/account/save_chat_history.json";
		
		String requestId = sendRequest(getBaseUrl(), STATE_SAVE_CHAT_HISTORY, call, params, METHOD_POST);
		
		return requestId;
	}
}
