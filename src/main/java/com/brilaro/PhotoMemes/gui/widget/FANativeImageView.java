/*
 * FAImageView backed by a NativeImageView that reports back to this view as a ToggleCallback. Its
 * releaseImage stores the shown bitmap in ImageFetcher instead of evicting it, so that pool
 * recovery in loadUrl and refresh can reuse it.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.imagezoom.drawable.ZoomBitmapDrawable;

public class FANativeImageView extends FAImageView implements ToggleCallback {

	public FANativeImageView(Context context) {
		super(context);
	}

	public FANativeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FANativeImageView(Context context, String imageUrl, boolean checkCache, int wanedSize) {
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
		NativeImageView nv=new NativeImageView(context);
		nv.setObserver(this);
		imageView=nv;
	}

	@Override
	public void clearImage(boolean keepImage) {
		((NativeImageView)imageView).setObserver(null);
		super.clearImage(keepImage);
	}

}
