/*
 * Shows a date, time or date-time-and-text picker inside an overlay panel and turns the chosen
 * values into packed integers. The constructor type picks the layout. Types 0 and 3 get a chooser
 * layout with date, time and (for 3) content radio tabs, and any other type gets a plain layout.
 * applyArguments then reads picker_type to decide which pickers show, sets the shared mode field
 * used for the anchor animation, and fills the pickers from a packed day (yyyymmdd) and time
 * (hhmm). saveState writes the same packed form back, validate rejects type-3 entries less than
 * five minutes ahead, and release drops the listeners.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.widget.MyEditText;
import com.brilaro.PhotoMemes.gui.widget.SegmentedGroup;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Registers itself as the edit text's IME key observer in bindViews and unregisters in release.
 */
public class CalendarListView extends OverlayPanel implements MyEditText.ImeKeyObserver{
    InputMethodManager inputMethodManager = null;

    MyEditText editText = null;
    DatePicker datePicker = null;
    TimePicker timePicker = null;
    private View contentView2 = null;
    /**
     * Set from the picker_type argument in applyArguments, not from the constructor type; it stays
     * 0 until then, so release and saveState before applyArguments take the type-0 paths.
     */
    private int pickerType = 0;

    ImageView clearButton = null;

    private FrameLayout switcher = null;

    FrameLayout textContainer = null;
    private SegmentedGroup selector = null;
    private RadioButton dateRadio = null, timeRadio = null, contentRadio = null;
    /**
     * Field initializers run after OverlayPanel's constructor, which calls init, but before this
     * constructor's body, so the listener already exists when the radios are wired below.
     */
    private final CompoundButton.OnCheckedChangeListener checkListener = new AlarmToggleListener(this);

    @Override
    public void release() {
        // The editText reference is set by bindViews in the constructor, so its observer is
        // cleared here without a null check.
        super.release();

        this.editText.setObserver(null);
        if (this.clearButton != null) {
            this.clearButton.setOnClickListener(null);
        }
        // Only picker type 3 clears the radio listeners and drops the switcher and text container;
        // the null check on dateRadio stands for all three radios, which are found together in the
        // constructor.
        if (this.pickerType == 3) {
            if (dateRadio != null) {
                dateRadio.setOnCheckedChangeListener(null);
                timeRadio.setOnCheckedChangeListener(null);
                contentRadio.setOnCheckedChangeListener(null);
            }
            this.switcher = null;
            this.textContainer = null;
        }
    }

    public CalendarListView(Context context, int type) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Type 0 removes the content radio so only the date and time tabs remain, while type 3
        // keeps it and listens to it as well.
        if (type == 3 || type == 0) {
            this.contentView2 = inflater.inflate(R.layout.alarm_chooser_view, null);
            this.switcher = (FrameLayout) this.contentView2.findViewById(R.id.alarm_switcher);
            this.textContainer = (FrameLayout) this.contentView2.findViewById(R.id.alarm_text);

            this.selector = (SegmentedGroup) this.contentView2.findViewById(R.id.alarm_selector);
            this.dateRadio = (RadioButton) this.contentView2.findViewById(R.id.alarm_date);
            this.timeRadio = (RadioButton) this.contentView2.findViewById(R.id.alarm_time);
            this.contentRadio = (RadioButton) this.contentView2.findViewById(R.id.alarm_content);
            this.dateRadio.setOnCheckedChangeListener(checkListener);
            this.timeRadio.setOnCheckedChangeListener(checkListener);

            if (type == 0) {
                this.selector.removeView(this.contentRadio);
            } else {
                this.contentRadio.setOnCheckedChangeListener(checkListener);
            }
            this.selector.setColors(0xDE000000, 0xDE000000);
        } else {
            // The plain layout has no switcher, selector or radios, so those fields stay null;
            // such a panel must not be given picker_type 0 or 3, since both branches call
            // dateRadio.setChecked.
            this.contentView2 = inflater.inflate(R.layout.alarm_view, null);
            this.textContainer = (FrameLayout) this.contentView2.findViewById(R.id.alarm_text);
        }

