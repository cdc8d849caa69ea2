/*
 * Paints one month of a calendar widget onto a canvas as a grid of 42 cells, seven per row over
 * six rows. Cells before and after the month are filled with days of the neighbouring months. Day
 * data comes from the model registry by calendar id, and per-day label data (names, special days,
 * holidays, off-day flags) comes from the lunar calendar helper. If there is no model or month,
 * only the separator lines are drawn, and they are always drawn last so they sit on top of every
 * cell. Each visible cell shows either its day label with small text labels, or a fetched image
 * with captions, a corner day badge and optional change icons. Several Paints, passed in or taken
 * from the theme, have their alpha or text alignment changed here and are not restored.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brilaro.PhotoMemes.AppConstants;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.MonthCache;
import com.brilaro.PhotoMemes.model.SingleMonthModel;
import com.brilaro.PhotoMemes.util.LunarCalendar;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state; all work is done in the static draw method, using only its arguments and shared
 * singletons.
 */
public class CalendarGridRenderer {

    /**
     * dayRects must hold at least 42 rectangles, one per grid cell, indexed like the cells. lines
     * is passed straight to Canvas.drawLines, so it needs four floats per segment. cellWidth sets
     * the size thresholds and the off-day circle radius. cornerRect supplies the badge size and is
     * moved to each cell it is drawn in.
     */
    public static void draw(Canvas canvas, long calendarId, int currentMonth, int prevMonth, int nextMonth,
                             boolean showWeekNumbers, boolean highlightWeekend, Rect clipRect,
                             Context context, RectF cornerRect, RectF iconSrc, RectF iconDest, RectF cornerSrc,
                             RectF cornerDst, int cellWidth, int cellHeight, Rect[] dayRects, float[] lines,
                             int textPadding, Paint dimDayText, Paint normalDayText,
                             Paint inverseDayText, Paint eventText, Paint textBkgPaint,
                             Paint todayHighlightPaint, Paint weeklyHeaderPaint, boolean lunarEnabled,
                             Paint lunarHighlightPaint, Paint chineseHolidayHighlightPaint,
                             Paint chineseHolidayPaint, Paint weddingPaint, Paint simpleEventTextPaint,
                             Bitmap bkg, Rect bkgDest) {
        // An empty clip is treated as "draw everything": the background and every cell skip the
        // intersection test when clipEmpty is true.
        canvas.getClipBounds(clipRect);
        boolean clipEmpty = clipRect.isEmpty();

        if (calendarId != -1L) {
            // A missing model or month skips all cell drawing, but the separator lines are still
            // drawn.
            MonthCache monthCache = ModelRegistry.getInstance().getModel(calendarId);
            SingleMonthModel curMonthObj = monthCache != null ? monthCache.getMonth(currentMonth) : null;
            if (curMonthObj != null) {

                // Label data for all three months is fetched up front, because the grid shows
                // leading and trailing days from the neighbouring months.
                JSONArray lunarDataArray = LunarCalendar.getMonthData(currentMonth);
                JSONArray lunarDataArrayPrevMonth = LunarCalendar.getMonthData(prevMonth);
                JSONArray lunarDataArrayNextMonth = LunarCalendar.getMonthData(nextMonth);

                String[] days = AppConstants.dayLabels;

                int numDaysInPrevMonth = curMonthObj.getDaysInPrevMonth(); // how many days are in the previous month?
                int numDaysInCurentMonth = curMonthObj.getDaysInMonth(); // how many days are in this month?
                // Grid cells below this index belong to the previous month, so it is also the
                // count of leading cells.
                int dayOfWeekOfFirstDay = curMonthObj.getFirstDayOffset(showWeekNumbers); // cell of the first day
                int indexOfToday = curMonthObj.getTodayIndex(); // what is the index of today?

                DayInfo[] daysInfo = curMonthObj.getDays();

                // A corner radius of half the badge height gives the badge fully rounded ends.
                final float cornerRound = (float) (cornerRect.height() / 2.0);

                // Both icons are loaded on every draw but used only when lunarEnabled is set and a
                // day's getIsNew() is 1 or more.
                Bitmap newIcon = ThemeResources.loadBitmap("new_corner");
                Bitmap updatedIcon = ThemeResources.loadBitmap("update_corner");

                // Audio days pick their caption from this array by the day's attribute index.
                final String[] minuteLabels = ModelRegistry.getInstance().getMinuteLabels();

                // label data is only used when it covers the days of the month
                boolean hasLunarDataCurrentMonth = lunarDataArray != null && (lunarDataArray.length() >= numDaysInCurentMonth);
                // The current and previous months need at least one entry per day, because entries
                // are looked up by dayIndex. The next month only has to be non-empty.
                boolean hasLunarDataPreviousMonth = lunarDataArrayPrevMonth != null && (lunarDataArrayPrevMonth.length() >= numDaysInPrevMonth);
                boolean hasLunarDataNextMonth = lunarDataArrayNextMonth != null && (lunarDataArrayNextMonth.length() > 0);

                boolean lunarAvailable = LunarCalendar.isLunarAvailable(context);
                boolean holidayAvailable = LunarCalendar.isHolidayAvailable(context);

                // decide whether chinese labels fit the cell size (~56dp)
                boolean smallCellSize = cellWidth > (int) (56.0F * ScreenLayout.densityFactor + 0.5);
                boolean isCN = LunarCalendar.isChineseRegion();
                boolean tablet = ScreenLayout.shortSideDp >= 600;
                // With a density factor of 2 the threshold is (int)(60.5) = 60 px. isLarge is
                // false only when the cell is narrower than that and highlightWeekend is set.
                boolean tooSmall = cellWidth < (int) (30.0F * ScreenLayout.densityFactor + 0.5);
                boolean isLarge = !tooSmall || !highlightWeekend;

                // Used to push the holiday label down from the cell top and the other labels up
                // from the cell bottom.
                int lableOffsetY = textPadding / 2;

                // The division is done in integers before the cast, so a 96 px or 100 px cell both
                // give an off-day circle radius of 8.
                final float lunarHighlightOffset = (float) (cellWidth / 12);
                Paint lunarText;
                Paint lunarFestivalText;
                Paint smallSolarDayText;

                // With highlightWeekend, fixed theme paints replace the caller's highlight paints,
                // but only inside this call. Otherwise the caller's lunarHighlightPaint and
                // chineseHolidayHighlightPaint are kept.
                if (highlightWeekend) {
                    lunarHighlightPaint = ThemeResources.brownLunarSmallPaint;
                    chineseHolidayHighlightPaint = ThemeResources.darkRedLunarSmallPaint;
                    lunarText = ThemeResources.redLunarSmallPaint;
                    smallSolarDayText = ThemeResources.redSmallDayPaint;
                    lunarFestivalText = ThemeResources.whiteLunarSmallPaint;
                } else {
                    smallSolarDayText = ThemeResources.redSmallDayPaint;
                    lunarFestivalText = weddingPaint;
                    lunarText = chineseHolidayPaint;
                }

                // paddings of the small labels inside a cell
                int labelBottomPadding;
                // The paddings are chosen from highlightWeekend, tablet and cell width. Tablets
                // get 1 dp, other highlightWeekend layouts 1 px, and narrow cells without
                // highlightWeekend get no bottom or top padding.
                int holidayTopPadding;
                int labelRightPadding;
                if (highlightWeekend) {
                    if (tablet) {
                        int labelLeftPadding = (int) (1 * ScreenLayout.densityFactor + 0.5);
                        labelRightPadding = (int) (1 * ScreenLayout.densityFactor + 0.5);
                        holidayTopPadding = (int) (1 * ScreenLayout.densityFactor + 0.5);
                        labelBottomPadding = (int) (1 * ScreenLayout.densityFactor + 0.5);
                    } else {
                        labelBottomPadding = 1;
                        holidayTopPadding = 1;
                        labelRightPadding = 1;
                    }
                } else if (cellWidth > (int) (50.0F * ScreenLayout.densityFactor + 0.5)) {
                    labelBottomPadding = 1;
                    holidayTopPadding = 1;
                    labelRightPadding = 1;
                } else {
                    labelBottomPadding = 0;
                    holidayTopPadding = 0;
                    labelRightPadding = 1;
                }


                /** ---------------
                 BKG
                 --------------------*/
                if (bkg != null && (clipEmpty || Rect.intersects(clipRect, bkgDest))) {
                    canvas.drawBitmap(bkg, null, bkgDest, null);
                }


                /** ---------------
                 Day bkg and text
                 --------------------*/

                Paint cornerTextPaint = null;

                // Each pass handles one of the 42 grid cells.
                for (int i = 0; i < 7 * 6; ++i) {

                    // ignore invisible fields
                    if (!clipEmpty && !Rect.intersects(clipRect, dayRects[i])) {
                        continue;
                    }

                    String identifier = null;
                    String singleLine = null;
                    JSONArray currentLunarInfo;
                    Paint fillPaint;
                    DayInfo dayInfo;
                    String dayLabel;
                    int dayIndex;
                    int dayStatus;
                    Paint ledDayText;

                    // With a 30-day previous month and 3 leading cells, i = 0, 1, 2 give dayIndex
                    // 27, 28, 29, the last three indices of that month.
                    if (i < dayOfWeekOfFirstDay) {
                        // part of the previous month
                        currentLunarInfo = hasLunarDataPreviousMonth ? lunarDataArrayPrevMonth : null;
                        dayIndex = numDaysInPrevMonth - dayOfWeekOfFirstDay + i;
                        dayLabel = days[dayIndex];
                        fillPaint = ThemeResources.translucentRedFillPaint;
                        // These paints are shared by all cells, so every branch sets alpha again.
                        // Without this, a dimmed out-of-month cell would leave the next
                        // current-month cell's labels faint.
                        lunarHighlightPaint.setAlpha(87);
                        chineseHolidayHighlightPaint.setAlpha(57);
                        lunarText.setAlpha(57);
                        smallSolarDayText.setAlpha(57);
                        dayInfo = null;
                        dayStatus = 0;
                        ledDayText = dimDayText;

                    } else if (i < dayOfWeekOfFirstDay + numDaysInCurentMonth) {
                        // part of the current month

                        dayIndex = (i - dayOfWeekOfFirstDay);
                        dayInfo = daysInfo[dayIndex];

                        dayLabel = days[dayIndex];

                        // Type 3 shows the note preview image, type 1 a fixed audio resource, and
                        // any other type the day's preview. A null preview sends the cell down the
                        // text-only path.
                        dayStatus = dayInfo.getType();
                        if (dayStatus == 3) {
                            identifier = dayInfo.getNotePrev();
                        } else if (dayStatus == 1) {
                            identifier = "resource:audio";
                        } else {
                            identifier = dayInfo.getPreview();
                        }

                        singleLine = dayInfo.getNote();

                        // Today's cell uses the inverse paint because it also gets the background
                        // fill below.
                        ledDayText = i == indexOfToday ? inverseDayText : normalDayText;

                        currentLunarInfo = hasLunarDataCurrentMonth ? lunarDataArray : null;
                        fillPaint = ThemeResources.redFillPaint;

                        lunarHighlightPaint.setAlpha(255);
                        chineseHolidayHighlightPaint.setAlpha(255);
                        lunarText.setAlpha(255);
                        smallSolarDayText.setAlpha(255);

                        cornerTextPaint = eventText;

                    } else {
                        // after current month, part of upcoming month
                        currentLunarInfo = hasLunarDataNextMonth ? lunarDataArrayNextMonth : null;
                        // With 3 leading cells and a 31-day month, i = 34 gives dayIndex 0, the
                        // first day of the next month.
                        dayIndex = i - (dayOfWeekOfFirstDay + numDaysInCurentMonth);
                        dayLabel = days[dayIndex];
                        fillPaint = ThemeResources.translucentRedFillPaint;
                        lunarHighlightPaint.setAlpha(87);
                        chineseHolidayHighlightPaint.setAlpha(57);
                        lunarText.setAlpha(57);
                        smallSolarDayText.setAlpha(57);
                        dayInfo = null;
                        dayStatus = 0;
                        ledDayText = dimDayText;
                    }

                    boolean isLunarOffDay;
                    String lunarSolarDayString;
                    String lunarFestivalString;
                    String lunarText2;
                    int avgTextSize;

                    // Parsed as (!lunarAvailable && !holidayAvailable) || currentLunarInfo ==
                    // null, so either condition clears every label for the cell.
                    if (!lunarAvailable && !holidayAvailable || currentLunarInfo == null) {
                        isLunarOffDay = false;
                        avgTextSize = 0;
                        lunarSolarDayString = null;
                        lunarFestivalString = null;
                        lunarText2 = null;
                    } else {
                        // Each month's array is indexed by the same dayIndex used for the day
                        // labels.
                        JSONObject currentDayLunarObj = currentLunarInfo.optJSONObject(dayIndex);
                        if (lunarAvailable) {
                            lunarSolarDayString = currentDayLunarObj.optString("name", null);
                            lunarFestivalString = currentDayLunarObj.optString("special", null);
                            // a special day replaces the name
                            if (lunarFestivalString != null) {
                                lunarSolarDayString = null;
                            }
                        } else {
                            lunarSolarDayString = null;
                            lunarFestivalString = null;
                        }
                        if (holidayAvailable) {
                            lunarText2 = currentDayLunarObj.optString("holiday", null);

                            // avgTextSize is the number of holiday characters to draw. A
                            // 7-character holiday is cut to 5 in cells wider than 56 dp and to 4
                            // otherwise. 0 means the length is measured later against the cell
                            // width.
                            if (isCN && lunarText2 != null && (highlightWeekend || !tablet)) {
                                avgTextSize = lunarText2.length();
                                if (smallCellSize) {
                                    if (avgTextSize > 5) {
                                        avgTextSize = 5;
                                    }
                                } else if (avgTextSize > 4) {
                                    avgTextSize = 4;
                                }
                            } else {
                                avgTextSize = 0;
                            }
                            // The off flag is read only when holiday data is enabled, and it draws
                            // the circle mark at the end of the loop.
                            isLunarOffDay = currentDayLunarObj.optBoolean("off", false);
                        } else {
                            isLunarOffDay = false;
                            avgTextSize = 0;
                            lunarText2 = null;
                        }
                    }

                    // No image identifier: the cell shows text only.
                    if (identifier == null) {

                        // Only today's cell gets a filled background behind its text.
                        if (i == indexOfToday) {
                            canvas.drawRect(dayRects[i], ThemeResources.backgroundFillPaint);
                        }

                        if (isLarge) {
                            // The text is centred in the cell. For left 0 and right 99, x = 0 +
                            // 100 / 2 = 50. ascent() is negative, so an ascent of -20 moves the
                            // baseline 10 px below the cell's middle.
                            canvas.drawText(dayLabel, dayRects[i].left + (dayRects[i].right - dayRects[i].left + 1) / 2,
                                    dayRects[i].top + (dayRects[i].bottom - dayRects[i].top + 1) / 2 - ledDayText.ascent() / 2.0F,
                                    ledDayText);

                            if (lunarSolarDayString != null) {
                                // Without highlightWeekend, and when the paint is not
                                // centre-aligned, the label is anchored at the right edge less
                                // labelRightPadding. Otherwise it is centred. Today's cell always
                                // uses lunarFestivalText.
                                if (!highlightWeekend && lunarHighlightPaint.getTextAlign() != Paint.Align.CENTER) {
                                    if (i == indexOfToday) {
                                        // lunarFestivalText is realigned before each use, because
                                        // other branches set it to CENTER or LEFT.
                                        lunarFestivalText.setTextAlign(Paint.Align.RIGHT);
                                        canvas.drawText(lunarSolarDayString, dayRects[i].right - labelRightPadding,
                                                dayRects[i].bottom - lableOffsetY - lunarFestivalText.ascent() / 2.0F - labelBottomPadding,
                                                lunarFestivalText);
                                    } else {
                                        canvas.drawText(lunarSolarDayString, dayRects[i].right - labelRightPadding,
                                                dayRects[i].bottom - lableOffsetY - lunarHighlightPaint.ascent() / 2.0F - labelBottomPadding,
                                                lunarHighlightPaint);
                                    }
                                } else if (i == indexOfToday) {
                                    canvas.drawText(lunarSolarDayString, dayRects[i].left + (dayRects[i].right - dayRects[i].left + 1) / 2,
                                            dayRects[i].bottom - lableOffsetY - lunarFestivalText.ascent() / 2.0F - labelBottomPadding,
                                            lunarFestivalText);
                                } else {
                                    canvas.drawText(lunarSolarDayString, dayRects[i].left + (dayRects[i].right - dayRects[i].left + 1) / 2,
                                            dayRects[i].bottom - lableOffsetY - lunarHighlightPaint.ascent() / 2.0F - labelBottomPadding,
                                            lunarHighlightPaint);
                                }
                            }

                            if (lunarFestivalString != null) {
                                // Special-day labels follow the same placement rules as names,
                                // using the holiday highlight paint instead.
                                if (!highlightWeekend && chineseHolidayHighlightPaint.getTextAlign() != Paint.Align.CENTER) {
                                    if (i == indexOfToday) {
                                        lunarFestivalText.setTextAlign(Paint.Align.RIGHT);
                                        canvas.drawText(lunarFestivalString, dayRects[i].right - labelRightPadding,
                                                dayRects[i].bottom - lableOffsetY - lunarFestivalText.ascent() / 2.0F - labelBottomPadding,
                                                lunarFestivalText);
                                    } else {
                                        canvas.drawText(lunarFestivalString, dayRects[i].right - labelRightPadding,
                                                dayRects[i].bottom - lableOffsetY - chineseHolidayHighlightPaint.ascent() / 2.0F - labelBottomPadding,
                                                chineseHolidayHighlightPaint);
                                    }
                                } else if (i == indexOfToday) {
                                    canvas.drawText(lunarFestivalString, dayRects[i].left + (dayRects[i].right - dayRects[i].left + 1) / 2,
                                            dayRects[i].bottom - lableOffsetY - lunarFestivalText.ascent() / 2.0F - labelBottomPadding,
                                            lunarFestivalText);
                                } else {
                                    canvas.drawText(lunarFestivalString, dayRects[i].left + (dayRects[i].right - dayRects[i].left + 1) / 2,
                                            dayRects[i].bottom - lableOffsetY - chineseHolidayHighlightPaint.ascent() / 2.0F - labelBottomPadding,
                                            chineseHolidayHighlightPaint);
                                }
                            }

                            if (lunarText2 != null) {
                                if (avgTextSize == 0) {
                                    // breakText counts how many characters fit in the cell width.
                                    // This is the fallback when no cap was set above.
                                    avgTextSize = lunarText.breakText(lunarText2, true, dayRects[i].right - dayRects[i].left, null);
                                }
                                // The holiday label sits at the top centre of the cell, lowered by
                                // lableOffsetY and holidayTopPadding.
                                if (i == indexOfToday) {
                                    lunarFestivalText.setTextAlign(Paint.Align.CENTER);
                                    canvas.drawText(lunarText2, 0, avgTextSize, dayRects[i].left + (dayRects[i].right - dayRects[i].left + 1) / 2,
                                            holidayTopPadding + (dayRects[i].top + lableOffsetY - lunarFestivalText.ascent() / 2.0F),
                                            lunarFestivalText);
                                } else {
                                    lunarText.setTextAlign(Paint.Align.CENTER);
                                    canvas.drawText(lunarText2, 0, avgTextSize, dayRects[i].left + (dayRects[i].right - dayRects[i].left + 1) / 2,
                                            dayRects[i].top + lableOffsetY - lunarText.ascent() / 2.0F + holidayTopPadding,
                                            lunarText);
                                }
                            }
                        } else if (lunarText2 != null && highlightWeekend) {
                            // In a too-small cell with a holiday under highlightWeekend, the day
                            // label uses the small solar-day paint.
                            canvas.drawText(dayLabel, dayRects[i].left + (dayRects[i].right - dayRects[i].left + 1) / 2,
                                    dayRects[i].top + (dayRects[i].bottom - dayRects[i].top + 1) / 2 - smallSolarDayText.ascent() / 2.0F,
                                    smallSolarDayText);
                        } else {
                            // Too-small cells without a holiday label, or without
                            // highlightWeekend, show only the centred day label.
                            canvas.drawText(dayLabel, dayRects[i].left + (dayRects[i].right - dayRects[i].left + 1) / 2,
                                    dayRects[i].top + (dayRects[i].bottom - dayRects[i].top + 1) / 2 - ledDayText.ascent() / 2.0F,
                                    ledDayText);
                        }

                    } else {

                        // When no bitmap comes back, no image is drawn, but captions, the badge
                        // and the marks below still are.
                        Bitmap bm = ImageFetcher.fetchBitmap(identifier, -1L, dayRects[i], "cover", true, curMonthObj);
                        if (bm != null) {
                            // Audio days draw the icon at iconSrc, shifted into the cell. Other
                            // days stretch the image over the whole cell.
                            if (dayStatus == 1) {
                                iconDest.set(iconSrc);
                                iconDest.offset(dayRects[i].left, dayRects[i].top);
                                canvas.drawBitmap(bm, null, iconDest, null);
                            } else {
                                canvas.drawBitmap(bm, null, dayRects[i], null);
                            }
                        }

                        if (dayStatus == 3) {
                            // caption drawn over the card, cut to the cell width
                            if (singleLine != null) {
                                // The caption takes the day's colour and is cut to the characters
                                // that fit in the cell width less 8 px. It is drawn whole only
                                // when it fits entirely.
                                textBkgPaint.setColor(dayInfo.getColor());
                                final int length = textBkgPaint.breakText(singleLine, true, dayRects[i].right - dayRects[i].left - 8, null);
                                if (length >= singleLine.length()) {
                                    canvas.drawText(singleLine, dayRects[i].centerX(), dayRects[i].centerY() - textBkgPaint.ascent() / 2.0F, textBkgPaint);
                                } else {
                                    canvas.drawText(singleLine, 0, length, dayRects[i].centerX(), dayRects[i].centerY() - textBkgPaint.ascent() / 2.0F, textBkgPaint);
                                }
                            }
                        } else if (dayStatus == 1) {
                            // For audio days, the label chosen by attribute index is drawn in
                            // black at alpha 0xDE. It is raised 4 px under highlightWeekend and 6
                            // px otherwise.
                            final String txt = minuteLabels[dayInfo.getAttrIndex()];
                            textBkgPaint.setColor(0xDE000000);
                            canvas.drawText(txt, dayRects[i].centerX(), dayRects[i].centerY() - textBkgPaint.ascent() / 2.0F - (highlightWeekend ? 4 : 6), textBkgPaint);
                        }

                        // Over images, the holiday text appears only without highlightWeekend,
                        // drawn left-aligned at the top-left corner.
                        if (lunarText2 != null && !highlightWeekend) {
                            if (avgTextSize == 0) {
                                avgTextSize = lunarText.breakText(lunarText2, true, dayRects[i].right - dayRects[i].left, null);
                            }

                            // Preview-image days use lunarFestivalText; note and audio days use
                            // lunarText.
                            if (dayStatus != 3 && dayStatus != 1) {
                                lunarFestivalText.setTextAlign(Paint.Align.LEFT);
                                canvas.drawText(lunarText2, 0, avgTextSize, dayRects[i].left + 1, dayRects[i].top - lunarFestivalText.ascent(), lunarFestivalText);
                            } else {
                                lunarText.setTextAlign(Paint.Align.LEFT);
                                canvas.drawText(lunarText2, 0, avgTextSize, dayRects[i].left + 1, dayRects[i].top - lunarText.ascent(), lunarText);
                            }
                        }

                        // day number badge in the top right corner
                        cornerRect.offsetTo(dayRects[i].right - cornerRect.right + cornerRect.left - 1.0F, dayRects[i].top);
                        // The badge is moved to the top-right corner, 1 px in from the edge. For a
                        // cell right of 100 and a badge 20 wide, its left becomes 79. Today's
                        // badge is filled with weeklyHeaderPaint, other days with
                        // todayHighlightPaint.
                        canvas.drawRoundRect(cornerRect, cornerRound, cornerRound, i == indexOfToday ? weeklyHeaderPaint : todayHighlightPaint);
                        // The badge label is centred horizontally in the badge. Its vertical
                        // position always uses eventText's ascent, whichever paint draws it.
                        if (lunarText2 != null && highlightWeekend) {
                            canvas.drawText(dayLabel, cornerRect.left + (cornerRect.right - cornerRect.left + 1.0F) / 2.0F,
                                    dayRects[i].top - eventText.ascent(),
                                    ThemeResources.redSmallestPaint);
                        } else {
                            canvas.drawText(dayLabel, cornerRect.left + (cornerRect.right - cornerRect.left + 1.0F) / 2.0F,
                                    dayRects[i].top - eventText.ascent(),
                                    cornerTextPaint);
                        }

                        // A change state of 1 shows the new icon, and any higher value shows the
                        // updated icon.
                        if (lunarEnabled) {
                            int changeState = dayInfo.getIsNew();
                            if (changeState >= 1) {
                                cornerDst.set(cornerSrc);
                                // The change icon sits in the bottom-left corner, 1 px above the
                                // cell bottom.
                                cornerDst.offset(dayRects[i].left, dayRects[i].top + dayRects[i].height() - cornerDst.height() - 1.0F);
                                if (changeState == 1) {
                                    canvas.drawBitmap(newIcon, null, cornerDst, null);
                                } else {
                                    canvas.drawBitmap(updatedIcon, null, cornerDst, null);
                                }
                            }
                        }

                    }


                    // A filled circle in the top-left corner. Its colour depends on whether the
                    // cell is in the current month.
                    if (isLunarOffDay) {
                        // draw off-day mark
                        canvas.drawCircle(dayRects[i].left + lunarHighlightOffset + 1.0F, dayRects[i].top + lunarHighlightOffset + 1.0F, lunarHighlightOffset, fillPaint);
                    }

                }
            }
        }

        // draw the separator lines last
        canvas.drawLines(lines, 0, lines.length, simpleEventTextPaint);
    }
}
