/*
 * Shows the day timeline as a RecyclerView placed in a parent RelativeLayout as a strip along one
 * axis. attachTo creates the list once, picks horizontal or vertical orientation from the screen
 * orientation and the allow_landscape resource, swaps in the matching spacing decoration and
 * connects the adapter. TimelineAdapter turns the day model's slots into cells: history slots with
 * a non-positive slot value become placeholder cells labelled from the hour labels, and the rest
 * use the base adapter's view types. The adapter's margin mode follows the orientation chosen in
 * attachTo through onVisibilityChanged, and getCount must run before position lookups because it
 * refreshes the cached slot count.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DataHolder;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.model.BaseModel;
import com.brilaro.PhotoMemes.model.DayModel;
import com.brilaro.PhotoMemes.util.ScreenLayout;

/**
 * GUI logic and RecyclerView management for displaying a timeline of items.
 */
public class TimelineFragment extends TodayScroller {
    public TimelineFragment(Context context, long id, PhotoCalendarApplication appCtx, boolean useHorizontal) {
        super(context, id, appCtx, useHorizontal);
    }

    /**
     * Each lookup here delegates to the adapter's day model; this one returns the last day that
     * holds data.
     */
    public synchronized DayInfo getRecyclerView() {
        return container.getDayModel().getLastDayWithData();
    }

    /**
     * Day preceding the given time, as the day model reports it; unlike its neighbours this method
     * is not synchronized.
     */
    public DayInfo getDayInfo(int time) {
        return container.getDayModel().getPreviousDay(time);
    }

    /**
     * Finds a day by id through the model's findOtherDay.
     */
    public synchronized DayInfo getDayInfoById(long id) {
        return container.getDayModel().findOtherDay(id);
    }

    /**
     * Returns the model's day after the given one; nothing is written to the model here.
     */
    public synchronized DayInfo saveDayInfo(DayInfo day) {
        return container.getDayModel().getNextDay(day);
    }

