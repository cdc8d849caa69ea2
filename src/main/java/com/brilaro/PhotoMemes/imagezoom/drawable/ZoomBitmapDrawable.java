/*
 * Draws one bitmap at the canvas origin through a single Paint with dithering and bitmap filtering
 * turned on, and reports the bitmap's size as both its intrinsic and its minimum size. The size is
 * read once in the constructor. setAlpha and setColorFilter change that shared Paint, so they
 * affect every later draw.
 */
package com.brilaro.PhotoMemes.imagezoom.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class ZoomBitmapDrawable extends Drawable {
    private Bitmap bitmap;
    private final Paint paint;
    private final int width;
    private final int height;

    public ZoomBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A null bitmap gives a 0 by 0 drawable that draws nothing.
        if (this.bitmap != null) {
            this.width = this.bitmap.getWidth();
            this.height = this.bitmap.getHeight();
        } else {
            this.width = 0;
            this.height = 0;
        }

        this.paint = new Paint();
        this.paint.setDither(true);
        this.paint.setFilterBitmap(true);
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public void draw(Canvas canvas) {
        // A recycled bitmap is skipped rather than drawn.
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            canvas.drawBitmap(this.bitmap, 0.0F, 0.0F, this.paint);
        }

    }

    public int getIntrinsicHeight() {
        return this.height;
    }

    public int getIntrinsicWidth() {
        return this.width;
    }

    public int getMinimumHeight() {
        return this.height;
    }

    public int getMinimumWidth() {
        return this.width;
    }

    public int getOpacity() {
        return -3;
    }

    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }
}
