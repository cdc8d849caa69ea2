/*
 * Draws one entry of a day timeline as a custom view. The entry has a line segment, an optional
 * clock face whose hands show a time, a framed photo with an optional text note, and an optional
 * nail shadow at the far end. The segment runs horizontally or vertically. bind stores the data
 * and derives the hand angles and, for layout style 3, a wrapped text layout, then requests a
 * redraw. onDraw recomputes every rectangle from the view size and ScreenLayout metrics on each
 * pass. It then paints back to front: line, clock, frame, photo, text and nail shadow.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.View;

import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

public class CalendarDayLineItemView extends View {

    /**
     * Each draw recomputes these rectangles before use, so earlier values never carry over. Right
     * and bottom are set as left + size - 1 throughout.
     */
    private final Rect lineRect = new Rect();
    /**
     * Static, so all instances share it as scratch for the crop source region; in the shown code
     * only onDraw writes and reads it.
     */
    private final static Rect tmpRect = new Rect();
    private Rect spareRect = new Rect();

    private final Rect clockRect = new Rect();
    private final Rect centerRect = new Rect();
    private final Rect handRect = new Rect();
    private final Rect photoRect = new Rect();

    private boolean isVerticalLine;

    private boolean isHeader = true;

    /**
     * Any nonzero value makes onDraw lay out nailRect. Only the value 1 also shortens the line by
     * one pixel and draws the nail shadow.
     */
    private int nailType = 0;
    private final Rect nailRect = new Rect();

    /**
     * Degrees for Canvas.rotate, where 0 points along +x and positive values turn clockwise on
     * screen, so -90 is twelve o'clock.
     */
    private float minuteAngle;
    private float hourAngle;

    /**
     * Positive values push the clock along the line; zero or negative values push the photo frame
     * by -lineOffset instead.
     */
    private int lineOffset;
    private int timeValue;

    private Rect referenceRect;
    private Rect textRect;
    private int textColor;
    private String text;
    private String url;

    /**
     * Text box for layout style 3, in pixels relative to the photo's top-left corner; only bind's
     * style-3 branch sets these.
     */
    private int textOffsetX;
    private int textOffsetY;

    private int textRight;
    private int textBottom;

    private StaticLayout textLayout = null;

    private int layoutStyle = 0;
    /**
     * Unwrapped single-line width of the text in the note paint, used by onDraw to decide whether
     * to centre a short note.
     */
    private int textWidth = 0;

    public CalendarDayLineItemView(Context context) {
        super(context);
    }

    public CalendarDayLineItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarDayLineItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bind(String url, String text, int timeValue,
                        boolean isVerticalLine, int lineOffset,
                        boolean isHeader,
                        int nailType,
                        Rect referenceRect, Rect textRect, int textColor, int layoutStyle) {
        this.url = url;
        this.text = text;
        this.isVerticalLine = isVerticalLine;
        this.timeValue = timeValue;

        this.nailType = nailType;

        // timeValue is encoded as hours * 100 + minutes; angles are in degrees
        int hour = timeValue / 100;
        int minute = timeValue % 100;
        minuteAngle = (float) ((minute * Math.PI / 30. - Math.PI / 2) * 180. / Math.PI);
        hourAngle = (float) (((minute / 60. + hour) * Math.PI / 6. - Math.PI / 2) * 180. / Math.PI);

        this.lineOffset = lineOffset;
        this.isHeader = isHeader;

        this.referenceRect = referenceRect;
        this.textRect = textRect;
        this.textColor = textColor;

        this.layoutStyle = layoutStyle;

        // With null text the layout fields keep older values, but onDraw never reads them because
        // it checks text first.
        if (text != null) {
            // textRect is given in the coordinate space of referenceRect;
            // scale it to the size of the photo.

            if (layoutStyle == 3) {
                // The photo is drawn as a square of minWidthDp dp, so that square is the target
                // size in both axes.
                int textReferenceWidth
                        = (int) (ScreenLayout.minWidthDp * ScreenLayout.densityFactor + 0.5);
                int textReferenceHeight
                        = (int) (ScreenLayout.minWidthDp * ScreenLayout.densityFactor + 0.5);

                // Example: a 200 px wide referenceRect and a 300 px photo give xscale 1.5, so
                // textRect.left 20 becomes textOffsetX 30.
                float xscale = (float) textReferenceWidth / referenceRect.width();
                float yscale = (float) textReferenceHeight / referenceRect.height();

                textOffsetX = (int) (textRect.left * xscale + 0.5);
                textOffsetY = (int) (textRect.top * yscale + 0.5);

                // This local shadows the textWidth field; it is the wrap width of the scaled box.
                int textWidth = (int) (textRect.width() * xscale + 0.5);
                int textHeight = (int) (textRect.height() * yscale + 0.5);

                ThemeResources.timelineNotePaint.setColor(textColor);
                ThemeResources.timelineNotePaint.setTextAlign(Paint.Align.LEFT);

                textLayout = new StaticLayout(text, ThemeResources.timelineNotePaint,
                        textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

                textRight = textOffsetX + textWidth;
                textBottom = textOffsetY + textHeight;

                // Assigns the field, not the local above: the note's full width on one line.
                this.textWidth = (int) (Layout.getDesiredWidth(text, ThemeResources.timelineNotePaint) + 0.5);
            } else {
                // Single-line centred style; onDraw sets the paint again before drawing.
                ThemeResources.timelineNotePaint.setColor(0xde000000);
                ThemeResources.timelineNotePaint.setTextAlign(Paint.Align.CENTER);
            }
        }

        invalidate();
    }

    public boolean hasText() {
        return text != null;
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bitmaps are looked up by name on every draw rather than kept in fields.
        Bitmap clockBitmap = ThemeResources.loadBitmap("clock");
        Bitmap minuteBitmap = ThemeResources.loadBitmap("minute");
        Bitmap hourBitmap = ThemeResources.loadBitmap("hour");
        Bitmap centerBitmap = ThemeResources.loadBitmap("center");

        Bitmap nailShadowBitmap
                = (nailType != 0) ? ThemeResources.loadBitmap("small_nail_shadow") : null;

        Bitmap lineBitmap;
        NinePatchDrawable bgDrawable;

        if (isVerticalLine) {
            lineBitmap = ThemeResources.loadBitmap("timeline_line_vertical");
            bgDrawable
                    = (isHeader)
                    ? (NinePatchDrawable) ThemeResources.getNamedDrawable("timeline_header_item_portrait")
                    : (NinePatchDrawable) ThemeResources.getNamedDrawable("timeline_item_portrait");
        } else {
            lineBitmap = ThemeResources.loadBitmap("timeline_line");
            bgDrawable
                    = (isHeader)
                    ? (NinePatchDrawable) ThemeResources.getNamedDrawable("timeline_header_item_land")
                    : (NinePatchDrawable) ThemeResources.getNamedDrawable("timeline_item_land");
        }

        int height = getHeight();
        int width = getWidth();

        // Thickness of the band the line sits in; the line and nail are centred across it.
        final int cellSize = ScreenLayout.timelineSupplementaryWidthPx;

        if (!isVerticalLine) {
            lineRect.left = 0;
            lineRect.top = (cellSize - lineBitmap.getHeight()) / 2;
            // One pixel shorter when nailType is 1, the case where the nail shadow is drawn at
            // this end.
            lineRect.right = width + ((nailType == 1) ? -1 : 0);
            lineRect.bottom = lineRect.top + lineBitmap.getHeight() - 1;

            clockRect.top = 0;
            // Example: lineOffset 10 puts the clock at x 10 and the frame at x 0; lineOffset -10
            // puts the clock at 0 and the frame at 10.
            clockRect.left = (lineOffset > 0) ? lineOffset : 0;
            clockRect.bottom = clockRect.top + ScreenLayout.timelineClockHeightPx - 1;
            clockRect.right = clockRect.left + ScreenLayout.timelineClockWidthPx - 1;

            photoRect.top = clockRect.bottom;
            // The frame is (minWidthDp + 11) dp on each side, leaving margins around the
            // minWidthDp photo inset later.
            photoRect.bottom
                    = photoRect.top
                    + (int) (ScreenLayout.densityFactor
                    * (ScreenLayout.minWidthDp + 11) + 0.5) - 1;

            photoRect.left = (lineOffset > 0) ? 0 : -lineOffset;
            photoRect.right = photoRect.left
                    + (int) (ScreenLayout.densityFactor
                    * (ScreenLayout.minWidthDp + 4 + 7) + 0.5) - 1;

            if (nailType != 0) {
                int nailWidth = nailShadowBitmap.getWidth();
                int nailHeight = nailShadowBitmap.getHeight();
                // Nail sits flush with the right edge, centred on the line band.
                nailRect.left = width - nailWidth + 1;
                nailRect.top = (cellSize - nailHeight) / 2;
                nailRect.right = nailRect.left + nailWidth - 1;
                nailRect.bottom = nailRect.top + nailHeight - 1;
            }
        } else {
            lineRect.left = (cellSize - lineBitmap.getWidth()) / 2;
            lineRect.top = 0;
            lineRect.right = lineRect.left + lineBitmap.getWidth() - 1;
            lineRect.bottom = height + ((nailType == 1) ? -1 : 0);

            clockRect.left = 0;
            clockRect.top = (lineOffset > 0) ? lineOffset : 0;
            clockRect.bottom = clockRect.top + ScreenLayout.timelineClockHeightPx - 1;
            clockRect.right = clockRect.left + ScreenLayout.timelineClockWidthPx - 1;

            photoRect.left = clockRect.right;
            // The vertical frame is (minWidthDp + 12) dp wide and (minWidthDp + 10) dp tall.
            photoRect.right = photoRect.left
                    + (int) (ScreenLayout.densityFactor
                    * (ScreenLayout.minWidthDp + 12) + 0.5) - 1;

            photoRect.top = (lineOffset > 0) ? 0 : -lineOffset;
            photoRect.bottom = photoRect.top
                    + (int) (ScreenLayout.densityFactor
                    * (ScreenLayout.minWidthDp + 4 + 6) + 0.5) - 1;

            if (nailType != 0) {
                int nailWidth = nailShadowBitmap.getWidth();
                int nailHeight = nailShadowBitmap.getHeight();
                // Nail sits flush with the bottom edge, centred across the band.
                nailRect.top = height - nailHeight + 1;
                nailRect.left = (cellSize - nailWidth) / 2;
                nailRect.right = nailRect.left + nailWidth - 1;
                nailRect.bottom = nailRect.top + nailHeight - 1;
            }
        }

        // The line is drawn first so the clock and frame cover it.
        canvas.drawBitmap(lineBitmap, null, lineRect, null);

        // Only header entries show the clock and its hands.
        if (isHeader) {
            int centerSize = (int) (4 * ScreenLayout.densityFactor + 0.5);
            int clockCenterX = clockRect.left + clockRect.width() / 2;
            int clockCenterY = clockRect.top + clockRect.height() / 2;

            // Centres the dot on the clock face, nudged one pixel right and down.
            centerRect.left = clockCenterX - centerSize / 2 + 1;
            centerRect.top = clockCenterY - centerSize / 2 + 1;
            centerRect.bottom = centerRect.top + centerSize - 1;
            centerRect.right = centerRect.left + centerSize - 1;

            canvas.drawBitmap(clockBitmap, null, clockRect, null);
            canvas.drawBitmap(centerBitmap, null, centerRect, null);

            int minHandHeight = (int) (4 * ScreenLayout.densityFactor + 0.5);
            int minHandWidth = (int) (7 * ScreenLayout.densityFactor + 0.5);
            int hourHandWidth = (int) (5 * ScreenLayout.densityFactor + 0.5);
            int hourHandHeight = (int) (4 * ScreenLayout.densityFactor + 0.5);

            // Coordinates here are relative to the clock centre after the translate below. The
            // hand starts at the dot's edge and extends along +x, centred on the axis, so the
            // rotation points it at the angle.
            handRect.left = centerRect.width() / 2;
            handRect.top = -hourHandHeight / 2;
            handRect.right = handRect.left + hourHandWidth - 1;
            handRect.bottom = handRect.top + hourHandHeight - 1;

            // save/restore keeps the hour-hand rotation from applying to the minute hand and to
            // everything drawn after it.
            canvas.save();
            canvas.translate(clockCenterX, clockCenterY);
            canvas.rotate(hourAngle);
            canvas.drawBitmap(hourBitmap, null, handRect, null);
            canvas.restore();

            handRect.left = centerRect.width() / 2;
            handRect.top = -minHandHeight / 2 + 1;
            handRect.right = handRect.left + minHandWidth - 1;
            handRect.bottom = handRect.top + minHandHeight - 1;

            canvas.save();
            canvas.translate(clockCenterX, clockCenterY);
            canvas.rotate(minuteAngle);
            canvas.drawBitmap(minuteBitmap, null, handRect, null);
            canvas.restore();
        }

        // When this returns null, only the frame is drawn: no photo and no text.
        Bitmap photoBitmap
                = ImageFetcher.fetchBitmap(url, -1L, photoRect,
                null, false, null);

        // The visible photo is a square of minWidthDp dp in both orientations.
        int photoWidth
                = (int) (ScreenLayout.minWidthDp * ScreenLayout.densityFactor + 0.5);
        int photoHeight
                = (int) (ScreenLayout.minWidthDp * ScreenLayout.densityFactor + 0.5);

        // The frame must be drawn with the outer photoRect before the code below shrinks photoRect
        // to the inner photo area.
        bgDrawable.setBounds(photoRect);
        bgDrawable.draw(canvas);

        if (photoBitmap != null) {
            // Example at density 2: vertical offsets the left edge by 16 - 1 = 15 px and the top
            // by 8 px, then sizes the rect to the photo square.
            if (isVerticalLine) {
                photoRect.left += (int) (8 * ScreenLayout.densityFactor + 0.5) - 1;
                photoRect.right = photoRect.left + photoWidth - 1;
                photoRect.top += (int) (4 * ScreenLayout.densityFactor + 0.5);
                photoRect.bottom = photoRect.top + photoHeight - 1;
            } else {
                photoRect.top += (int) (7 * ScreenLayout.densityFactor + 0.5) - 1;
                photoRect.left += (int) (4 * ScreenLayout.densityFactor + 0.5);
                photoRect.bottom = photoRect.top + photoHeight - 1;
                photoRect.right = photoRect.left + photoWidth - 1;
            }

            // Styles 0 and 2 draw only the source region that computeCropRect writes into tmpRect;
            // other styles stretch the whole bitmap into the rect.
            if (layoutStyle == 0 || layoutStyle == 2) {
                ImageFetcher.computeCropRect(tmpRect, photoBitmap, photoRect);
                canvas.drawBitmap(photoBitmap, tmpRect, photoRect, null);
            } else {
                canvas.drawBitmap(photoBitmap, null, photoRect, null);
            }

            if (text != null) {
                if (layoutStyle == 3) {
                    // Converts the photo-relative text box from bind into canvas coordinates.
                    int tx = photoRect.left + textOffsetX;
                    int ty = photoRect.top + textOffsetY;
                    // The paint is a static field on ThemeResources, so another entry's bind or
                    // draw may have changed its colour or alignment since this bind.
                    ThemeResources.timelineNotePaint.setColor(textColor);
                    ThemeResources.timelineNotePaint.setTextAlign(Paint.Align.LEFT);
                    canvas.save();
                    // Clipping hides any wrapped lines that overflow the text box.
                    canvas.clipRect(tx, ty, photoRect.left + textRight, photoRect.top + textBottom);
                    int lastWidth = textLayout.getWidth() / 2;
                    // Centres the layout vertically when it is shorter than the box. Example: a
                    // 100 px box and a 40 px layout move ty down by 30.
                    if (textLayout.getHeight() < textBottom - textOffsetY) {
                        ty += (textBottom - textOffsetY - textLayout.getHeight()) / 2;
                    }

                    // Notes at least half the box wide start at the left edge. Shorter ones are
                    // shifted so their one line is centred. Example: a 200 px box and 60 px text
                    // give a shift of 100 - 30 = 70.
                    if (textWidth >= lastWidth) {
                        canvas.translate(tx, ty);
                    } else {
                        canvas.translate(tx + (textRight - textOffsetX) / 2 - textWidth / 2, ty);
                    }
                    textLayout.draw(canvas);
                    canvas.restore();
                } else {
                    // Other styles draw one centred line. ascent() is negative, so subtracting
                    // half of it lowers the baseline about half the text height; the baseline then
                    // sits 10 px above that point.
                    ThemeResources.timelineNotePaint.setColor(0xde000000);
                    ThemeResources.timelineNotePaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(text,
                            photoRect.centerX(),
                            (photoRect.centerY()
                                    - ThemeResources.timelineNotePaint.ascent() / 2f
                                    - 10),
                            ThemeResources.timelineNotePaint);
                }
            }
        }

        // Drawn last so the shadow lies over the line end.
        if (nailType == 1) {
            canvas.drawBitmap(nailShadowBitmap, null, nailRect, null);
        }
    }
}
