/*
 * Shows a full-screen, dimmed modal dialog whose title, buttons and message come entirely from its
 * argument bundle. The static factories store the message (a span, a literal string or a string
 * resource id), an action code, a dialog type and optional button label ids, and onCreateView
 * reads them back to build the layout. Both buttons end in notifyResult, which forwards the choice
 * and action code to the hosting BaseActivity for confirmation dialogs, tells it the dialog
 * closed, and dismisses. Because the state lives in the arguments, a fragment recreated by the
 * framework shows the same content.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;

public class ConfirmDialogFragment extends ContentDialogFragment {
    /**
     * Label string resources for the two buttons, where -1 means the default labels; onCreateView
     * overwrites both from the yes_id and no_id arguments.
     */
    private int yesId = -1;
    private int noId = -1;
    /**
     * Inflated layout root, set in onCreateView, so getContentView returns null before the view
     * exists.
     */
    private ViewGroup rootView = null;

    /**
     * Builds a dialog whose message is styled text; msgid is -1 because onCreateView shows the
     * span whenever the span key is present.
     */
    public static ConfirmDialogFragment newSpanInstance(CharSequence span, int action, int type, int yes, int no) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        Bundle bdl = new Bundle();
        bdl.putInt("msgid", -1);
        bdl.putInt("action", action);
        bdl.putInt("type", type);
        bdl.putInt("yes_id", yes);
        bdl.putInt("no_id", no);
        bdl.putCharSequence("span", span);
        frag.setArguments(bdl);
        return frag;
    }

    /**
     * A non-null text is shown instead of the messageId string; buttons keep their default labels
     * because both label ids are stored as -1.
     */
    public static ConfirmDialogFragment newInstance(String text, int messageId, int action, int type) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        Bundle bdl = new Bundle();
        bdl.putInt("msgid", messageId);
        if (text != null)
            bdl.putString("msg", text);
        bdl.putInt("action", action);
        bdl.putInt("type", type);
        bdl.putInt("yes_id", -1);
        bdl.putInt("no_id", -1);
        frag.setArguments(bdl);
        return frag;
    }

    /**
     * Same as the four-argument form, but yes and no name button label resources, which are used
     * only for type 0 dialogs when yes is not -1.
     */
    public static ConfirmDialogFragment newInstance(String text, int messageId, int action, int type, int yes, int no) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        Bundle bdl = new Bundle();
        bdl.putInt("msgid", messageId);
        if (text != null)
            bdl.putString("msg", text);
        bdl.putInt("action", action);
        bdl.putInt("type", type);
        bdl.putInt("yes_id", yes);
        bdl.putInt("no_id", no);
        frag.setArguments(bdl);
        return frag;
    }

    /* Notify the calling activity about the user's choice. */
    final void notifyResult(boolean yesResult) {
        Bundle args = getArguments();
        int action = args.getInt("action");
        BaseActivity act = (BaseActivity) getActivity();
        // Only confirmation dialogs (type 0) report the choice and action code; info and error
        // dialogs just tell the activity they were dismissed, before dismiss runs for every type.
        if (getArguments().getInt("type") == 0)
            act.onDialogResult(yesResult, action);
        act.onFragmentDismissed(-1);
        dismiss();
    }

    public void setButtonIds(int yesButtonRes, int noButtonRes) {
        this.yesId = yesButtonRes;
        this.noId = noButtonRes;
    }

    @Override
    public ViewGroup getContentView() {
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog mDialog = getDialog();
        // Enter and exit animation style for the dialog window, applied once the dialog and its
        // window exist.
        mDialog.getWindow().getAttributes().windowAnimations = R.style.zoomFadeDialogAnimation;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Translucent, title-less theme; the window is stretched to the whole screen and the
        // content behind it is dimmed to 30%.
        Dialog mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams wparams = ((Dialog) mDialog).getWindow().getAttributes();
        wparams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wparams.height = WindowManager.LayoutParams.MATCH_PARENT;
        wparams.gravity = Gravity.CENTER;

        wparams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wparams.dimAmount = 0.3f;

        ((Dialog) mDialog).getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Not cancelable by back key or outside touch here; onCreateView sets cancelability again
        // per dialog type.
        mDialog.setCancelable(false);
        return mDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button btn1;
        Button btn2;
        TextView tv;
        TextView tvTitle;

        Bundle args = getArguments();
        // The argument labels replace any ids passed earlier to setButtonIds.
        this.yesId = args.getInt("yes_id");
        this.noId = args.getInt("no_id");

        View view = inflater.inflate(R.layout.layout_materialdialog, container, false);

        tvTitle = (TextView) view.findViewById(R.id.title);
        tv = (TextView) view.findViewById(R.id.message);
        btn1 = (Button) view.findViewById(R.id.btn_yes);
        btn2 = (Button) view.findViewById(R.id.btn_no);
        // Title and buttons depend on the dialog type: 0 confirmation, 2 info, otherwise error.
        int dialogType = getArguments().getInt("type");
        // Type 0 shows both buttons and blocks cancelling; custom labels apply to both buttons,
        // otherwise only the yes button gets a label from here.
        if (dialogType == 0) {
            tvTitle.setText(R.string.title_confirmation_dialog);
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);
            if (yesId != -1) {
                btn1.setText(yesId);
                btn2.setText(noId);
            } else {
                btn1.setText(R.string.btn_yes);
            }
            setCancelable(false);
        } else if (dialogType == 2) {
            // Info and error dialogs show a single OK button and may be cancelled.
            tvTitle.setText(R.string.title_info_dialog);
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.INVISIBLE);
            btn1.setText(R.string.btn_ok);
            setCancelable(true);
        } else {
            tvTitle.setText(R.string.title_error_dialog);
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.INVISIBLE);
            btn1.setText(R.string.btn_ok);
            setCancelable(true);
        }

        // Message precedence is span, then msg text, then the msgid string resource; a factory
        // call with null text stores no msg key, so getString(msgid) supplies the message.
        int resourceId = getArguments().getInt("msgid");
        String xmlText = getArguments().getString("msg");
        SpannableString spannable = null;
        if (getArguments().containsKey("span"))
            spannable = SpannableString.valueOf(getArguments().getCharSequence("span"));
        if (spannable != null)
            tv.setText(spannable);
        else
            tv.setText(xmlText != null ? xmlText : getActivity().getString(resourceId));
        btn1.setOnClickListener(new NegativeClickListener(this));
        btn2.setOnClickListener(new PositiveClickListener(this));
        // Kept so getContentView can hand out the inflated root.
        this.rootView = (ViewGroup) view;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog mDialog = getDialog();
        // Re-applies the full-screen size and 30% dim each time the dialog starts.
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams wparams = mDialog.getWindow().getAttributes();
        wparams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wparams.dimAmount = 0.3f;
    }
}
