/*
 * Shows one day entry on its own page: a note in large scrollable text, an audio entry in an
 * AudioPlayerView, and anything else as a zoomable image. The entry arrives as a bundle in the
 * arguments and is copied into dayInfo, or reloaded from saved state on recreation. The host is
 * held by a weak reference. Its onDataReady answer decides whether an image loads now or is only
 * prepared, and taps on the note or the image go to its onTap. When an image cannot be shown,
 * onThumbnail tries the server copy before showing a placeholder.
 */
package com.brilaro.PhotoMemes.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.gui.widget.FANativeZoomImageView;
import com.brilaro.PhotoMemes.gui.widget.ThumbnailCallback;
import com.brilaro.PhotoMemes.imagezoom.ImageViewTouch;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.lang.ref.WeakReference;

public class ZoomPageFragment extends Fragment
		implements ThumbnailCallback, ImageViewTouch.SingleTapListener
{
	/**
	 * Filled in onCreateView and saved with the instance; its type decides the layout and how the
	 * page is shown.
	 */
	private final DayInfo dayInfo = new DayInfo();
	/**
	 * The reference is weak, so this page does not keep the host alive. It is package-visible
	 * because ZoomClickListener reads it too.
	 */
	WeakReference<ZoomPageListener> listener;
	private AudioPlayerView audioPlayer = null;
	private RelativeLayout rootLayout = null;
	private FAImageView imageView = null;
	private TextView contentView = null;
	private View.OnClickListener clickListener = null;

	public interface ZoomPageListener
	{
		boolean onDataReady(DayInfo dayInfo);

		void onTap();
	}

	public ZoomPageFragment() {
		super();
		clickListener = new ZoomClickListener(this);
	}

	/**
	 * The listener is not stored in the arguments, so a page recreated by the system has none
	 * until setListener is called again.
	 */
	public static ZoomPageFragment newInstance(DayInfo dayInfo, boolean center, ZoomPageListener listener)
	{
		ZoomPageFragment fragment = new ZoomPageFragment();
		Bundle args = new Bundle();
		args.putBundle("data", dayInfo.getBundle());
		args.putBoolean("center", center);
		fragment.setListener(listener);
		fragment.setArguments(args);
		return fragment;
	}

	private void setupView(ViewGroup root)
	{
		// Type 3 is a text note, type 1 an audio entry, anything else an image
		if (dayInfo.getType() == 3) {
			contentView.setText(dayInfo.getNote());
			contentView.setTextSize(30);
			contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
		} else {

			FAImageView photoView;
			photoView = (FAImageView)root.findViewById(R.id.zoom_photo);
			((FANativeZoomImageView)photoView).setSingleTapListener(this);
			if (dayInfo.getType() == 1) {
				photoView.setVisibility(View.GONE);
				// The player is created once per fragment and reused when setupView runs again.
				if (audioPlayer == null) {
					PhotoCalendarApplication application = (PhotoCalendarApplication) getActivity().getApplication();
					audioPlayer = new AudioPlayerView(getActivity().getApplicationContext(), application.getAudioEngine());
					audioPlayer.setTransparent2(false);
					audioPlayer.setObserverEnabled(true);
				}
				View playerView = audioPlayer.getView();
				playerView.setVisibility(View.VISIBLE);
				// The player view is added only when root has no audio_player view yet.
				if (root.findViewById(R.id.audio_player) == null) {
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					playerView.setLayoutParams(layoutParams);
					rootLayout.addView(playerView);
				}
				audioPlayer.load(dayInfo.getAttrIndex(), dayInfo.getUrl(), dayInfo.getServerUrl(), dayInfo.getCalendar());
			} else {
				photoView.setObserver(this);
				if (audioPlayer != null)
					audioPlayer.getView().setVisibility(View.GONE);
				photoView.setVisibility(View.VISIBLE);
				photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// This is the cap in pixels for the image: the larger of the screen width and the
				// long side.
				int max = Math.max(ScreenLayout.widthPx, ScreenLayout.longSidePx);
				photoView.setMax(max);
				String url;
				url = dayInfo.getUrl();
				// If the host is ready, the image loads now; otherwise it is only prepared.
				boolean ready = onDataReady();
				// Edited images load from their url. Other images load from the local path with
				// the server thumbnail id, or -1 when there is none. A non-numeric id makes
				// Long.parseLong throw.
				if (url != null && url.indexOf("edited_") >= 0) {
					if (ready)
						photoView.setImageUrlWithMax(url, -1, max);
					else
						photoView.prepareImageUrl(url, -1, max);
				} else {
					url = dayInfo.getPath();
					String serverId = dayInfo.getServerThumb();
					if (ready)
						photoView.setImageUrlWithMax(url,
								serverId != null ? Long.parseLong(serverId) : -1, max);
					else
						photoView.prepareImageUrl(url,
								serverId != null ? Long.parseLong(serverId) : -1, max);
				}
				photoView.setNeedProgress(true);
			}
			this.imageView = photoView;
		}
	}

	/**
	 * This acts only for type 0, and only when that page's image view is not shown.
	 */
	public void refreshIfHidden()
	{
		if (dayInfo.getType() == 0 && !imageView.isShown())
			imageView.refresh();
	}

	/**
	 * Passing null clears the listener, which makes onDataReady return false and turns taps into
	 * no-ops.
	 */
	public void setListener(ZoomPageListener listener)
	{
		if (listener != null)
			this.listener = new WeakReference<ZoomPageListener>(listener);
		else
			this.listener = null;
	}

	/**
	 * This runs only when the host reports its data ready, and it uses this.imageView, not the
	 * view passed in.
	 */
	@Override
	public void onThumbnail(String url, FAImageView imageView)
	{
		if (onDataReady()) {
			int max = Math.max(ScreenLayout.widthPx, ScreenLayout.longSidePx);
			boolean visible = true;
			// A local image failed to load: fall back to the server copy
			if (!url.startsWith("http")) {
				// A server url looked up from the post id is cached in dayInfo, so later failures
				// skip the lookup.
				String serverUrl = dayInfo.getServerUrl();
				if (serverUrl == null) {
					serverUrl = dayInfo.getPostSid();
					if (serverUrl != null) {
						serverUrl = PhotoDatabase.findSiteContent(getActivity(), serverUrl);
						dayInfo.setServerUrl(serverUrl);
					}
				}
				// The load is skipped when the server url equals the failed one, ignoring case, so
				// the same address is not retried.
				if (serverUrl != null && !serverUrl.equalsIgnoreCase(url)) {
					this.imageView.setImageUrlWithMax(serverUrl, -1, max);
					visible = false;
				}
			} else if (!MemeUtils.hasAnyConnection(getActivity())) {
				PhotoCalendarApplication application =(PhotoCalendarApplication)getActivity().getApplication();
				application.showMessage(R.string.no_internet_connection, true, 1);
				visible = false;
			}
			if (visible)
				this.imageView.setNoImageDrawable(R.drawable.invalid_media);
		}
	}

	/**
	 * Only type 0 pages reset their image.
	 */
	public void resetImage()
	{
		if (dayInfo.getType() == 0)
			imageView.reset();
	}

	@Override
	public void onSingleTap()
	{
		if (listener != null && listener.get() != null)
			listener.get().onTap();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		int layout;
		// Saved state wins over the arguments, so a recreated page shows the entry it saved.
		if (savedInstanceState != null)
			dayInfo.loadCurrentDay(savedInstanceState);
		else {
			Bundle args = getArguments();
			dayInfo.copyFromBundle(args.getBundle("data"));
		}
		View v;
		if (dayInfo.getType() == 3) {
			layout = R.layout.zoom_note;
			v = inflater.inflate(layout, null);
			contentView = (TextView)v.findViewById(R.id.zoom_content);
			contentView.setOnClickListener(clickListener);
		} else {
			layout = R.layout.zoom;
			v = inflater.inflate(layout, null);
			contentView = null;
		}
		// Both layouts need a RelativeLayout root, since setupView adds the audio player to it.
		rootLayout = (RelativeLayout)v;
		setupView(rootLayout);
		return v;
	}

	@Override
	public void onDestroyView()
	{
		// Listeners are unhooked and pending loads cancelled before the references are dropped.
		// Only type 0 pages clear their image.
		if (imageView != null) {
			((FANativeZoomImageView) imageView).setSingleTapListener(null);
			imageView.cancelPending();
			if (dayInfo.getType() == 0)
				imageView.clearImage(true);
			imageView.setObserver(null);
			imageView = null;
		}
		if (contentView != null)
			contentView.setOnClickListener(null);
		contentView = null;
		clickListener = null;
		if (audioPlayer != null)
			audioPlayer.setObserverEnabled(false);
		audioPlayer = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		dayInfo.saveCurrentDay(outState);
	}

	/**
	 * False when no listener is set or when the host has been garbage-collected.
	 */
	@Override
	public boolean onDataReady() {
		return listener != null && listener.get() != null && listener.get().onDataReady(dayInfo);
	}
}
