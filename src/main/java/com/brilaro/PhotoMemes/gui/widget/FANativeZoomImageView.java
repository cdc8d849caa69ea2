/*
 * FAImageView backed by a zoomable NativeZoomImageView, which starts in FIT_TO_SCREEN mode and
 * reports back to this view as a ToggleCallback. Its releaseImage keeps the shown bitmap in
 * ImageFetcher for pool reuse, and the setters pass display type, tap listener and touch state to
 * the child.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.imagezoom.ImageViewTouch;
import com.brilaro.PhotoMemes.imagezoom.ImageViewTouchBase;
import com.brilaro.PhotoMemes.imagezoom.drawable.ZoomBitmapDrawable;

public class FANativeZoomImageView extends FAImageView implements ToggleCallback {

	public FANativeZoomImageView(Context context) {
		super(context);
	}

	public FANativeZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FANativeZoomImageView(Context context, String imageUrl, boolean checkCache, int wanedSize) {
		super(context, imageUrl, checkCache,wanedSize);
	}

	@Override
	public void releaseImage() {
		// The shared empty placeholder is left entirely untouched.
		if (imageUrl!=null && imageUrl.equalsIgnoreCase("resource:empty_big"))	return;				

		Drawable dr=imageView.getDrawable();
		Bitmap bmp=null;
		if (dr!=null) {
			if (BitmapDrawable.class.isInstance(dr)) {
				bmp=((BitmapDrawable)(dr)).getBitmap();
			} else if (ZoomBitmapDrawable.class.isInstance(dr)) {
				bmp=((ZoomBitmapDrawable)dr).getBitmap();
			}
			dr.setCallback(null);
		}
		ImageFetcher.unregisterView(bmp!=null?bmp.hashCode():0,imageRef);
		ImageFetcher.removeCallback(this);
		imageView.setImageDrawable(null);
		// Only a real URL image is stored; a no-image placeholder is not.
		if (bmp!=null && noImageResId==-1) 	
			ImageFetcher.storeBitmap(imageUrl, bmp,true);  
		imageSet=false;
		loading=false;
	} 

	@Override
	protected void createImageView(Context context) {
		NativeZoomImageView mImageView=new NativeZoomImageView(context);
		mImageView.setObserver(this);
		mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		imageView=mImageView;
	}
	@Override
	public void clearImage(boolean keepImage) {
		((NativeZoomImageView)imageView).setObserver(null);
		super.clearImage(keepImage);
	}

	/**
	 * Like the other setters, this casts imageView, so it needs a view that has not been cleared
	 * by clearImage.
	 */
	public void setDisplayType(ImageViewTouchBase.DisplayType type) {
		((NativeZoomImageView)imageView).setDisplayType(type);
	}

	public void setSingleTapListener(ImageViewTouch.SingleTapListener object) {
		((NativeZoomImageView)imageView).setSingleTapListener( object);
	}

	@Override
	public void setTouchEnabled(boolean b) {
		((NativeZoomImageView)imageView).setTouchEnabled( b);		
	}

}
