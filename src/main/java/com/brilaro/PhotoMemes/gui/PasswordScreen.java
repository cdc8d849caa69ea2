/*
 * Lock screen inflated from the checkpassword layout: a password field with a clear icon, a
 * background photo and a weather icon. The helper listener classes reach its package-private
 * fields to clear the field and to submit on keyboard actions. showWeather picks a photo path and
 * shows it from ImageFetcher's cache when present; otherwise it starts a download whose result
 * comes back through onBitmapReady. The screen serves as its own ImageLoadListener, and
 * onBitmapReady accepts only the path currently expected. attachTo records the parent, detach
 * removes the view from it, and reset also releases the cached image, clears the button listeners
 * and clears the field.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class PasswordScreen implements ImageFetcher.ImageLoadListener {
	
	private final FrameLayout rootLayout;
	private Context context = null;
	private String currentImagePath = null;
	private ImageView picView = null;
	/**
	 * Held weakly so the screen does not keep a removed parent alive; detach and reset clear it
	 * once the view is removed.
	 */
	private WeakReference<ViewGroup> parentRef = null;
	
	/**
	 * Package-private, like the fields below, so the listener classes can reach them.
	 */
	EditText passwordField = null;
	Button enterButton = null;
	private Button forgotButton = null;
	private final TextView errorText;
	private final FAImageView weatherImage;
	
	View holderView = null;
	ImageView clearButton = null;
	InputMethodManager inputManager = null;
	private final TextWatcher textWatcher = new PasswordTextWatcher(this);

	public PasswordScreen(Context context) {
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		rootLayout = (FrameLayout)inflater.inflate(R.layout.checkpassword, null);
		picView = (ImageView)rootLayout.findViewById(R.id.password_pic);
		picView.setScaleType(ScaleType.CENTER_CROP);
		picView.setClickable(true);
		errorText = (TextView)rootLayout.findViewById(R.id.error);
		passwordField = (EditText)rootLayout.findViewById(R.id.password);
		// Every focus direction leads to the enter button.
		passwordField.setNextFocusDownId(R.id.enter);
		passwordField.setNextFocusRightId(R.id.enter);
		passwordField.setNextFocusLeftId(R.id.enter);
		passwordField.setNextFocusUpId(R.id.enter);
		forgotButton = (Button)rootLayout.findViewById(R.id.forgot);
		enterButton = (Button)rootLayout.findViewById(R.id.enter);
		weatherImage = (FAImageView)rootLayout.findViewById(R.id.weather);
		clearButton = (ImageView)rootLayout.findViewById(R.id.password_clear);
		clearButton.setVisibility(View.INVISIBLE);
		ThemeResources.applyBackgroundWithConfig(rootLayout, ThemeResources.getThemeDrawableId("default", "background"), true, Bitmap.Config.RGB_565);
		holderView = rootLayout.findViewById(R.id.password_holder);
		if (holderView != null) {
			// setElevation exists only from API 21.
			if (Build.VERSION.SDK_INT >= 21) {
				holderView.setElevation(50.f);
			}
		}
		passwordField.setSingleLine(true);
		// reset sets this transformation again, because onWrongPassword can change the field's
		// input type.
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		passwordField
				.setOnEditorActionListener(new PasswordEditorActionListener(this));
		passwordField.addTextChangedListener(textWatcher);
		clearButton.setOnClickListener(new PasswordClearListener(this));
	}
	
	/**
	 * The text is trimmed first, so a field holding only spaces keeps the icon hidden.
	 */
	final void updateClearButton() {
		String text = passwordField.getText().toString().trim();
		if (text == null || text.length() == 0) {
			clearButton.setVisibility(View.INVISIBLE);	
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
	}
	
	public View getView() {
		return rootLayout;
	}
	
	/**
	 * Clears any error, then shows weather from CalendarModel.fetchWeather for the location before
	 * reapplying the theme background.
	 */
	public void updateForLocation(Handler handler, Location location) {
		// clear error text
		setError((String)null);
		CalendarModel model = CalendarModel.getInstance();
		JSONObject json = model.fetchWeather(handler, -1, location); 
		showWeather(json);
		int backgroundId = ThemeResources.getThemeDrawableId("default", "background");
		ThemeResources.applyBackgroundWithConfig(rootLayout, backgroundId, true, Bitmap.Config.RGB_565);
	}

	public void attachTo(ViewGroup layout) {
		parentRef = new WeakReference<ViewGroup>(layout);
	}

	/**
	 * A null text clears the error label.
	 */
	public void setError(String text) {
		if (text != null) {
			errorText.setText(text);
		} else {
			errorText.setText(null);
		}
	}

	@Override
	public void onError(String path, int code) {
	}

	@Override
	public void onPathReady(String url, String path) {
	}
	
	@SuppressWarnings("deprecation")
	public void showWeather(JSONObject json) {
		// "current" is preferred; "today" is used only when "current" is absent.
		JSONObject cachedWeather = json != null ? json.optJSONObject("current") : null;
		JSONObject independentWeather = json != null ? json.optJSONObject("today") : null;
		if (cachedWeather != null) {
			independentWeather = cachedWeather;
		}
		String nextPhoto = CalendarModel.getInstance().getAuthToken();
		if (nextPhoto == null || nextPhoto.length() == 0) {
			// fall back to the last shown image
			nextPhoto = currentImagePath;
		}
		if (nextPhoto != null && nextPhoto.length() > 0) {
			// For example, with prefix P the path "x/static/a.jpg" becomes "P/static/a.jpg".
			String prefix = CalendarModel.getInstance().getAccessToken();
			// A path not under the token prefix is rebased at its "/static/" part; one without
			// that part (an avatar on another host) is used as it is.
			if (!nextPhoto.startsWith(prefix)) {
				int pos = nextPhoto.indexOf("/static/");
				if (pos >= 0)
					nextPhoto = String.format(Locale.US, "%s%s", prefix, nextPhoto.substring(pos));
			}
			Rect imgBounds = new Rect();
			imgBounds.left = 0;
			imgBounds.top = 0;
			imgBounds.right = ScreenLayout.shortSidePx;
			imgBounds.bottom = ScreenLayout.widthPx;
			// A cache hit is shown at once; on a miss, the download below is started and the
			// bitmap arrives later in onBitmapReady.
			Bitmap bk = ImageFetcher.fetchBitmap(nextPhoto, -1, imgBounds, null, false, this);
			boolean loaded = false;
			if (bk != null) {
				picView.setImageBitmap(bk);
				loaded = true;
			}
			if (currentImagePath != null && !currentImagePath.equals(nextPhoto)) {
				// clean memory before next usage
				ImageFetcher.evictCachedEntry(currentImagePath, false, true);
			}
			currentImagePath = nextPhoto;
			if (!loaded) {
				ImageFetcher.downloadImage(currentImagePath, 0, false, this, imgBounds, ImageView.ScaleType.CENTER_CROP);
			}
		}
		if (independentWeather != null) {
			// Only the first parsed entry is used, as the icon URL; when it is null, the icon is
			// hidden.
			String weatherResources[] = MemeUtils.parseWeatherJson(independentWeather);
			String weather = weatherResources[0];
			if (weather != null) {
				weatherImage.setScaleType(ScaleType.CENTER_INSIDE);
				weatherImage.setImageUrlWithMax(weather, -1, 64);
				weatherImage.setVisibility(View.VISIBLE);
			} else {
				weatherImage.setNoImageDrawable(-1);
				weatherImage.setVisibility(View.INVISIBLE);
			}
		} else {
			weatherImage.setNoImageDrawable(-1);
			weatherImage.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onBitmapReady(String path, Bitmap bitmap) {
		// A bitmap for any path other than currentImagePath, such as a late result for an earlier
		// photo, is ignored, and false is returned.
		if (currentImagePath != null && path != null && bitmap != null && path.equals(currentImagePath)) {
			picView.setImageBitmap(bitmap);
			return true;
		}
		return false;
	}

	public Button getEnterButton() {
		return enterButton;
	}

	@Override
	public boolean onBitmapRecovered(String path, Bitmap bitmap) {
		return false;
	}

	public Button getForgotButton() {
		return forgotButton;
	}

	public EditText getPasswordField() {
		return passwordField;
	}
	
	/**
	 * Counts wrong entries; detach and reset set it back to 0.
	 */
	private int attemptCount = 0;
	
	/**
	 * The shake is posted to the holder's message queue. The first wrong entry clears the field,
	 * while from the second on the field keeps its text and is switched to plain text input
	 * without suggestions.
	 */
	public void onWrongPassword() {
		if (holderView != null) {
			
			// shake
			holderView.post(new Runnable() {

				@Override
				public void run() {
					holderView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_fade_anim));
				}
			});
		}
		++attemptCount;
		if (attemptCount >= 2) {
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} else {
			passwordField.setText(null);
			clearButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Removes the view only if the parent still exists; the attempt count is reset either way.
	 */
	public void detach() {
		if (parentRef != null && parentRef.get() != null) {
			parentRef.get().removeView(rootLayout);
			parentRef = null;
		}
		attemptCount = 0;
	}

	/**
	 * Unregisters from ImageFetcher first, so a pending load cannot set a bitmap on the cleared
	 * view, then detaches the view, evicts the photo, drops the button listeners and restores a
	 * masked, empty field.
	 */
	public void reset() {
		ImageFetcher.removeCallback(this);
		picView.setImageDrawable(null);
		if (parentRef != null && parentRef.get() != null) {
			parentRef.get().removeView(rootLayout);
			parentRef = null;
		}
		if (currentImagePath != null) {
			// clean memory before next usage
			ImageFetcher.evictCachedEntry(currentImagePath, false, false);
		}
		enterButton.setOnClickListener(null);
		forgotButton.setOnClickListener(null);
		rootLayout.setBackgroundResource(0);
		inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		attemptCount = 0;
		passwordField.setText(null);
		clearButton.setVisibility(View.INVISIBLE);
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	/**
	 * Plays a 750 ms YoYo Shake animation on the screen's holder view.
	 */
	static class HolderShaker
	implements Runnable
	{

		final PasswordScreen screen;

		HolderShaker(PasswordScreen passwordscreen)
		{
			super();
			screen = passwordscreen;
		}

		@Override
		public void run()
		{
			YoYo.with(Techniques.Shake).duration(750L).playOn(screen.holderView);
		}
	}
}
