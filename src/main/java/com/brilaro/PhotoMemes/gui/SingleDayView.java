/*
 * A RelativeLayout page that renders one calendar day: a photo, a note over an image, an audio
 * player, or an empty placeholder, plus a date, weather and label bar, a description and alert,
 * tag and avatar icons. attach must run before setup, because setup reads the application's layout
 * mode, and setup must run before bindDay, which uses the child views setup looks up. bindDay
 * renders only while a host is still referenced or the page is a buddy. It copies the shown day
 * into coverItem, which refresh, setVisibility, the flips and the rect getters read back. A
 * FlipControl swaps photo and web views, and the two runnables call the finish methods. Release
 * methods undo setup.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.gui.widget.AutoFitTextView;
import com.brilaro.PhotoMemes.gui.widget.DayInfoView;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.gui.widget.ThumbnailCallback;
import com.brilaro.PhotoMemes.imagezoom.drawable.ZoomBitmapDrawable;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.DayModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.FlipControl;
import com.brilaro.PhotoMemes.util.LunarCalendar;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import se.emilsjolander.flipview.FlipPage;

public class SingleDayView extends RelativeLayout implements ThumbnailCallback, FlipPage {

	/**
	 * Host of the page; isPageActive asks it through hostRef whether the day is active.
	 */
	public interface DayHost {
		boolean isDayActive();
		
		void onDayChanged();
	}; 
	
	private AutoFitTextView descrView = null;
	FAImageView photoView = null;
	private TextView noteView = null;
	private DayInfoView infoView;
	
	private boolean visibleFlag = true; 
	
	/**
	 * 0 after clearDayMap; restoreMode treats 1 as "web view in front" and reapplies that state.
	 */
	private int displayMode = 0;
	
	private View.OnClickListener descrClickListener = null; 
	private RelativeLayout contentLayout;
	
	/**
	 * Final, so never null: a copy of the day last bound, refilled by copyFrom or copyFromBundle,
	 * or reset when the day has no entry.
	 */
	private final DayInfo coverItem = new DayInfo(); 
	/**
	 * Held weakly so the page does not keep its host alive; null or a cleared referent means
	 * detached, and bindDay then does nothing unless isBuddy is set.
	 */
	WeakReference<DayHost> hostRef = null;
	
	private WebView webView = null;
	private FlipControl flipControl = null;
	
	/**
	 * Removed from photoView's message queue and set to null in stopPage, releasePage and
	 * releaseResources.
	 */
	Runnable hideTask = null, showTask = null;
	
	private ImageView tagIcon = null;
	private ImageView alertIcon = null;
	private AudioPlayerView audioPlayer = null;
	
	private ImageView pinIcon = null;
	private ImageView decorIcon = null;
	
	/**
	 * Holiday or lunar label for the shown day; bindDay keeps it while the same day is rebound,
	 * and refresh sets it to null to force a recompute.
	 */
	private String extraLabel = null;
	
	private FAImageView avatarView = null;
	private PhotoCalendarApplication application = null;
	/**
	 * -1 until attach; used as the calendar id for page lookups and for the empty-day cover item.
	 */
	private long userId = -1L;
	private boolean isBuddy = false;
	/**
	 * Set by setBuddy; each bindDay on a non-buddy page rebinds it with the same day.
	 */
	private SingleDayView buddyView = null;

	public SingleDayView(Context context) {
		super(context);
		
	}

	public SingleDayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public SingleDayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	
	/**
	 * Fetches the page for the view's own userId field, but asks it for the label with the
	 * parameter, which onThumbnail passes as the day item's id; returns null when there is no
	 * page.
	 */
	private String  lookupText(long userId, int day) {
		DayModel dm = ModelRegistry.getInstance().getDataStore().getPage(day, this.userId);
		if (dm != null) {
			return dm.getLabel(userId);
		}
	
		return null;
	}
	
	/**
	 * Only attrs ending in ":txt" are laid out, split on ':' into a file name and a decimal ARGB
	 * int. For example, "n1:-16777216:txt" gives file "n1" and Color.BLACK, which becomes
	 * 0xDE000000. A non-numeric colour makes parseInt throw. decorIcon and pinIcon must exist
	 * whenever noteView does.
	 */
	private void layoutTextOverlay(String attr) {
		if (attr != null && attr.endsWith(":txt")) {
			if (noteView != null) {
				int padding = getResources().getDimensionPixelSize(R.dimen.photo_padding);				
				
				int allowLandscape = getResources().getInteger(R.integer.allow_landscape);
				Configuration config = getResources().getConfiguration();
				boolean portrait = config.orientation != Configuration.ORIENTATION_LANDSCAPE;
				
				int size;
				int usableHeight;
				int usableWidth;
				// Landscape applies only when the device is in landscape and the allow_landscape
				// resource is non-zero; the square side is then the height left after the bars and
				// an 89 dp strip, rounded to the nearest pixel.
				if (!portrait && allowLandscape != 0) {
					size = ScreenLayout.heightPx - ScreenLayout.barButtonSizePx
							- (int)(ScreenLayout.densityFactor * 89.0f + 0.5) - ScreenLayout.topBarHeightPx;
					usableWidth = ScreenLayout.longSidePx - (int)(ScreenLayout.weekRowHeightDp * ScreenLayout.densityFactor + 0.5)
							- padding - padding;
					usableHeight = size;
				} else {
					// Portrait: the square side is the short screen side minus padding on both
					// sides.
					size = ScreenLayout.shortSidePx - padding - padding;
					usableHeight = ScreenLayout.widthPx - (int)(ScreenLayout.densityFactor * (ScreenLayout.rowHeightDp + 89) + 0.5)
							- ScreenLayout.topBarHeightPx - ScreenLayout.bottomBarHeightPx;
					usableWidth = size;
				}
				
				// Center the square content along the longer side
				int verticalOffset;
				int horizontalOffset;
				// For example, usableHeight 1000 and usableWidth 800 give verticalOffset 100 and
				// horizontalOffset 0.
				if (usableHeight >= usableWidth) {
					verticalOffset = (usableHeight - usableWidth)/2;
					horizontalOffset = 0;
				} else {
					horizontalOffset = (usableWidth - usableHeight)/2;
					verticalOffset = 0;
				}
				
				String[] args = attr.split(":");
				String fileName = args[0];
				int argb = Integer.parseInt(args[1]);
				if (argb == Color.TRANSPARENT || argb == Color.BLACK) {
					//Fall back to a translucent dark note colour
					argb = 0xDE000000;
				}
			
				// The same size is passed as width and height, so the note area is square. Decor
				// and pin are then raised only if the layout made them visible, so they draw above
				// the note.
				MemeUtils.layoutNoteViews(argb, application.getNoteBundle(fileName), noteView, verticalOffset, horizontalOffset, decorIcon, pinIcon, portrait, size, size);
				if (decorIcon.getVisibility() == View.VISIBLE) {
					contentLayout.bringChildToFront(decorIcon);
				}
				
				if (pinIcon.getVisibility() == View.VISIBLE) {
					contentLayout.bringChildToFront(pinIcon);
				}
			}
		}
	}
	
	private void refreshBuddy(SingleDayView buddy) {
		// Passes this page's own coverItem; the buddy's bindDay copies it into the buddy's
		// separate coverItem.
		buddy.bindDay(coverItem, coverItem.getDay());
	}
	
	/**
	 * Hides the note before flipping so it does not stay over the turning views. The listener is
	 * the one whose runnable calls finishFlipToWeb.
	 */
	private void flipToWeb() {
		if (noteView != null) {
			noteView.setVisibility(View.GONE);
		}
		
		flipControl = new FlipControl(photoView, webView, 600, new SingleDayFirstAnimationListener(this));
		flipControl.flip(true);
	}
	
	private void flipToPhoto() {		
		flipControl = new FlipControl(webView, photoView, 600, new SingleDayAnimationListener(this));
		flipControl.flip(false);
	}

	/**
	 * Package-private so the runnables can reach it. It raises the web view, clears both
	 * animations, drops flipControl and hides the note overlay.
	 */
	final void finishFlipToWeb() {
		if (webView != null) {
			contentLayout.bringChildToFront(webView);
			webView.clearAnimation();
		}
		
		if (photoView != null) {
			photoView.clearAnimation();
		}
		
		flipControl = null;
		
		if (noteView != null) {
			noteView.setVisibility(View.GONE);
			decorIcon.setVisibility(View.GONE);
			pinIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses the restored layers by coverItem type: 0 is photo only with the overlay hidden; any
	 * other type shows the note; 1 also clears the note and raises the audio player; 3 also raises
	 * decor and pin. The web view is then removed by its tag.
	 */
	final void finishFlipToPhoto() {
		flipControl = null;
		
		if (coverItem.getType() == 0) {
			if (photoView != null) {
				contentLayout.bringChildToFront(photoView);
				photoView.clearAnimation();
			}

			if (noteView != null) {
				noteView.setVisibility(View.GONE);
				decorIcon.setImageDrawable(null);
				pinIcon.setImageDrawable(null);
				decorIcon.setVisibility(View.GONE);
				pinIcon.setVisibility(View.GONE);
			}
		} else {
			if (photoView != null) {
				contentLayout.bringChildToFront(photoView);
				photoView.clearAnimation();
			}
			
			if (noteView != null) {
				contentLayout.bringChildToFront(noteView);
				noteView.setVisibility(View.VISIBLE);
			}
			
			if (coverItem.getType() == 1) {
				noteView.setText(null);
				decorIcon.setImageDrawable(null);
				pinIcon.setImageDrawable(null);
				decorIcon.setVisibility(View.GONE);
				pinIcon.setVisibility(View.GONE);
				photoView.setNoImageResId(-1, true);
				if (audioPlayer != null) {
					contentLayout.bringChildToFront(audioPlayer.getView());
				}
			} else if (coverItem.getType() == 3) {
				decorIcon.setVisibility(View.VISIBLE);
				pinIcon.setVisibility(View.VISIBLE);
				contentLayout.bringChildToFront(decorIcon);
				contentLayout.bringChildToFront(pinIcon);
			}
		}
		
		if (webView != null) {
			webView.clearAnimation();
			View child = contentLayout.findViewWithTag(webView.getTag());
			if (child != null) {
				contentLayout.removeView(child);
			}
			webView = null;
		}
	}
	
	public void refresh() {
		// Clearing extraLabel makes bindDay recompute it, and cancelling the pending load stops a
		// stale image from arriving after the rebind.
		extraLabel = null;
		photoView.cancelPending();
		bindDay(coverItem, coverItem.getDay());
		
		if (coverItem.getType() == 1 && audioPlayer != null) {
			audioPlayer.getView().invalidate();
		}
	}

	/**
	 * Needs an audio day bound; audioPlayer is null otherwise.
	 */
	public void setAudioPosition(int current, int duration) {
		audioPlayer.setTrackPosition(current, duration);
	}

	public void setDescrShadow(int textColor, int shadowColor, PointF offset) {
		descrView.setTextColor(textColor);
		descrView.setShadowLayer(1.0f, offset.x, offset.y, shadowColor);
	}

	/**
	 * With reset, the view fills contentLayout and is added only if no child has the same tag.
	 * With reset off, it is removed, or flipped back to the photo, only if a child with that tag
	 * exists.
	 */
	public void setWebView(WebView view, boolean reset, boolean animate) {
		if (reset) {
			webView = view;			
			int padding = (int)((ScreenLayout.shortSideDp - 40)  * ScreenLayout.densityFactor + 0.5);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			
			view.setLayoutParams(layoutParams);
			
			if (contentLayout.findViewWithTag(view.getTag()) == null) {
				if (!animate) {
					contentLayout.addView(view);
				} else {
					// Index 0 puts the web view beneath the other children; finishFlipToWeb raises
					// it when the flip ends.
					contentLayout.addView(view, 0);
					flipToWeb();
				}
			} 
			
		} else if (view != null && contentLayout.findViewWithTag(view.getTag()) != null) {
			if (!animate) {
				contentLayout.removeView(view);
				// Without animation there is no finishFlipToPhoto, so the photo is shown and
				// webView is dropped here.
				photoView.setVisibility(View.VISIBLE);				
				webView = null;
			} else {
				flipToPhoto();
			}
		}		
	}

	public void attach(DayHost host, PhotoCalendarApplication app, long uid) {
		userId = uid;
		application = app;
		// A null host clears hostRef, so later binds do nothing unless this is a buddy.
		if (host != null) {
			hostRef = new WeakReference<SingleDayView.DayHost>(host);
		} else {
			hostRef = null;
		}
	}

	@Override
	public void onThumbnail(String url, FAImageView view) {
		boolean markInvalid = false;
		if (!url.startsWith("http")) {		
			String text = coverItem.getServerUrl();
			if (text == null) {
				text = lookupText(coverItem.getId(), coverItem.getDay());
				coverItem.setServerUrl(text);
			}
			
			// Stops the same URL being retried: when the fallback equals the URL that just failed,
			// or there is none, the image is marked invalid.
			if (text == null || text.equalsIgnoreCase(url)) {
				//Already processed, invalid image
				markInvalid = true;
			} else {			
				photoView.setImageUrlWithMax(text, -1, ScreenLayout.getPhotoAreaHeight());
			}
		} else {
			if (!MemeUtils.hasAnyConnection(getContext())) {
				application.showToast(R.string.no_internet_connection, true, 1);
			} else {
				markInvalid = true;
			}
		}
		
		if (markInvalid) {
			//Mark invalid, mark as image not found
			photoView.setNoImageDrawable(R.drawable.invalid_media);
		}
	}

	/**
	 * Images are taken only while the page has its host, or is a buddy, as in bindDay.
	 */
	@Override
	public boolean onDataReady() {
		return hostRef != null && hostRef.get() != null || isBuddy;
	}

	@Override
	public void releasePage(boolean pendingAlarm) {
		buddyView = null;
		if (pendingAlarm) {
			if (hideTask != null) {
				photoView.removeCallbacks(hideTask);
			}
			if (showTask != null) {
				photoView.removeCallbacks(showTask);
			}
			
			hideTask = null; showTask = null;
			
			if (contentLayout != null) {
				View view = contentLayout.findViewById(R.id.audio_player);
				if (view != null) {
					contentLayout.removeView(view);
				}
			}
			
			if (audioPlayer != null) {
				audioPlayer.release();
			}
			
			audioPlayer = null;
			photoView.releaseImage();
		} else {
			releaseResources();
		}
	}
	
	/**
	 * Returns true only when the bound day has a non-empty description. Steps: reset decor and
	 * pin, settle extraLabel, render by type, copy into coverItem, then description, weather,
	 * alert and avatar. It then fills the date bar and tag icon and rebinds the buddy. An absent
	 * entry (null or id -1) takes the empty-day branch.
	 */
	public boolean bindDay(DayInfo dayInfo, int day) {
		boolean active = false;
		
		if (hostRef != null && hostRef.get() != null || isBuddy) {
			String weather = null;
			String htemp = null;

			boolean resetUI = true;
			pinIcon.setVisibility(View.INVISIBLE);
			decorIcon.setVisibility(View.INVISIBLE);
			decorIcon.setImageDrawable(null);
			pinIcon.setImageDrawable(null);
			
			final int contentHeight = ScreenLayout.getPhotoAreaHeight();
			
			boolean showHoliday = LunarCalendar.isHolidayAvailable(getContext().getApplicationContext());
			boolean showLunar = LunarCalendar.isLunarAvailable(getContext().getApplicationContext());
			
			// Rebinding the day already shown keeps a cached extraLabel; any other day recomputes
			// it, or clears it when neither label kind is available or day is 0 or less.
			if (dayInfo != null && dayInfo.getId() != -1L && dayInfo.getDay() == coverItem.getDay()) {
				if (day > 0 && (showHoliday || showLunar) && extraLabel == null) {
					extraLabel = LunarCalendar.getCalendarLabel(day, showHoliday, showLunar);
				}
			} else {
				if (day > 0 && (showHoliday || showLunar)) {
					extraLabel = LunarCalendar.getCalendarLabel(day, showHoliday, showLunar);
				} else {
					extraLabel = null;
				}
			}
			
			if (dayInfo != null && dayInfo.getId() != -1L) {
				// Type 3 is a note over a resource image: fit-centred photo, visible note text,
				// then the overlay layout.
				if (dayInfo.getType() == 3) {
					if (audioPlayer != null) {
						audioPlayer.getView().setVisibility(View.GONE);
					}
					
					photoView.setScaleType(ScaleType.FIT_CENTER);
					photoView.setVisibility(View.VISIBLE);
					
					String resUrl = ScreenLayout.toResourceUri(dayInfo.getUrl()); 
					photoView.setImageUrlWithMax(resUrl, -1, ScreenLayout.getPhotoAreaHeight());
					
					noteView.setVisibility(View.VISIBLE);
					noteView.setText(dayInfo.getNote());
					noteView.bringToFront();
					layoutTextOverlay(dayInfo.getAttr());
					noteView.invalidate();
					noteView.requestLayout();
				} else if (dayInfo.getType() == 1) {
					photoView.setNoImageResId(-1, true);
					noteView.setText(null);					
					noteView.setVisibility(View.GONE);
					decorIcon.setImageDrawable(null);
					pinIcon.setImageDrawable(null);
					decorIcon.setVisibility(View.GONE);
					pinIcon.setVisibility(View.GONE);
		
					if (audioPlayer == null) {
						audioPlayer = new AudioPlayerView(getContext(), application.getAudioHost());						
						audioPlayer.setObserverEnabled(true);
					}
					
					View audioView = audioPlayer.getView();
					audioView.setVisibility(View.VISIBLE);
					
					View child = contentLayout.findViewById(R.id.audio_player);
					// A different audio_player child, left from an earlier player, is removed so
					// only one exists.
					if (child == null || child != audioView) {
						if (child != null) {
							contentLayout.removeView(child);
						}

						RelativeLayout.LayoutParams layoutParams = 
								new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						
						audioView.setLayoutParams(layoutParams);
						contentLayout.addView(audioView);
					}					
					
					audioPlayer.load(dayInfo.getAttrIndex(), dayInfo.getUrl(), dayInfo.getServerUrl(), dayInfo.getCalendar());
				} else {
					if (audioPlayer != null) {
						audioPlayer.getView().setVisibility(View.GONE);
					}
					
					photoView.setVisibility(View.VISIBLE);
					// Layout mode 0 crops to fill; any other mode fits the whole image.
					if (application.getLayoutMode() == 0) {
						photoView.setScaleType(ScaleType.CENTER_CROP);
					} else {
						photoView.setScaleType(ScaleType.FIT_CENTER);
					}
					
					String fileName = dayInfo.getUrl();
					// URLs containing "edited_" or starting with "http" load by URL; others load
					// by local path. getMedia must parse as a long or parseLong throws.
					if (fileName.indexOf("edited_") != -1 || fileName.startsWith("http")) {
						photoView.setImageUrlWithMax(dayInfo.getUrl(), Long.parseLong(dayInfo.getMedia()), contentHeight);
					} else {
						photoView.setImageUrlWithMax(dayInfo.getPath(), Long.parseLong(dayInfo.getMedia()), contentHeight);
					}
					
					noteView.setVisibility(View.GONE);
					noteView.setText(null);
					decorIcon.setImageDrawable(null);
					pinIcon.setImageDrawable(null);
					decorIcon.setVisibility(View.GONE);
					pinIcon.setVisibility(View.GONE);
				}
				
				// Computed before the copy below, because afterwards the two days always match.
				resetUI = coverItem.getDay() != dayInfo.getDay();
				
				// Skips the copy when rebinding coverItem itself, as refresh and setCoverItem do.
				if (coverItem != dayInfo) {
					coverItem.copyFrom(dayInfo);
				}
				
				String desc= dayInfo.getDescription();
				descrView.setText(desc);
				
				// Weather stored on the item wins; otherwise the model's weather for that day is
				// used. Both helpers return {weather, high temperature}.
				if (coverItem.getWeather() != null) {
					String[] details = MemeUtils.buildWeatherStrings(coverItem.getWeather(), coverItem.getHTemp(), coverItem.getLTemp());
					weather = details[0];
					htemp = details[1];
				} else {
					ContentValues values = CalendarModel.getInstance().getTodayWeather(coverItem.getDay());
					if (values != null) {
						String[] details = MemeUtils.parseWeatherValues(values);
						weather = details[0];
						htemp = details[1];
					}
				}
				
				if (application.findAlert(dayInfo.getId()) != null) {
					alertIcon.setVisibility(View.VISIBLE);
					alertIcon.setImageResource(ThemeResources.getThemeDrawableId(null, "alert"));
				} else {
					alertIcon.setVisibility(View.GONE);
					alertIcon.setImageDrawable(null);
				}
				
				// setDescGuideVisible is inverted: false shows the guide for an empty description.
				if (desc == null || desc.length() == 0) {
					setDescGuideVisible(false);
				} else {
					setDescGuideVisible(true);
					active = true;
				}
				
				// The avatar shows only for an owner known to the sync handler. A missing avatar
				// URL falls back to a default image. INVISIBLE keeps its space in the layout.
				String ref = dayInfo.getOwner();
				if (ref != null) {
					ApusUser peer = ModelRegistry.getInstance().getSyncHandler().getUser(ref);
					if (peer != null) {
						String avatar = peer.avatarUrl;
						if (avatar == null) {
							avatar = "http://www.app-server.example/static/images/default_avatar.png";
						}
						
						avatarView.setImageUrl(avatar, -1);
						avatarView.setVisibility(View.VISIBLE);
					} else {
						avatarView.setVisibility(View.INVISIBLE);
					}
				} else {
					avatarView.setVisibility(View.INVISIBLE);
				}
				
			} else {
				// Empty day: the audio player is detached and released, and a placeholder resource
				// is loaded.
				View child = contentLayout.findViewById(R.id.audio_player);
				if (child != null) {
					contentLayout.removeView(child);
				}
				if (audioPlayer != null) {
					audioPlayer.release();
				}
				audioPlayer = null;
				
				photoView.setNoImageDrawable(-1);
				photoView.setScaleType(ScaleType.CENTER_INSIDE);
				photoView.setVisibility(View.VISIBLE);
				photoView.setImageUrlWithMax("resource:empty_big", -1, -1);
				noteView.setText(null);
				noteView.setVisibility(View.GONE);
				// Resets the cover to an empty photo-type item on this user's calendar;
				// coverItem.setDay below restores the day so refresh and refreshInfo still know
				// it.
				coverItem.resetToDefaults();
				coverItem.setCalendar(userId);
				coverItem.setType(0);
				descrView.setText(null);
				
				ContentValues values = CalendarModel.getInstance().getTodayWeather(day);
				if (values != null) {
					String[] details = MemeUtils.parseWeatherValues(values);
					weather = details[0];
					htemp = details[1];
				}				
				
				alertIcon.setVisibility(View.GONE);
				alertIcon.setImageDrawable(null);
				
				setDescGuideVisible(true);
				avatarView.setVisibility(View.INVISIBLE);
				
				coverItem.setDay(day);
				decorIcon.setImageDrawable(null);
				pinIcon.setImageDrawable(null);
				decorIcon.setVisibility(View.GONE);
				pinIcon.setVisibility(View.GONE);
			}
			
			photoView.invalidate();
			descrView.requestLayout();
			descrView.invalidate();
			
			// day is encoded as yyyymmdd. Month digits 07 give index 6, because Calendar months
			// start at 0.
			int year = day/10000;
			int month = (day/100) % 100 - 1;
			int dayOfMonth = (day % 100);
			
			Calendar calendar = Calendar.getInstance();
			// Only the date fields are set; the time of day stays at the current time.
			calendar.set(year, month, dayOfMonth);
			
			String date = MemeUtils.formatTimestamp(getContext(), calendar.getTimeInMillis());
			String dayText = DayInfo.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK), !LunarCalendar.isChineseRegion());
			
			infoView.setDayInfo(date, dayText, htemp, weather, resetUI, dayInfo != null ? dayInfo.getHashtag() : null, extraLabel);
			
			ArrayList<String> tags = dayInfo != null ? dayInfo.getTags() : null;
			if (tags != null && tags.size() > 0) {
				tagIcon.setVisibility(View.VISIBLE);
				tagIcon.setImageResource(ThemeResources.getThemeDrawableId(null, "tag_full"));
			} else {
				tagIcon.setVisibility(View.GONE);
			}
			
			// Only a non-buddy page propagates, so buddies never call each other back in a loop.
			// The buddy is stopped first so its old audio and map are torn down.
			if (buddyView != null && !isBuddy) {
				buddyView.stopPage();
				
				if (dayInfo != null) {
					buddyView.bindDay(dayInfo, dayInfo.getDay());
				} else {
					buddyView.bindDay(coverItem, coverItem.getDay());
				}
			}
		}
		
		return active;
	}
	
	/**
	 * Removes only the child tagged "day_map"; a web view with another tag stays in the layout,
	 * though the reference is dropped.
	 */
	public void clearDayMap() {
		if (contentLayout != null) {
			View existing = contentLayout.findViewWithTag("day_map");
			if (existing != null) {
				contentLayout.removeView(existing);
			}
		}
		
		displayMode = 0;
		webView = null;
	}
	
	/**
	 * Needs an audio day bound; audioPlayer is null otherwise.
	 */
	public void setAudioRange(int start, int end) {
		audioPlayer.onTrackTap(start, end);
	}
	
	/**
	 * Takes the bitmap out of either drawable kind, detaches it and clears the image. Only a
	 * non-placeholder image (resource id of 0 or less) with a bitmap is stored back into
	 * ImageFetcher under its URL when reuse is set, or released through releaseView otherwise.
	 */
	public void releaseImage(boolean reuse) {
		photoView.cancelPending();	

		String url = photoView.getImageUrl();
		Drawable drawable = photoView.getImageDrawable();
		int imgResId = photoView.getNoImageResId();
		
		Bitmap bmp = null;
		
		if (drawable != null ) {
			if (BitmapDrawable.class.isInstance(drawable)) {
				bmp = ((BitmapDrawable)drawable).getBitmap();
			} else if (ZoomBitmapDrawable.class.isInstance(drawable)) {
				bmp = ((ZoomBitmapDrawable)drawable).getBitmap();
			}
			
			// Removing the drawable's callback stops it holding a reference to the view.
			drawable.setCallback(null);			
		}	

		photoView.setBitmap(null);
		
		// A hash of 0 stands for "no bitmap".
		ImageFetcher.unregisterView(bmp != null ? bmp.hashCode() : 0, photoView.getImageRef());

		if (imgResId <= 0 && bmp != null) {
			if (reuse) {
				ImageFetcher.storeBitmap(url, bmp, true);
			} else {
				ImageFetcher.releaseView(url, bmp, photoView.getImageRef());
			}
		}
	}
	
	/**
	 * Full teardown. Afterwards photoView, infoView and contentLayout are null, so setup must run
	 * again before any bind or getter that uses them.
	 */
	public void releaseResources() {
		if (hideTask != null) {
			photoView.removeCallbacks(hideTask);
		}
		if (showTask != null) {
			photoView.removeCallbacks(showTask);
		}
		
		hideTask = null; showTask = null;
		
		if (contentLayout != null) {
			View child = contentLayout.findViewById(R.id.audio_player);
			if (child != null) {
				contentLayout.removeView(child);
			}
			
			child = contentLayout.findViewWithTag("day_map");
			if (child != null) {
				contentLayout.removeView(child);
			}
		}
		
		if (audioPlayer != null) {
			audioPlayer.release();
		}
		
		audioPlayer = null;
		
		//Reverse set_image invocation
		if (photoView != null) {
			photoView.setObserver(null);
			photoView.reload();
			photoView = null;
		}
		
		setBackgroundResource(0);
		
		if (infoView != null) {
			infoView.clearViews();
			infoView = null;
		}
		
		//Reverse setup invocation
		descrView.setOnClickListener(null);
		descrClickListener = null;
		
		if (webView != null) {
			// Must run before contentLayout is nulled on the last line.
			View child = contentLayout.findViewWithTag(webView.getTag());
			if (child != null) {
				contentLayout.removeView(child);
			}
			
			webView = null;
		}

		contentLayout = null;		
	}
	
	/**
	 * Inverted: true hides the guide (INVISIBLE) and false shows it; a layout without the guide is
	 * ignored.
	 */
	public void setDescGuideVisible(boolean flag) {
		View guide = findViewById(R.id.day_desc_guide);
		if (guide != null) {
			guide.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	public void stopPage() {
		if (hideTask != null) {
			photoView.removeCallbacks(hideTask);
		}
		if (showTask != null) {
			photoView.removeCallbacks(showTask);
		}
		
		hideTask = null; showTask = null;		
		
		if (contentLayout != null) {
			View audioView = contentLayout.findViewById(R.id.audio_player);
			if (audioView != null) {
				contentLayout.removeView(audioView);
			}
		}
		
		if (audioPlayer != null) {
			audioPlayer.getView().setVisibility(View.GONE);
			audioPlayer.release();
		}
		
		audioPlayer = null;
		photoView.cancelPending();
		clearDayMap();
	}
	
	public void recycleImage() {
		releaseImage(true);
	}

	/**
	 * Updates only the date line and holiday or lunar label; nothing happens until a day above 0
	 * is bound.
	 */
	public void refreshInfo() {
		int day = coverItem.getDay();
		if (day > 0) {
			boolean showHoliday = LunarCalendar.isHolidayAvailable(getContext().getApplicationContext());
			boolean showLunar = LunarCalendar.isLunarAvailable(getContext().getApplicationContext());
			
			if (day > 0 && (showHoliday || showLunar)) {
				extraLabel = LunarCalendar.getCalendarLabel(day, showHoliday, showLunar);
			} else {
				extraLabel = null;
			}
			
			int year, month, dayOfMonth;
			
			year = day/10000;
			month = (day/100) % 100 - 1;
			dayOfMonth = (day % 100);
			
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, dayOfMonth);
			
			String date = MemeUtils.formatTimestamp(getContext(), calendar.getTimeInMillis());
			String dayText = DayInfo.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK), !LunarCalendar.isChineseRegion());
			
			infoView.setDayText(date, dayText, extraLabel);
		}
	}

	/**
	 * Only for a note item (type 3) with views still set up: re-lays the overlay, and if
	 * displayMode is 1 reapplies the web-in-front state.
	 */
	public void restoreMode() {
		if (coverItem.getId() != -1L && coverItem.getType() == 3 && photoView != null) {
			layoutTextOverlay(coverItem.getAttr());
			
			if (displayMode == 1) {
				finishFlipToWeb();
			}
		}
	}

	/**
	 * Screen rect grown 20 px on every side, since a negative inset enlarges it, so a 40x40 icon
	 * gives 80x80; null when hidden.
	 */
	public Rect getAlertRect() {
		Rect alert = null;
		View alertView = findViewById(R.id.day_alert);
		if (alertView.getVisibility() == View.VISIBLE) {
			alert = new Rect();
			alertView.getGlobalVisibleRect(alert);
			alert.inset(-20, -20);
		} 
		return alert;
	}
	
	public ImageView getAlertView() {
		return alertIcon;
	}

	public String getAudioPath() {
		String path = null;
		
		if (coverItem.getType() == 1) {
			path = audioPlayer.getImagePath();
		}
		
		return path;
	}

	public Rect getAudioRect() {
		Rect audio = null;
		
		// Needs an audio day bound. An inactive player's rect shrinks by a quarter of its size on
		// each side, so 200x100 becomes a centred 100x50.
		if (coverItem.getType() == 1) {
			audio = audioPlayer.getVisibleRect();
			if (!audioPlayer.isActive()) {
				audio.inset(audio.width()/4, audio.height()/4);
			}
		}
		
		return audio;
	}

	public Rect getAvatarRect() {
		Rect avatar = null;
		if (avatarView.getVisibility() == View.VISIBLE) {
			avatar = new Rect();
			avatarView.getGlobalVisibleRect(avatar);
			avatar.inset(-20, -20);
		}
		return avatar;
	}
	
	public String getContentOwner() {
		return coverItem.getOwner();
	}

	public DayInfo getCoverItem() {
		return coverItem;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public Rect getMoodRect() {
		Rect mood = null;
		View moodView = findViewById(R.id.day_mood);
		// Needs the mood view visible and an image in the info view; grown by 20 px like the other
		// hit rects.
		if (moodView != null && moodView.getVisibility() == View.VISIBLE && infoView.hasMoodImage()) {
			mood = new Rect();
			moodView.getGlobalVisibleRect(mood);
			mood.inset(-20, -20);
		}
		return mood;
	}

	/**
	 * Unlike the other rects, this is in the parent's coordinates (day_content bounds offset by
	 * this view's position), not screen coordinates.
	 */
	public Rect getPhotoRect() {
		View content = findViewById(R.id.day_content);
		Rect photo = new Rect();
		photo.top = content.getTop();
		photo.left = content.getLeft();
		photo.right = content.getRight();
		photo.bottom = content.getBottom();
		
		photo.offset(getLeft(), getTop());
		
		return photo;
	}

	public View getPhotoView() {
		return photoView;
	}

	public Rect getTagRect() {
		Rect tagRect = null;
		View tag = findViewById(R.id.day_tag);
		if (tag.getVisibility() == View.VISIBLE) {
			tagRect = new Rect();
			tag.getGlobalVisibleRect(tagRect);
			tagRect.inset(-20, -20);
		} 
		return tagRect;
	}

	@Override
	public boolean isPageActive() {
		// A buddy needs only to be visible; a normal page also needs a live host that reports the
		// day active.
		return isBuddy ? getVisibility() == View.VISIBLE : 
			(getVisibility() == View.VISIBLE && hostRef != null && hostRef.get() != null
				&& hostRef.get().isDayActive());
	}

	@Override
	public void setBuddy(View view) {
		if (view != null) {
			buddyView = (SingleDayView)view;
			refreshBuddy(buddyView);
		} else {
			buddyView = null;
		}
	}

	public void setCoverItem(DayInfo source) {
		// Binding coverItem itself makes bindDay skip its self-copy.
		coverItem.copyFromBundle(source.getBundle());
		bindDay(coverItem, coverItem.getDay());
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}
	
	public void setIsBuddy(boolean flag) {
		this.isBuddy = flag;
	}
	
	@Override
	public void setVisibility(int state) {
		int oldState = getVisibility();
		
		super.setVisibility(state);
		
		if (oldState == View.VISIBLE && (state == View.INVISIBLE || state == View.GONE) 
				|| (oldState == View.INVISIBLE || oldState == View.GONE) && state == View.VISIBLE) {
			if (coverItem != null && coverItem.getId() != -1L) {				
				if (coverItem.getType() == 0 || coverItem.getType() == 3) {
					String url = photoView.getImageUrl();
					Drawable drawable = photoView.getImageDrawable();
					if (state == View.VISIBLE) {
						// Reloads only when a URL is known but its drawable was released, as
						// happens after releaseImage.
						if (url != null && drawable == null) {
							photoView.refresh();
						}
					} else  {
						releaseImage(true);
					}
				} else if (state == View.VISIBLE) {
					refresh();
				} 
			} else {
				String url = photoView.getImageUrl();
				Drawable drawable = photoView.getImageDrawable();
				if (state == View.VISIBLE) {
					if (url != null && drawable == null) {
						photoView.refresh();
					}
				} 
			}
		}
	}

	/**
	 * limitLayout is false only when in landscape and allow_landscape is non-zero. It picks the
	 * description bar height: bottomBarHeightPx when true, barButtonSizePx when false. The info
	 * bar sits at the top with topBarHeightPx.
	 */
	public void setup(int style) {
		Configuration config = getContext().getResources().getConfiguration();
		boolean limitLayout = config.orientation != Configuration.ORIENTATION_LANDSCAPE;
		int allowLandscape = getResources().getInteger(R.integer.allow_landscape);
		limitLayout = allowLandscape == 0 || limitLayout ? true : false;
		
		descrView = (AutoFitTextView) findViewById(R.id.day_descr);
		descrView.setClickable(true);
		descrClickListener = new SingleDayClickListener(this);
		descrView.setOnClickListener(descrClickListener);
		
		noteView = (TextView)findViewById(R.id.day_note);
		
		photoView = (FAImageView) findViewById(R.id.day_photo);
		photoView.setNeedProgress(true);
		photoView.setMax(style);
		// Registers this page for onThumbnail and onDataReady; releaseResources unregisters it.
		photoView.setObserver(this);
		photoView.setTouchEnabled(false);
		
		if (application.getLayoutMode() == 0) {
			photoView.setScaleType(ScaleType.CENTER_CROP);
		} else {
			photoView.setScaleType(ScaleType.FIT_CENTER);
		}
		
		infoView = (DayInfoView)findViewById(R.id.day_info);
		infoView.bindViews();
		
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.topBarHeightPx);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		infoView.setLayoutParams(lp);
		
		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, limitLayout ? ScreenLayout.bottomBarHeightPx : ScreenLayout.barButtonSizePx);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		
		descrView.setLayoutParams(lp1);
		descrView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				ThemeResources.getTitleSize(false));
		
		contentLayout = (RelativeLayout)findViewById(R.id.day_content);
		
		tagIcon = (ImageView)findViewById(R.id.day_tag);
		alertIcon = (ImageView)findViewById(R.id.day_alert);
		// Icons start INVISIBLE until bindDay decides to show or hide them.
		alertIcon.setVisibility(View.INVISIBLE);
		tagIcon.setVisibility(View.INVISIBLE);
		
		decorIcon = (ImageView)findViewById(R.id.decor);
		pinIcon = (ImageView)findViewById(R.id.pin);
		pinIcon.setVisibility(View.INVISIBLE);
		decorIcon.setVisibility(View.INVISIBLE);
		
		avatarView = (FAImageView)findViewById(R.id.photo_owner);
		
		int size = getContext().getResources().getDimensionPixelSize(R.dimen.setting_item_image_size);
		avatarView.setMax(size);
	}

}
