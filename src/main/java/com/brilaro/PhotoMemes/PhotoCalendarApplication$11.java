/*
 * Renders one month as a 640 by 792 pixel calendar image and saves it as a JPEG at a path the
 * caller gives, holding a partial wake lock so the device stays awake while drawing. The task
 * layers a fixed header image, the theme's top image, a cell background, two header texts and the
 * weekday names. It then passes a 6 by 7 cell grid, its separator lines and an optional theme
 * pattern to CalendarGridRenderer. On the main thread it posts the resulting path, or null on any
 * failure, under code 300016.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextPaint;

import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.gui.widget.CalendarGridRenderer;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.io.FileOutputStream;
import java.text.DateFormatSymbols;

// Referenced classes of package com.brilaro.PhotoMemes:
//            PhotoCalendarApplication, R

class PhotoCalendarApplication$11 extends AsyncTask {

    PhotoCalendarApplication$11(PhotoCalendarApplication photocalendarapplication) {
        super();
        application = photocalendarapplication;
    }

    /**
     * Expects nine arguments in this order: a Long, three Integers, a Boolean that picks Sunday or
     * Monday as the first weekday, the theme name, two header texts and the output path; it
     * returns the path only when the JPEG write reports success.
     */
    protected String renderCalendarImage(Object aobj[]) {
        boolean flag;
        String s;
        flag = false;
        s = null;
        PowerManager powermanager;
        powermanager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
        long l;
        int i;
        int j;
        int k;
        boolean flag1;
        String s1;
        String s2;
        String s3;
        String s4;
        int i1;
        Rect rect;
        float af[];
        Rect arect[];
        Paint paint;
        Paint paint2;
        TextPaint textpaint5;
        TextPaint textpaint6;
        TextPaint textpaint7;
        Paint paint4;
        String s5;
        String s6;
        String s7;
        String s12;
        String s13;
        String s14;
        String s15;
        RectF rectf1;
        RectF rectf;
        RectF rectf3;
        RectF rectf2;
        RectF rectf4;

        try {
            wakelock.acquire();
            l = ((Long) aobj[0]).longValue();
            i = ((Integer) aobj[1]).intValue();
            j = ((Integer) aobj[2]).intValue();
            k = ((Integer) aobj[3]).intValue();
            flag1 = ((Boolean) aobj[4]).booleanValue();
            s1 = (String) aobj[5];
            s2 = (String) aobj[6];
            s3 = (String) aobj[7];
            s4 = (String) aobj[8];
            s = s4;
            BitmapDrawable bitmapdrawable = ImageFetcher.getCachedDrawable(ThemeResources.getThemeDrawableId(s1, "top"));
            Drawable drawable = ThemeResources.getThemeDrawable(null, "cell");
            DateFormatSymbols dateformatsymbols = new DateFormatSymbols();
            // Indexes 1 to 7 hold Sunday to Saturday for the default locale and index 0 is unused,
            // which is why the lookups below start at 1.
            String as[] = dateformatsymbols.getShortWeekdays();
            Bitmap bitmap = Bitmap.createBitmap(640, 792, android.graphics.Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(-1);
            Paint paint5 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint5.setTextAlign(android.graphics.Paint.Align.CENTER);
            paint5.setTextSize(40F);
            paint5.setTypeface(Typeface.DEFAULT_BOLD);
            paint5.setColor(-1);
            Resources resources = application.getResources();
            Bitmap bitmap2;
            try {
                bitmap2 = BitmapFactory.decodeResource(resources, R.drawable.calendar_top_tmp, ImageFetcher.rgb565Options);
            } catch (Exception exception) {
                bitmap2 = null;
            }
            Rect rect4 = new Rect();
            // The fixed header band spans y 88 to 215. Drawing it first lets the theme's top image
            // (y 0 to 97) overlap its upper edge and the cell background (from y 206) cover its
            // lower edge.
            rect4.set(0, 88, 640, 215);
            canvas.drawBitmap(bitmap2, null, rect4, null);
            bitmap2.recycle();
            rect4.set(0, 0, 640, 97);
            canvas.drawBitmap(bitmapdrawable.getBitmap(), null, rect4, null);
            drawable.setBounds(0, 206, 639, 791);
            drawable.draw(canvas);
            paint5.setColor(ThemeResources.getThemeHighlightColor(s1));
            // The text is centred on x = 320, the middle of the width. Ascent is negative, so
            // subtracting half of it moves the baseline down and puts the middle of the text near
            // y = 49.
            canvas.drawText(s2, 320F, 49F - paint5.ascent() / 2F, paint5);
            paint5.setTextSize(26F);
            paint5.setColor(ThemeResources.getThemeColor(s1));
            canvas.drawText(s3, 320F, 130F - paint5.ascent() / 2F, paint5);
            // Week starts on Sunday when flag1 is set, otherwise on Monday
            if (flag1) {
                // With flag1 set, s12 through s7 read Sunday to Saturday; otherwise s12 is Monday
                // and Sunday moves to s7, the last column drawn.
                s12 = as[1];
                s13 = as[2];
                s14 = as[3];
                s15 = as[4];
                s5 = as[5];
                s6 = as[6];
                s7 = as[7];
            } else {
                s7 = as[1];
                s12 = as[2];
                s13 = as[3];
                s14 = as[4];
                s15 = as[5];
                s5 = as[6];
                s6 = as[7];
            }
            paint5.setColor(0xffb1835b);
            paint5.setTextSize(22F);
            paint5.setTypeface(Typeface.DEFAULT);
            i1 = (int) (182F - paint5.ascent() / 2F);
            canvas.drawText(s12, 50F, i1, paint5);
            canvas.drawText(s13, 140F, i1, paint5);
            canvas.drawText(s14, 230F, i1, paint5);
            canvas.drawText(s15, 320F, i1, paint5);
            canvas.drawText(s5, 410F, i1, paint5);
            canvas.drawText(s6, 500F, i1, paint5);
            // The name positions step by 90 from x = 50 to match the cell centres: column c spans
            // 6 + 90c to 94 + 90c, so column 0 is centred at 50 and column 6 at 590.
            canvas.drawText(s7, 590F, i1, paint5);
            rect = new Rect();
            rectf = new RectF();
            rectf1 = new RectF();
            rectf2 = new RectF();
            rectf3 = new RectF();
            rectf4 = new RectF();
            rectf.set(0F, 0F, 39F, 25F);
            rectf1.left = 14;
            rectf1.top = 56;
            // rectf1 becomes a 60 by 28 box with inclusive edges, from x 14 to 73 and y 56 to 83.
            rectf1.right = 60F + rectf1.left - 1F;
            rectf1.bottom = 28F + rectf1.top - 1F;
            paint5.setTextSize(40F);
            paint5.setTypeface(Typeface.DEFAULT);
            paint5.setARGB(255, 177, 131, 91);
            paint5.setTextAlign(android.graphics.Paint.Align.CENTER);
            TextPaint textpaint8 = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textpaint8.setTextSize(40F);
            textpaint8.setTypeface(Typeface.DEFAULT);
            textpaint8.setColor(-1);
            textpaint8.setTextAlign(android.graphics.Paint.Align.CENTER);
            TextPaint textpaint9 = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textpaint9.setTextSize(22F);
            textpaint9.setTypeface(Typeface.DEFAULT);
            textpaint9.setColor(-1);
            textpaint9.setTextAlign(android.graphics.Paint.Align.CENTER);
            TextPaint textpaint10 = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textpaint10.setTextSize(40F);
            textpaint10.setTypeface(Typeface.DEFAULT);
            textpaint10.setARGB(87, 177, 136, 101);
            textpaint10.setTextAlign(android.graphics.Paint.Align.CENTER);
            TextPaint textpaint11 = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textpaint11.setTextSize(28F);
            textpaint11.setTypeface(Typeface.DEFAULT);
            textpaint11.setColor(0xde000000);
            textpaint11.setTextAlign(android.graphics.Paint.Align.CENTER);
            paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint4.setColor(0x80000000);
            paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint2.setColor(0xccffb75d);
            textpaint5 = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textpaint5.setARGB(255, 177, 131, 91);
            textpaint5.setTextAlign(android.graphics.Paint.Align.RIGHT);
            textpaint5.setTextSize(20F);
            textpaint6 = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textpaint6.setARGB(255, 177, 0, 0);
            textpaint6.setTextAlign(android.graphics.Paint.Align.RIGHT);
            textpaint6.setTextSize(20F);
            TextPaint textpaint12 = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textpaint12.setARGB(255, 255, 68, 68);
            textpaint12.setTextAlign(android.graphics.Paint.Align.CENTER);
            textpaint12.setTextSize(20F);
            textpaint7 = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textpaint7.setColor(-1);
            textpaint7.setTextAlign(android.graphics.Paint.Align.RIGHT);
            textpaint7.setTextSize(20F);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setARGB(255, 231, 229, 224);
            paint.setStrokeWidth(2);
            arect = new Rect[42];
            int j1 = 206;
            int j2 = 6;
            int i2 = 0;
            while (i2 < 42) {
                Rect rect5 = new Rect();
                arect[i2] = rect5;
                rect5.left = j2;
                rect5.top = j1;
                // The right edge is left + 88 and the bottom is top + 95; steps of 90 per column
                // and 98 per row leave gaps between neighbouring cells.
                rect5.right = 88 + j2;
                rect5.bottom = 96 + j1 - 1;
                // Indexes 6, 13, 20 and so on close a row, so the next cell restarts at x = 6 one
                // row step lower.
                if (i2 % 7 == 6) {
                    j1 += 98;
                    j2 = 6;
                } else {
                    j2 += 90;
                }
                i2++;
            }

            // Cell 41 sits in row 5 at top 206 + 5 * 98 = 696, so j3 = 696 + 95 + 1 = 792, the
            // image height; cell 6 ends at 6 + 6 * 90 + 88 = 634, so k2 = 635.
            int j3 = arect[41].bottom + 1;
            int k2 = arect[6].right + 1;
            int l2 = 94;
            // Holds 11 line segments as x0, y0, x1, y1 groups: six vertical separators first, then
            // five horizontal ones.
            af = new float[44];
            for (i2 = 0; i2 < 6; i2++) {
                int l1 = i2 * 4;
                // The vertical lines run at x = 94, 184 and so on up to 544, the right edges of
                // columns 0 to 5, from the grid top at 206 down to j3.
                af[l1] = l2;
                af[l1 + 1] = 206F;
                af[l1 + 2] = l2;
                af[l1 + 3] = j3;
                l2 += 90;
            }

            int i3 = 302;
            // The horizontal lines start at slot 6 and run at y = 302, 400, 498, 596 and 694,
            // inside the gaps between the six rows, from x = 6 to k2.
            for (i2 = 6; i2 < 11; i2++) {
                int i4 = i2 * 4;
                af[i4] = 6F;
                af[i4 + 1] = i3;
                af[i4 + 2] = k2;
                af[i4 + 3] = i3;
                i3 += 98;
            }

            Bitmap bitmap1 = null;
            rect4 = null;
            // s12 is reused here for the theme's pattern name. With no pattern, or a failed load,
            // both bitmap1 and rect4 stay null for the renderer.
            s12 = ThemeResources.getPatternName(s1);
            if (s12 != null) {
                int k3 = resources.getDimensionPixelSize(R.dimen.pattern_base);
                bitmap1 = ThemeResources.loadBitmap(s12);
                if (bitmap1 != null) {
                    // Pattern scaled to the image width and anchored to the bottom right corner of the grid
                    rect4 = new Rect();
                    // The width is scaled as if pattern_base pixels span all 640, and the aspect
                    // ratio is kept. For example, a 200 by 100 bitmap with a base of 400 gives k4
                    // = 320 and l4 = 160, which places it at left 320 and top 632.
                    int k4 = (640 * bitmap1.getWidth()) / k3;
                    int l4 = (bitmap1.getHeight() * k4) / bitmap1.getWidth();
                    rect4.left = 640 - k4;
                    rect4.right = 639;
                    rect4.top = j3 - l4;
                    rect4.bottom = j3 - 1;
                }
            }
            CalendarGridRenderer.draw(canvas, l, i, j, k, flag1, false, rect, application.getApplicationContext(), rectf, rectf1, rectf3, rectf2, rectf4, 88, 96, arect, af, 32, textpaint10, paint5, textpaint8, textpaint9, textpaint11, paint4, paint2, false, textpaint5, textpaint6, textpaint12, textpaint7, paint, bitmap1, rect4);
            try {
                FileOutputStream fileoutputstream = new FileOutputStream(s);
                // Quality is 85. flag is set only by compress, so an exception while opening or
                // writing the file leaves it false and makes the method return null.
                flag = bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, fileoutputstream);
                fileoutputstream.close();
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
            bitmap.recycle();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            wakelock.release();
        }
        if (flag) {
            return s;
        } else {
            return null;
        }
    }

    protected void postImagePath(String s) {
        // Runs on the main thread; a null path tells the application that rendering or saving
        // failed.
        application.dispatchPendingMessage(300016, 1, 0, s);
    }

    @Override
    protected Object doInBackground(Object aobj[]) {
        return renderCalendarImage(aobj);
    }

    @Override
    protected void onPostExecute(Object obj) {
        postImagePath((String) obj);
    }

    final PhotoCalendarApplication application;
}
