/*
 * A FrameLayout that stacks an ImageView under a centred progress wheel and shows the image for
 * one URL, loaded through ImageFetcher, for which it is the load listener. setImageUrl records the
 * URL, releases the old bitmap if the URL changed, and calls loadUrl. loadUrl tries the cache and
 * then the pool, and otherwise picks a loader by URL scheme. Results return through onBitmapReady,
 * onBitmapRecovered or onError, and they count only while their source still equals imageUrl.
 * setBitmap displays the result and registers it by bitmap hash, and an optional, weakly held
 * ThumbnailCallback may veto that.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.EqualityWeakReference;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.imagezoom.drawable.ZoomBitmapDrawable;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.ref.WeakReference;

public class FAImageView extends FrameLayout implements ImageFetcher.ImageLoadListener {

	ImageView imageView;
	protected boolean keepImage=false;
	String imageUrl=null;
	/**
	 * True from the start of a load that missed the cache until its result or error is applied;
	 * loadUrl starts nothing while it is set.
	 */
	boolean loading=false;
	/**
	 * True only while setBitmap has actually displayed a bitmap, not a default or placeholder
	 * drawable.
	 */
	boolean imageSet=false;

	/**
	 * -1 means no placeholder; setImageUrl and setBitmap reset it to -1.
	 */
	int noImageResId=-1;

	/**
	 * Created once in setup and reused for every register and unregister call, so ImageFetcher
	 * always sees the same reference for this view.
	 */
	EqualityWeakReference<ImageView> imageRef;

	private ProgressWheel progressWheel;
	private	String prefix=null;
	private final Rect heightRect=new Rect();
	private final Rect widthRect=new Rect();
	private final Rect sizeRect=new Rect();
	/**
	 * -1 means unset, so getMaxSize falls back to the rects or the screen size.
	 */
	private int maxSize=-1;

	private long lastLoadId=-1;

	private boolean needProgress=false;
	private int defaultImageRes=0;

	private WeakReference<ThumbnailCallback> observerRef=null;

	/**
	 * At most one deferred load posted on ImageFetcher.mainHandler; the entry points remove it
	 * before changing state.
	 */
	private MyRunnable pendingRunnable;


	public FAImageView(Context context) {
		super(context);
		setup(context);
	}


	public FAImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public FAImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "scaleType");
		setup(context);
	}

	/**
	 * Only when checkCache is true does this start a load. imageUrl is already url and loading is
	 * false, so loadUrl passes its guard.
	 */
	public FAImageView(Context context, String imageUrl, boolean checkCache, int wanedSize) {
		super(context);
		setup(context); 
		setMax(wanedSize);
		this.imageUrl=imageUrl;
		lastLoadId=-1;
		if (checkCache) 
			loadUrl(imageUrl, lastLoadId);

	}

	/**
	 * Synchronous cache lookup bounded by getMaxSize, with this passed as the listener; it returns
	 * null on a miss.
	 */
	private Bitmap fetchBitmap(String url, long loadId, boolean sdfirst) {
		Bitmap bitmap= ImageFetcher.fetchBitmapFull(url, loadId, getMaxSize(), prefix, false, this,sdfirst);
		return bitmap;
	}

	private void fetchImage(String url) {
		ImageFetcher.loadFile(url, this, getMaxSize(),imageView!=null?imageView.getScaleType():ImageView.ScaleType.FIT_XY );
	}

	/**
	 * Drops results for any URL other than the current one (compared ignoring case) and returns
	 * false, so a late callback for a previous URL cannot overwrite the view. A null bitmap still
	 * reaches setBitmap, which then shows the default image.
	 */
	private boolean applyBitmap(Bitmap input,String url) {
		boolean rc=false;

		if (imageUrl!=null && imageUrl.equalsIgnoreCase(url)) {
			Bitmap bitmap=input;
			if (bitmap!=null) {
				Rect size=createEmptyRect(bitmap);
				if (size.width()>0) {
					boolean big= (prefix!=null && prefix.equalsIgnoreCase("big"));
					Bitmap out=ImageFetcher.loadScaled(bitmap, url, prefix, getMaxSize(), size, big,this);
					if (out!=null) bitmap=out;
				}
			}
			rc=setBitmap(bitmap);
			loading=false;
		}
		return rc;
	}

	private Rect createEmptyRect(Bitmap bitmap) {
		Rect rc=new Rect();
		rc.setEmpty();
		return rc;
	}

	/**
	 * A cached remote image is applied at once with loadId -1; otherwise the download runs
	 * asynchronously and its result comes back through the listener callbacks.
	 */
	private void loadRemote(String url) {
		if (ImageFetcher.isCached(url,true)) {
			// remote image is in cache

			Bitmap bitmap=fetchBitmap(url,-1,false);
			applyBitmap(bitmap,url);
		} else {
			ImageFetcher.downloadImage(url, 0,false, this, getMaxSize(),imageView!=null?imageView.getScaleType():ImageView.ScaleType.FIT_XY );
		}
	}

	/**
	 * Runs only when no load is in progress and url equals imageUrl exactly (case-sensitive here),
	 * so a queued MyRunnable whose URL is no longer current does nothing. A repeated call during a
	 * load also starts no duplicate.
	 */
	private void loadUrl(String url, long loadId) {

		pendingRunnable=null;
		if (loading==false && imageUrl!=null && url.equals(imageUrl))
		{

			Bitmap bitmap=fetchBitmap(url,loadId,url.startsWith("resource"));  // try in cache

			// Pool recovery is tried only for the native view types, because setImageUrl and reset
			// store their bitmaps for reuse.
			if (bitmap==null && (NativeImageView.class.isInstance(imageView) || NativeZoomImageView.class.isInstance(imageView))) {
				bitmap=ImageFetcher.recoverFromPool(imageUrl, this,imageView.getWidth(),imageView.getHeight());
			}
			if (bitmap!=null) {
				applyBitmap(bitmap,url);    
			}		   

			else { // image not in cache
				// Set before dispatch, so a loader that answers synchronously still ends in
				// applyBitmap or setBitmap, which clear it.
				loading=true; 
				// Thumbnail-like and resource URLs never show the wheel; other URLs show it only
				// when needProgress is set.
				if (url.startsWith("mini:") ||  url.startsWith("micro:") || url.startsWith("resource") || url.endsWith("_thumb.jpg") ) {
					progressWheel.setVisibility(View.GONE);
					progressWheel.stopSpinning();
				}
				else if (needProgress)
				{
					progressWheel.setVisibility(View.VISIBLE);
					progressWheel.spin();
				}

				if (url.startsWith("content") || url.startsWith("mini:") || url.startsWith("micro:") || url.startsWith("screen:")) {
					fetchLocal(url, loadId);
				}
				else if (url.startsWith("http"))
					loadRemote(url);
				else 
					fetchImage(url);
			}
		}
	}

	private void fetchLocal(String url, long loadId) {
		ImageFetcher.loadMediaStore( url, loadId, this, this.getMaxSize(),imageView!=null?imageView.getScaleType():ImageView.ScaleType.FIT_XY);
	}

	/**
	 * Precedence: maxSize, then both rects, height, width, sizeRect, then the screen. With maxSize
	 * 512 the result is (0,0,512,0): only the width is bounded. maxSize 0 also counts as set.
	 */
	private Rect getMaxSize() {
		final Rect out=new Rect();
		out.setEmpty();
		if (maxSize>=0)
			out.right=maxSize;
		else if (widthRect.width()>0 && heightRect.height()>0) {
			out.right=widthRect.width();
			out.bottom=heightRect.height();
		}
		else if (heightRect.height()>0)
			out.set(heightRect)	;
		else if (widthRect.width()>0)
			out.set(widthRect);
		else if (sizeRect.width()>0)
			out.set(sizeRect);
		else
			out.right=Math.max(ScreenLayout.longSidePx,ScreenLayout.widthPx);

		return out;
	}

	/**
	 * The image view fills the frame. The wheel is added second, so it draws on top at 48x48
	 * pixels. imageRef is created after createImageView so that it wraps the subclass's view.
	 */
	private void setup(Context context) {
		createImageView(context);
		progressWheel = new ProgressWheel(context);
		progressWheel
		.setBarColor(Color.BLUE);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		addView(imageView,layoutParams);
		FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
				48,
				48, Gravity.CENTER);

		addView(progressWheel, layoutParams2);
		heightRect.setEmpty();
		widthRect.setEmpty();
		sizeRect.setEmpty();
		imageRef=new EqualityWeakReference<ImageView>(imageView);
	} 

	/**
	 * Unregisters the shown bitmap by hash (0 when none), drops this listener and evicts the URL's
	 * cache entry instead of keeping the bitmap.
	 */
	public void releaseImage() {

		// remove pending runnable
		if (pendingRunnable!=null) {
			ImageFetcher.mainHandler.removeCallbacks(pendingRunnable);
			pendingRunnable=null;
		}

		Drawable dr=imageView.getDrawable();
		int hash=0;
		if (dr!=null) {
			Bitmap bmp=null;
			if (BitmapDrawable.class.isInstance(dr)) {
				bmp=((BitmapDrawable)(dr)).getBitmap();
			} else if (ZoomBitmapDrawable.class.isInstance(dr)) {
				bmp=((ZoomBitmapDrawable)dr).getBitmap();
			}
			dr.setCallback(null);
			if (bmp!=null)
				hash=bmp.hashCode();
		}
		ImageFetcher.unregisterView(hash,imageRef);
		ImageFetcher.removeCallback(this);
		imageView.setImageDrawable(null);

		imageSet=false;
		loading=false;

		ImageFetcher.evictCachedEntry(imageUrl, false, false);
	}

	/**
	 * With clear set, imageUrl becomes null, so applyBitmap and onError ignore callbacks for the
	 * old URL. -1 removes the drawable.
	 */
	public void setNoImageResId(int noImageResId,boolean clear) {
		if (clear)
			this.imageUrl=null;
		this.noImageResId=noImageResId;
		if (noImageResId!=-1)
			imageView.setImageDrawable(getContext().getResources().getDrawable(noImageResId));
		else
			imageView.setImageDrawable(null);
	}


	void createImageView(Context context) {
		imageView=new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setId(R.id.fa_image_view);
	}
	@Override
	public void onError(String src,int statusCode) {
		if (imageUrl!=null && imageUrl.equalsIgnoreCase(src)) {
			loading=false;
			progressWheel.setVisibility(View.GONE);
			progressWheel.stopSpinning();
			if (observerRef!=null && observerRef.get()!=null)  
				observerRef.get().onThumbnail(src,this);    	
		}
	}

	public void setImageUrl(String url, long loadId) {

		// remove pending runnable
		if (pendingRunnable!=null) {
			ImageFetcher.mainHandler.removeCallbacks(pendingRunnable);
			pendingRunnable=null;
		}

		// Compared ignoring case, in line with the URL checks in applyBitmap and onError.
		boolean urlChanged=((imageUrl==null && url!=null) 
				|| (imageUrl!=null && url==null) 
				|| (imageUrl!=null && url!=null && imageUrl.equalsIgnoreCase(url)==false));
		// first release current bitmap; NativeImageView and NativeZoomImageView store it for reuse
		if (urlChanged && imageUrl!=null && imageUrl.equalsIgnoreCase("resource:empty_big")==false && this.noImageResId==-1) {
			Drawable dr=imageView.getDrawable();
			Bitmap bmp=null;
			if (dr!=null) {
				if (BitmapDrawable.class.isInstance(dr)) {
					bmp=((BitmapDrawable)(dr)).getBitmap();
				}
				else if (ZoomBitmapDrawable.class.isInstance(dr)) {
					bmp=((ZoomBitmapDrawable)dr).getBitmap();
				}
				dr.setCallback(null);

			}
			ImageFetcher.unregisterView(bmp!=null?bmp.hashCode():0,imageRef);

			if (NativeImageView.class.isInstance(imageView)
					|| NativeZoomImageView.class.isInstance(imageView)) {

				// store image if any
				if (bmp!=null)          		  
					ImageFetcher.storeBitmap(imageUrl, bmp,true); 
			}
		}

		this.imageUrl=url;
		noImageResId=-1;
		if (imageUrl!=null) {
			// The view is blanked only on a real change, so setting the same URL again keeps the
			// current image while loadUrl fetches it.
			if (urlChanged)
				this.setBitmap((Bitmap)null);
			loadUrl(url,loadId);
		} else {
			loading=false;
			this.setBitmap((Bitmap)null);
		}
	}





	/**
	 * Storing loadId lets onToggled and refresh repeat the load with the same id.
	 */
	public void setImageUrlWithMax(String url, long loadId, int maxSize) {

		this.maxSize=maxSize;
		this.lastLoadId=loadId;
		setImageUrl( url,lastLoadId);
	}


	@Override
	public void onPathReady(String srcThumb, String path) {
	}

	/**
	 * After this the child views are removed and imageView and progressWheel are null, so
	 * setBitmap, loadUrl and the setters can no longer run.
	 */
	public void clearImage(boolean keepImage ) {

		// remove pending runnable
		if (pendingRunnable!=null) {
			ImageFetcher.mainHandler.removeCallbacks(pendingRunnable);
			pendingRunnable=null;
		}

		ImageFetcher.removeCallback(this); // scosta l'imageview precedente dalle coda

		Drawable dr=imageView!=null?imageView.getDrawable():null;
		Bitmap bitmap=null;
		if (dr!=null) {
			if (BitmapDrawable.class.isInstance(dr)) {
				bitmap=((BitmapDrawable)(dr)).getBitmap();
			}
			else if (ZoomBitmapDrawable.class.isInstance(dr)) {
				bitmap=((ZoomBitmapDrawable)dr).getBitmap();
			}

			dr.setCallback(null);
		}
		ImageFetcher.unregisterView(bitmap!=null?bitmap.hashCode():0,imageRef);
		imageView.setImageDrawable(null);
		// The entry is evicted when the image is not kept or a placeholder was shown. Otherwise
		// the bitmap goes back through releaseView. Nothing is done when neither a URL nor a
		// bitmap exists.
		if (imageUrl!=null || bitmap!=null)
			if (!keepImage || noImageResId!=-1)
				ImageFetcher.evictCachedEntry(imageUrl, false, false);
			else
				ImageFetcher.releaseView(imageUrl, bitmap, imageRef);
		this.removeAllViews();
		imageView=null;
		progressWheel=null;
		imageUrl=null;
		imageSet=false;
	}


	/**
	 * If the observer's onDataReady returns false, the bitmap is not shown and the view stays
	 * empty. The result is true when no observer is set. Every path hides the wheel and clears
	 * loading.
	 */
	public boolean setBitmap(Bitmap bitmap)
	{
		boolean rc=true;
		if (observerRef!=null && observerRef.get()!=null) 
			rc=observerRef.get().onDataReady();   	

		imageView.setImageDrawable(null);
		noImageResId=-1;
		if (bitmap!=null) {
			if (rc) {
				imageView.setImageBitmap(bitmap);
				ImageFetcher.registerView(bitmap.hashCode(), imageRef);
				imageSet=true;}
			else
				imageSet=false;
		} 
		else {
			if (defaultImageRes!=0) {
				imageView.setImageResource(defaultImageRes);
				imageSet=false;
			} else {
				imageSet=false;
			}
		}
		progressWheel.setVisibility(View.GONE);
		progressWheel.stopSpinning();
		loading=false;
		return rc;
	}




	@Override
	public boolean onBitmapReady(String src,Bitmap bitmap) {
		if (bitmap==null)
			bitmap=fetchBitmap(src,-1,true);
		boolean rc2=applyBitmap(bitmap,src);  
		if (bitmap==null && imageUrl!=null && imageUrl.equalsIgnoreCase(src)) {
			if (observerRef!=null && observerRef.get()!=null)
				observerRef.get().onThumbnail(src,this);
			rc2=false;
		}
		return rc2;
	}


	/**
	 * Only clears and evicts through clearImage(false); it starts no new load itself.
	 */
	public void reload() {
		clearImage(false);

	}

	/**
	 * Records URL, size and loadId without loading or touching the drawable; a later
	 * onToggled(true) or refresh loads it.
	 */
	public void prepareImageUrl(String url, long loadId, int maxSize) {
		this.maxSize=maxSize;
		this.imageUrl=url;
		this.lastLoadId=loadId;
		imageSet=false;

	}

	/**
	 * With true, the load runs at once as setImageUrl with the same URL (urlChanged is false, so
	 * there is no blanking). With false, a load is posted, but only if an observer exists and its
	 * onDataReady returns true.
	 */
	public void onToggled(boolean toggled) {
		if (imageUrl!=null) {
			if (toggled) {
				setImageUrl(imageUrl, lastLoadId);
			}
			else if (imageUrl!=null) {
				if (pendingRunnable!=null) {
					ImageFetcher.mainHandler.removeCallbacks(pendingRunnable);
					pendingRunnable=null;
				}
				if (observerRef!=null && observerRef.get()!=null && observerRef.get().onDataReady()) {
					pendingRunnable=new MyRunnable(this,imageUrl,lastLoadId);
					ImageFetcher.mainHandler.post(pendingRunnable);
				}
			}
		}
	}


	/**
	 * Holds the view weakly so a queued post cannot keep it alive; once the view is collected, run
	 * does nothing.
	 */
	private static class MyRunnable implements Runnable {
		private String url=null;
		private long loadId=-1;
		private final WeakReference<FAImageView> viewRef;
		public MyRunnable(FAImageView view, String cmd, long loadId) {
			viewRef=new WeakReference<FAImageView>(view);
			this.url=cmd;
			this.loadId=loadId;
		}

		@Override
		public void run() {
			if (viewRef!=null && viewRef.get()!=null) {
				viewRef.get().loadUrl(url,loadId);
			}
		}
	}


	@Override
	public boolean onBitmapRecovered(String url, Bitmap bitmap) {
		boolean rc=false;
		// without a recovered bitmap the image is loaded again
		if (bitmap!=null)
			rc=applyBitmap(bitmap,url);
		else {
			// Goes through setImageUrl with the current URL and lastLoadId.
			this.onToggled(true);
		}
		return rc;
	}


	public Drawable getImageDrawable() {
		return imageView!=null?imageView.getDrawable():null;
	}

	public EqualityWeakReference<ImageView> getImageRef() {
		return imageRef;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getNoImageResId() {
		return noImageResId;
	}


	// cancels pending loads and releases the current bitmap
	public void reset() {
		cancelPending();

		Drawable dr=imageView.getDrawable();
		Bitmap bitmap=null;
		if (dr!=null) {
			if (BitmapDrawable.class.isInstance(dr)) {
				bitmap=((BitmapDrawable)(dr)).getBitmap();
			}
			else if (ZoomBitmapDrawable.class.isInstance(dr)) {
				bitmap=((ZoomBitmapDrawable)dr).getBitmap();
			}
			dr.setCallback(null);
		}
		int hash=bitmap!=null?bitmap.hashCode():0;
		imageView.setImageDrawable(null);

		imageSet=false;
		loading=false;
		ImageFetcher.unregisterView(hash,imageRef);
		// The bitmap is stored for reuse unless a placeholder was shown.
		if (bitmap!=null && noImageResId==-1)
			ImageFetcher.storeBitmap(imageUrl, bitmap,true);	
	}





	public boolean isIdle(){
		return loading==false;
	}

	/**
	 * Counts as shown if any drawable is set, including a placeholder; a cleared view (clearImage)
	 * is not shown.
	 */
	@Override
	public boolean isShown() {
		return imageSet || imageView!=null && imageView.getDrawable()!=null;		
	}

	public void setDefaultImage(int defaultImage) {
		this.defaultImageRes=defaultImage;
	}

	public void setMax(int wantedMax) {
		this.maxSize=wantedMax;

	}


	public void setNeedProgress(boolean b) {
		needProgress=b;		
	}



	public void setNoImageDrawable(int resId) {
		setNoImageResId(resId,false);
	}


	/**
	 * Held weakly: an observer not referenced elsewhere may be collected, and it then stops
	 * receiving calls.
	 */
	public void setObserver(ThumbnailCallback object) {
		if (object!=null)
			observerRef=new WeakReference<ThumbnailCallback>(object);
		else observerRef=null;
	}

	/**
	 * A prefix equal to "big" ignoring case sets the big flag in applyBitmap; the prefix is also
	 * passed to fetchBitmapFull.
	 */
	public void setPrefix(String scaledUriPrefix) {
		this.prefix=scaledUriPrefix;
	}


	/**
	 * Also changes the scale type that later loads pass to ImageFetcher.
	 */
	public void setScaleType(ImageView.ScaleType fitCenter) {
		imageView.setScaleType(fitCenter);
	}

	public void setTouchEnabled(boolean isTouchEnabled) {

	}

	public void cancelPending() {
		if (pendingRunnable!=null) {
			ImageFetcher.mainHandler.removeCallbacks(pendingRunnable);
			pendingRunnable=null;
		}		
	}
	/**
	 * Tries the pool at the view's current size, which is 0x0 before layout. A hit is shown
	 * directly; a miss reloads through onToggled(true).
	 */
	public void refresh() {
		// remove pending runnable
		if (pendingRunnable!=null) {
			ImageFetcher.mainHandler.removeCallbacks(pendingRunnable);
			pendingRunnable=null;
		}
		if (imageUrl!=null) {
			Bitmap bitmap=ImageFetcher.recoverFromPool(imageUrl, this,imageView.getWidth(),imageView.getHeight());
			if (bitmap!=null) {
				this.setBitmap(bitmap);
			} else
				// just reload
				onToggled(true);
		}

	}

}
