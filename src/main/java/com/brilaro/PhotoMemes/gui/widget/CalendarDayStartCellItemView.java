/*
 * Draws the cell that opens a day on the timeline: a line segment, an optional nail shadow at one
 * end, and a square day badge with a title and a subtitle. bind stores the values and requests a
 * redraw. onDraw derives all rectangles from the view size, ScreenLayout.timelineCellWidthPx and
 * the bitmap sizes. In horizontal mode the badge is centred along the width; in vertical mode it
 * is centred along the height, in the space the nail leaves.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

public class CalendarDayStartCellItemView extends View {

    private final Rect lineRect = new Rect();
    private final Rect dayRect = new Rect();
    private final Rect nailRect = new Rect();

    private String title;
    private String subtitle;
    private boolean isVertical;
    private int nailType;

    public CalendarDayStartCellItemView(Context context) {
        super(context);
    }

    public CalendarDayStartCellItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarDayStartCellItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bind(String title, String subtitle, boolean isVertical, int nailType) {
        this.title = title;
        this.subtitle = subtitle;
        this.isVertical = isVertical;
        this.nailType = nailType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();

        // Serves as both the side of the square badge and the band thickness the line is centred
        // in.
        final int cellSize = ScreenLayout.timelineCellWidthPx;

        Bitmap dayBitmap = ThemeResources.loadBitmap("timeline_day");

        Bitmap nailShadowBitmap
                = (nailType != 0) ? ThemeResources.loadBitmap("small_nail_shadow") : null;

        Bitmap lineBitmap;

        if (!isVertical) {
            lineBitmap = ThemeResources.loadBitmap("timeline_line");

            if (nailType != 0) {
                int nailWidth = nailShadowBitmap.getWidth();
                int nailHeight = nailShadowBitmap.getHeight();
                // -1 puts the nail at the start. Example: width 100, cellSize 60 and nailWidth 10
                // give dayRect.left = 10 + 15 = 25; any other nonzero type puts the nail at the
                // end and gives 15.
                if (nailType == -1) {
                    nailRect.left = 0;
                    dayRect.left = nailWidth + (width - cellSize - nailWidth) / 2;
                    // The line starts one pixel in at the nail end; at the other end it runs to
                    // the full width.
                    lineRect.left = 1;
                    lineRect.right = width;
                } else {
                    nailRect.left = width - nailWidth + 1;
                    dayRect.left = (width - cellSize - nailWidth) / 2;
                    lineRect.left = 0;
                    lineRect.right = width - 1;
                }
                // Horizontally the nail is centred in the cellSize band. Vertically, below, it is
                // centred across the view width.
                nailRect.top = (cellSize - nailHeight) / 2;
                nailRect.right = nailRect.left + nailWidth - 1;
                nailRect.bottom = nailRect.top + nailHeight - 1;
            } else {
                dayRect.left = (width - cellSize) / 2;
                lineRect.left = 0;
                lineRect.right = width;
            }

            // Centres the line bitmap's thickness inside the band.
            lineRect.top = (cellSize - lineBitmap.getHeight()) / 2;
            lineRect.bottom = lineRect.top + lineBitmap.getHeight() - 1;
            dayRect.right = dayRect.left + cellSize - 1;
            dayRect.top = 0;
            dayRect.bottom = dayRect.top + cellSize - 1;
        } else {
            lineBitmap = ThemeResources.loadBitmap("timeline_line_vertical");

            if (nailType != 0) {
                int nailWidth = nailShadowBitmap.getWidth();
                int nailHeight = nailShadowBitmap.getHeight();
                if (nailType == -1) {
                    // Mirrors the horizontal case along the height: the nail at the top for -1,
                    // otherwise at the bottom.
                    dayRect.top = nailHeight + (height - cellSize - nailHeight) / 2;
                    nailRect.top = 0;
                    lineRect.top = 1;
                    lineRect.bottom = height;
                } else {
                    nailRect.top = height - nailHeight + 1;
                    dayRect.top = (height - cellSize - nailHeight) / 2;
                    lineRect.top = 0;
                    lineRect.bottom = height - 1;
                }
                nailRect.left = (width - nailWidth) / 2;
                nailRect.right = nailRect.left + nailWidth - 1;
                nailRect.bottom = nailRect.top + nailHeight - 1;
            } else {
                dayRect.top = (height - cellSize) / 2;
                lineRect.top = 0;
                lineRect.bottom = height;
            }

            dayRect.left = 0;
            dayRect.bottom = dayRect.top + cellSize - 1;
            dayRect.right = dayRect.left + cellSize - 1;
            lineRect.left = (width - lineBitmap.getWidth()) / 2;
            lineRect.right = lineRect.left + lineBitmap.getWidth() - 1;
        }

        // Draw order sets stacking: line, then nail shadow, then badge, then the two texts on top.
        canvas.drawBitmap(lineBitmap, null, lineRect, null);

        if (nailType != 0) {
            canvas.drawBitmap(nailShadowBitmap, null, nailRect, null);
        }

        canvas.drawBitmap(dayBitmap, null, dayRect, null);

        // The title baseline sits near the middle of the badge's lower half: top + 3/4 cellSize,
        // lowered by half the (negative) ascent, minus 2 px.
        int ix = dayRect.left + cellSize / 2;
        int iy = (int) (dayRect.top + cellSize / 2 + cellSize / 4
                - ThemeResources.timelineDayPaint.ascent() / 2 - 2);

        canvas.drawText(title, ix, iy, ThemeResources.timelineDayPaint);

        // The subtitle baseline uses the upper quarter line of the badge in the same way, minus 4
        // px.
        iy = (int) (dayRect.top + cellSize / 4
                - ThemeResources.timelineWeekPaint.ascent() / 2 - 4);

        canvas.drawText(subtitle, ix, iy, ThemeResources.timelineWeekPaint);
    }
}