        // Binding runs after either layout is inflated because both layouts are searched for the
        // same picker, input and clear-button ids.
        bindViews();
    }

    /**
     * Packs the date as year*10000 + (month+1)*100 + day; DatePicker months are zero-based, hence
     * the +1. Month index 2 and day 5 give year*10000 + 305, which applyArguments and validate
     * unpack by the reverse divisions.
     */
    private int dateValue() {
        return ((((this.datePicker.getYear() * 100) + this.datePicker.getMonth()) + 1) * 100) + this.datePicker.getDayOfMonth();
    }

    /**
     * Packs the time as hour*100 + minute, so 14:05 becomes 1405; getCurrentHour gives the 0 to 23
     * hour whatever the display mode.
     */
    private int timeValue() {
        return (this.timePicker.getCurrentHour().intValue() * 100) + this.timePicker.getCurrentMinute().intValue();
    }

    private void bindViews() {
        this.datePicker = (DatePicker) this.contentView2.findViewById(R.id.date_picker);
        this.timePicker = (TimePicker) this.contentView2.findViewById(R.id.time_picker);
        this.editText = (MyEditText) this.contentView2.findViewById(R.id.alarm_input);

        // setCalendarViewShown exists only from API level 11, hence the version check;
        // applyArguments repeats the call.
        if (Build.VERSION.SDK_INT > 10) {
            this.datePicker.setCalendarViewShown(false);
        }

        this.editText.setObserver(this);

        this.clearButton = (ImageView) this.contentView2.findViewById(R.id.edit_clear);
        this.clearButton.setOnClickListener(new ClearTextListener2(this));
    }

    @Override
    public void onImeKey(int keycode, KeyEvent keyEvent) {
        // Only the date-time-text panel reacts: for key code 4 from the input method it makes both
        // pickers visible again and takes focus off the text field.
        if (this.pickerType == 3 && keycode == 4) {
            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.VISIBLE);
            editText.clearFocus();
        }
    }

    @Override
    protected View createContentView() {
        return this.contentView2;
    }

    @Override
    public void applyArguments(Bundle args) {
        // Each branch reads only the packed values it uses; an unknown type matches no branch,
        // leaving day and time 0 and all visibility as it was.
        this.pickerType = args.getInt("picker_type");
        int day = 0;
        int time = 0;
        this.clearButton.setVisibility(View.INVISIBLE);

        if (this.pickerType == 0) {
            day = args.getInt("day");
            time = args.getInt("time");
            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            // mode is the action id OverlayPanel.animateIn passes to getAnchorRect; types 0 and 1
            // share mode 2.
            mode = 2;
            dateRadio.setChecked(true);
        } else if (this.pickerType == 1) {
            day = args.getInt("day");
            time = args.getInt("time");
            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
            mode = 2;
        } else if (this.pickerType == 4) {
            day = args.getInt("day");
            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
            mode = 4;
        } else if (this.pickerType == 2) {
            day = args.getInt("day");
            time = args.getInt("time");
            datePicker.setVisibility(View.GONE);
            timePicker.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            mode = 3;
        } else if (this.pickerType == 5) {
            time = args.getInt("time");
            datePicker.setVisibility(View.GONE);
            timePicker.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            mode = 9;
        } else if (this.pickerType == 6) {
            time = args.getInt("time");
            datePicker.setVisibility(View.GONE);
            timePicker.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            mode = 10;
        } else if (this.pickerType == 3) {
            day = args.getInt("day");
            time = args.getInt("time");
            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);

            // Type 3 fills the text field from the data argument and shows all three inputs; the
            // focus and editor listeners set here replace any set by an earlier call.
            this.editText.setText(args.getString("data"));
            mode = 1;
            this.editText.setTextColor(0xDE000000);

            this.editText.setInputType(InputType.TYPE_CLASS_TEXT);
            this.inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            this.editText.setOnFocusChangeListener(new FocusVisibilityListener(this));
            this.editText.setOnEditorActionListener(new SearchEditorActionListener2(this));
            dateRadio.setChecked(true);
        }

        // A day of year*10000 + 305 unpacks to month index 2 and day 5, and a time of 1405 to 14
        // and 5; a missing day of 0 gives year 0, month -1 and day 0.
        int yr = day / 10000;
        int mo = (day / 100) % 100 - 1;
        day %= 100;
        int hr = time / 100;
        int min = time % 100;
        // Only visible pickers are set, so a day of 0 never reaches the date picker for types 5
        // and 6. Types 0 and 3 set both, as their radios hide one.
        if (timePicker.getVisibility() == View.VISIBLE || this.pickerType == 3 || this.pickerType == 0) {
            timePicker.setCurrentHour(hr);
            timePicker.setCurrentMinute(min);
        }
        if (datePicker.getVisibility() == View.VISIBLE || this.pickerType == 3) {
            datePicker.updateDate(yr, mo, day);
        }

        // Every type except 3 hides the text area, including type 0, whose chooser layout contains
        // one.
        if (this.pickerType != 3 && this.textContainer != null) {
            this.textContainer.setVisibility(View.GONE);
        }

        this.guideView.setText(args.getString("guide"));

        // From API 11 the date picker always shows spinners and no calendar view.
        if (Build.VERSION.SDK_INT >= 11) {

            this.datePicker.setCalendarViewShown(false);
            this.datePicker.setSpinnersShown(true);

            if (Build.VERSION.SDK_INT >= 21) {   // Android 5.0 and later
                // The pickers get a fixed 380dp height rounded to the nearest pixel, so at density
                // 2.0 that is 760 px. Types 3 and 0 use frame params with a 10dp top margin, and
                // the rest use centred linear params.
                if (this.pickerType == 3 || this.pickerType == 0) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) (ScreenLayout.densityFactor * 380 + 0.5));
                    lp.topMargin = (int) (ScreenLayout.densityFactor * 10);
                    timePicker.setLayoutParams(lp);
                    datePicker.setLayoutParams(lp);
                } else {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) (ScreenLayout.densityFactor * 380 + 0.5));
                    lp.gravity = Gravity.CENTER;
                    timePicker.setLayoutParams(lp);
                    datePicker.setLayoutParams(lp);
                }
                // Scaling to 0.8 shrinks how the pickers are drawn without changing the measured
                // 380dp box.
                datePicker.setScaleX(0.8f);
                datePicker.setScaleY(0.8f);
                timePicker.setScaleX(0.8f);
                timePicker.setScaleY(0.8f);
            }
        }
    }

    @Override
    public void saveState(Bundle data) {
        // Type 3 nests day, time and text under alarm_info; text that is blank after trimming is
        // replaced by the alert string, so the saved text is never empty.
        if (this.pickerType == 3) {
            Bundle pair = new Bundle();
            pair.putInt("day", dateValue());
            pair.putInt("time", timeValue());
            String text = this.editText.getText().toString().trim();
            if (text == null || text.length() == 0) {
                text = this.context.getString(R.string.alert);
            }
            pair.putString("data", text);

            data.putBundle("alarm_info", pair);
        } else if (this.pickerType == 5 || this.pickerType == 6) {
            data.putInt("time",timeValue());
        } else {
            data.putInt("day", dateValue());
            data.putInt("time", timeValue());
        }
    }

    /**
     * Left empty because OverlayPanel's constructor calls it before this class's fields and
     * constructor body have run.
     */
    @Override
    protected void init() {
    }

    @Override
    protected boolean validate() {
        // Only type 3 is checked. The packed values become a calendar with seconds 0, and anything
        // earlier than now plus 300000 ms (five minutes) shows an error and returns false, so
        // confirm keeps the panel open.
        if (this.pickerType == 3) {
            this.editText.getText().toString().trim();
            Calendar rv = GregorianCalendar.getInstance();
            int day = dateValue();
            int time = timeValue();
            rv.set(day / 10000, (day / 100) % 100 - 1, day % 100, time / 100, time % 100, 0);
            long millis = rv.getTimeInMillis();
            if (millis < System.currentTimeMillis() + 300000L) {
                // callback is non-null here because confirm calls validate only when a callback is
                // set.
                PhotoCalendarApplication app = (PhotoCalendarApplication) callback.getActivity().getApplication();
                app.showMessage(R.string.error_alarm_date, true, 3);
                return false;
            }
        }

        return true;
    }
}
