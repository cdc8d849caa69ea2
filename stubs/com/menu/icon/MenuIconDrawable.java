/* Stand-in for the com.menu.icon library (not served by a registry): the menu icon, three bars that turn into a
 * left-pointing arrow as the progress goes from 0 to 1, turning half a circle on the way. Flipped, it turns on in
 * the same direction on the way back. */
package com.menu.icon;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MenuIconDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int size;
    private float progress;
    private boolean flipped;

    public MenuIconDrawable(Resources resources) {
        size = Math.round(24 * resources.getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(0xff000000);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public float getProgress() {
        return progress;
    }

    /** Sets the progress, kept within 0 and 1, and returns it. */
    public float setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidateSelf();
        return this.progress;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float side = Math.min(bounds.width(), bounds.height());
        float barLength = side * 0.6f;
        float shaft = barLength * (1f - 0.1f * progress);
        float head = barLength * (1f - 0.45f * progress);
        double angle = Math.toRadians(45 * progress);
        float gap = side * 0.2f * (1f - progress);
        float headX = (float) (head * Math.cos(angle));
        float headY = (float) (head * Math.sin(angle));
        paint.setStrokeWidth(side * 0.08f);

        path.rewind();
        // drawn pointing right; the half turn at progress 1 points it left
        path.moveTo(shaft / 2, -gap);
        path.rLineTo(-headX, -headY);
        path.moveTo(shaft / 2, 0);
        path.lineTo(-shaft / 2, 0);
        path.moveTo(shaft / 2, gap);
        path.rLineTo(-headX, headY);

        canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        canvas.rotate(flipped ? 360 - 180 * progress : 180 * progress);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