    @Override
    public void attachTo(RelativeLayout parent, int size) {
        // size is the strip height for a horizontal list, or the column width for a vertical one.
        container2 = parent;
        boolean reverse = false;
        // reverse is true in portrait and also whenever allow_landscape is 0, and true means a
        // horizontal list; landscape with allow_landscape 1 leaves it false, so the list runs
        // vertically.
        if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
            reverse = true;
        if (context.getResources().getInteger(R.integer.allow_landscape) == 0) {
            reverse = true;
        }
        // Removes a list left by an earlier call so the parent never holds two.
        View child = container2.findViewWithTag("table");
        if (child != null)
            container2.removeView(child);
        // Created once and reused across calls, so gesture setup runs only when the list is first
        // created.
        if (recyclerView == null) {
            recyclerView = new RecyclerView(context);
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // The tag lets the next attachTo call find and remove this view.
            recyclerView.setTag("table");
            recyclerView.setHasFixedSize(true);
            setupGestures();
        }
        if (reverse) {
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size);
            recyclerView.setLayoutParams(lparams);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            // Removing both decorations before adding one keeps exactly one attached, so repeated
            // calls do not stack offsets.
            recyclerView.removeItemDecoration(verticalDecoration);
            recyclerView.removeItemDecoration(horizontalDecoration);
            recyclerView.addItemDecoration(horizontalDecoration);
        } else {
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT);
            recyclerView.setLayoutParams(lparams);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.removeItemDecoration(horizontalDecoration);
            recyclerView.removeItemDecoration(verticalDecoration);
            recyclerView.addItemDecoration(verticalDecoration);
        }

        container2.addView(recyclerView);
        // The adapter learns the orientation before it is attached, then loads its data; without
        // an adapter the list stays empty.
        if (container != null) {
            container.onVisibilityChanged(reverse);
            recyclerView.setAdapter(container);
            container.loadData();
        }
    }

    @Override
    protected TodayAdapter createAdapter() {
        // Timeline cells are created with allowBake false.
        return new TimelineAdapter(context, selectedIndex, date, this, false);
    }

    /**
     * Spacing decorations; attachTo keeps whichever one matches the current orientation.
     */
    private final RecyclerView.ItemDecoration horizontalDecoration = new HorizontalSpacingDecoration(this);

    private final RecyclerView.ItemDecoration verticalDecoration = new VerticalSpacingDecoration(this);

    /**
     * Adapter over the day model's slots, where positions below historyCount are history slots;
     * historyCount is refreshed only by getCount.
     */
    public static class TimelineAdapter extends TodayAdapter {
        /**
         * Slot count cached by the last getCount call; it is 0 until then, so every position falls
         * through to the base view type.
         */
        private int historyCount = 0;
        /**
         * True when time labels keep their layout positions; false in the landscape layout, where
         * labels sit below the thumbnail.
         */
        private boolean compactMargins = true;

        public TimelineAdapter(Context context, int idxSelected, long today, TodayScroller container, boolean allowBake) {
            super(context, idxSelected, today, container, allowBake);
            // Square thumbnails, one day cell height on each side.
            this.thumbParams.width = ScreenLayout.dayCellHeightPx;
            this.thumbParams.height = ScreenLayout.dayCellHeightPx;

            this.thumbParams.topMargin = 0;
            boolean isVertical = this.appContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            // Non-compact only when allow_landscape is positive and the screen is in landscape;
            // then the thumbnail reserves the timestamp height below it and the label starts one
            // thumbnail height down.
            if (!(context.getResources().getInteger(R.integer.allow_landscape) <= 0 || isVertical)) {
                this.compactMargins = false;
                this.thumbParams.bottomMargin = this.appContext.getResources().getDimensionPixelSize(R.dimen.timestamp_height);
                this.timeParams.topMargin = this.thumbParams.height;
            } else {
                this.timeParams.topMargin = 0;
                this.compactMargins = true;
            }
            this.showPast = false;
        }

        @Override
        public int getItemViewType(int position) {
            // With historyCount 5, position 2 with slot value -3 yields -1, a placeholder, while
            // position 7 takes the base type directly.
            if (position >= this.historyCount) {
                return super.getItemViewType(position);
            } else {
                int slot = getDayModel().getSlotValue(position);
                if (slot <= 0)
                    return -1;
                return super.getItemViewType(position);
            }
        }

        @Override
        public int findItemPosition(long time, String hour, long selectedDate, int slotIndex) {
            return getDayModel().findPosition(time, hour, selectedDate, slotIndex);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCell(parent, viewType);
        }

        @Override
        public void bindCell(CellHolder holder, int position) {
            // Type -1 cells are filled here from the hour labels, and every other type uses the
            // base binding.
            int type = getItemViewType(position);
            View v = holder.itemView;
            if (type == -1) {
                int slot = getDayModel().getSlotValue(position);
                String[] hours = getDayModel().getHourLabels();
                TextView note = (TextView) v.findViewById(R.id.time_note);
                TextView label = (TextView) v.findViewById(R.id.time_label);
                FAImageView frontImage = (FAImageView) v.findViewById(R.id.time_photo);
                // Placeholder slot values are non-positive, so the negation indexes the labels:
                // slot 0 reads hours[0] and slot -3 reads hours[3].
                label.setText(hours[-slot]);
                frontImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Placeholders show the "resource:empty" image, centred inside and bounded by
                // thumbSize.
                frontImage.setImageUrlWithMax("resource:empty", -1L, thumbSize);
                frontImage.bringToFront();

                // Hides the note that createCell makes visible, and the flag where the layout has
                // one.
                note.setVisibility(View.GONE);
                ImageView flag = (ImageView) v.findViewById(R.id.flag);
                if (flag != null)
                    flag.setVisibility(View.GONE);
            } else {
                super.bindCell(holder, position);
            }
        }

        @Override
        public void onFinished(BaseModel caller, DataHolder dataHolder) {
            // Only results from a DayModel matching this adapter's day key and calendar id are
            // applied; loads for other days or calendars are ignored.
            if (caller != null && caller instanceof DayModel) {
                DayModel model = (DayModel) caller;
                if (model.getDayKey() == this.year && model.getCalendarId() == this.dateKey) {
                    super.onFinished(caller, dataHolder);
                    // After the base handling, a selected day (currentId not -1) that the model
                    // knows is passed to the owner's listener, when both the owner and the
                    // listener exist.
                    if (this.currentId != -1) {
                        DayInfo viewInfo = model.getDayById(this.currentId);
                        if (viewInfo != null)
                            if (this.owner.get() != null) {
                                if (this.owner.get().getListener() != null)
                                    this.owner.get().getListener().onDayInfoLoaded(viewInfo);
                            }
                    }
                }
            }
        }

        @Override
        public void onVisibilityChanged(boolean isVertical) {
            // Any non-zero allow_landscape enables the wide layout here, while the constructor
            // requires a positive value.
            boolean allowLandscape = this.appContext.getResources().getInteger(R.integer.allow_landscape) != 0;
            // attachTo passes true for a horizontal list, so horizontal lists get compact margins
            // and vertical lists in landscape get the label offset.
            if (!isVertical && allowLandscape) {
                this.compactMargins = false;
                this.thumbParams.bottomMargin = this.appContext.getResources().getDimensionPixelSize(R.dimen.timestamp_height);
                this.timeParams.topMargin = this.thumbParams.height;
            } else {
                this.thumbParams.bottomMargin = 0;
                this.compactMargins = true;
            }
        }

        @Override
        public long getItemId(int position) {
            // History positions use the model's day id, and all later positions share -25.
            return position < this.historyCount ? getDayModel().getDayIdAt(position) : -25;
        }

        @Override
        public CellHolder createCell(ViewGroup parent, int viewType) {
            CellHolder holder;
            // Type -2 cells come entirely from the base adapter.
            if (viewType == -2) {
                holder = super.createCell(parent, viewType);
            } else {
                LayoutInflater inflater = LayoutInflater.from(this.appContext);
                TextView tv;
                TextView note;
                FAImageView frontImage;

                // Instance a new cell for display.
                View v;
                // Placeholder cell for a slot without content
                if (viewType == -1) {
                    v = inflater.inflate(R.layout.today_cell_text, parent, false);
                    note = (TextView) v.findViewById(R.id.time_note);
                    tv = (TextView) v.findViewById(R.id.time_label);
                    frontImage = (FAImageView) v.findViewById(R.id.time_photo);
                    // Tag 1 marks text-style cells and tag 0 marks image cells.
                    v.setTag(1);
                    frontImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Show the note.
                    note.setVisibility(View.VISIBLE);
                    note.bringToFront();
                } else if (viewType == 0) {
                    v = inflater.inflate(R.layout.today_cell_image, parent, false);
                    tv = (TextView) v.findViewById(R.id.time_label);
                    frontImage = (FAImageView) v.findViewById(R.id.time_photo);
                    v.setTag(0);
                    frontImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    frontImage.bringToFront();
                    // Image cells hide the tape overlay.
                    View tape = v.findViewById(R.id.time_tape);
                    tape.setVisibility(View.GONE);
                } else if (viewType == 2) {
                    v = inflater.inflate(R.layout.today_cell_audio, parent, false);
                    note = (TextView) v.findViewById(R.id.time_note);
                    tv = (TextView) v.findViewById(R.id.time_label);
                    frontImage = (FAImageView) v.findViewById(R.id.time_photo);
                    v.setTag(1);
                    frontImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    note.setVisibility(View.VISIBLE);
                    note.bringToFront();
                    // Audio cells get fixed audio artwork, bounded by thumbSize, once at creation
                    // rather than on each bind.
                    frontImage.setImageUrlWithMax(ScreenLayout.audioCellResourceUri(), -1, thumbSize);
                } else {
                    // Any other type falls back to the text cell layout.
                    v = inflater.inflate(R.layout.today_cell_text, parent, false);
                    note = (TextView) v.findViewById(R.id.time_note);
                    tv = (TextView) v.findViewById(R.id.time_label);
                    frontImage = (FAImageView) v.findViewById(R.id.time_photo);
                    v.setTag(1);
                    frontImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Show the note.
                    note.setVisibility(View.VISIBLE);
                    note.bringToFront();
                }
                // Make the front image the same size for all cells.
                View front = v.findViewById(R.id.time_content);
                // Every cell's content view receives the same thumbParams object, so all
                // thumbnails share one size.
                front.setLayoutParams(this.thumbParams);
                // The label offset applies only in the non-compact layout and never to
                // placeholders.
                if (!compactMargins && viewType != -1)
                    tv.setLayoutParams(this.timeParams);
                holder = new CellHolder(v);
            }
            return holder;
        }

        @Override
        public synchronized int getCount() {
            // Refreshes historyCount, which getItemViewType, getItemId and getItem read
            // afterwards.
            this.historyCount = getDayModel().getSlotCount();
            return this.historyCount;
        }

        @Override
        public Object getItem(int position) {
            // Null for positions past the history slots.
            return position < this.historyCount ? getDayModel().getDayAt(position) : null;
        }
    }
}
