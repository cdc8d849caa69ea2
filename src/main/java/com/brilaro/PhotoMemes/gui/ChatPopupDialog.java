/*
 * Shows a centered, modal popup where the user types a short message to one friend and sends it as
 * a sync action. Friend, account, avatar and nickname come in through the fragment arguments. They
 * are carried across recreation, along with the draft text, in the saved state. The Yes button and
 * keyboard actions call send, and the No button calls cancel. Small listener classes reach back
 * into the package-visible input and clearButton fields. A successful send ends in cancel, which
 * tells the host activity before dismissing.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.widget.FACircleImageView;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatPopupDialog extends ContentDialogFragment {// NO_UCD (use default)

    /**
     * Package-visible so the clear, focus and editor listeners can read and reset the text.
     */
    EditText input;
    private TextView nicknameView;
    private FACircleImageView avatarView;
    private String avatarUrl;
    private String nickname;
    private String message;
    private String friendId;
    private String account;

    private RelativeLayout container = null;
    private View contentView = null;
    ImageView clearButton = null;
    /**
     * Set in onCreateView; send uses it to hide the keyboard, so send must not run before the view
     * exists.
     */
    private InputMethodManager inputMethod = null;

    public ChatPopupDialog() {
        // Back key and outside taps cannot close the popup; it closes through cancel(), reached
        // from the No button or a successful send.
        setCancelable(false);
    }

    final void send() {
        JSONObject obj = null;
        // The keyboard is hidden even when the text is blank and nothing is sent, which leaves the
        // dialog open.
        inputMethod.hideSoftInputFromWindow(input.getWindowToken(), 0);
        String msg = input.getText().toString().trim();
        if(msg != null && msg.length() > 0) {
            // timestamps are stored relative to a fixed offset
            int now = ((int) (System.currentTimeMillis() / 1000)) - 1252479600;
            JSONObject note = MemeUtils.buildNoteObject(account, friendId, msg, 1, null, now);
            try {
                // Strips body, url, type, size and is_sent from the note and sets action to 106.
                // If any step throws, obj stays null and nothing is sent, but the dialog still
                // closes below.
                note.remove("body");
                note.remove("url");
                note.remove("type");
                note.remove("size");
                note.remove("is_sent");
                MemeUtils.putInt(note, "action", 106);
                obj = note;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(obj != null) {
                // sendActions takes an array, so the single action is wrapped in a one-element
                // JSONArray.
                JSONArray array = new JSONArray();
                array.put(obj);
                ModelRegistry.getInstance().getSyncHandler().sendActions(array);
                ((PhotoCalendarApplication)getActivity().getApplication()).showMessage(R.string.msg_sent, true, 1);
            }

            // Reached only for non-empty input; a blank or whitespace-only message is trimmed to
            // empty and the popup stays up.
            cancel();
        }
    }

    /**
     * The host must be a BaseActivity; it is told with the code -1 before the fragment dismisses.
     * Both the No button and the end of a send use this path.
     */
    final void cancel() {
        ((BaseActivity)getActivity()).onFragmentDismissed(-1);
        dismiss();
    }

    @Override
    public ViewGroup getContentView() {
        return container;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) { // NO_UCD (use default)
        super.onActivityCreated(savedInstanceState);
        // The dialog exists by now, so its window can take the slide animation style.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.UpDownDialogAnimation;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A translucent, title-less window filling the screen, with a 0.3 dim behind the centered
        // chat panel.
        Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams params = d.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { // NO_UCD (use default)
        // On recreation saved state wins over arguments. The draft message is read only from saved
        // state, so a fresh dialog starts with empty input.
        if(savedInstanceState != null) {
            this.friendId = savedInstanceState.getString("friend");
            this.message = savedInstanceState.getString("msg");
            this.account = savedInstanceState.getString("account");
            this.avatarUrl = savedInstanceState.getString("avatar");
            this.nickname = savedInstanceState.getString("nickname");
        } else {
            // Arguments with these keys are required on first creation.
            Bundle b = getArguments();
            this.friendId = b.getString("friend");
            this.account = b.getString("account");
            this.avatarUrl = b.getString("avatar");
            this.nickname = b.getString("nickname");
        }

        this.container = (RelativeLayout) inflater.inflate(R.layout.popup_container, container, false);

        contentView = inflater.inflate(R.layout.popup_chat, null);

        input = (EditText) contentView.findViewById(R.id.chat_input);
        avatarView = (FACircleImageView) contentView.findViewById(R.id.user);
        nicknameView = (TextView) contentView.findViewById(R.id.nickname);
        clearButton = (ImageView) contentView.findViewById(R.id.edit_clear);

        Button buttonNo = (Button)contentView.findViewById(R.id.btn_no);
        Button buttonYes = (Button)contentView.findViewById(R.id.btn_yes);

        buttonNo.setOnClickListener(new CancelClickListener(this));
        buttonYes.setOnClickListener(new SendClickListener(this));

        nicknameView.setText(nickname);
        avatarView.setImageUrl(avatarUrl, -1L);
        input.setText(message);
        input.setBackgroundResource(0);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        clearButton.setOnClickListener(new ClearClickListener(this));

        input.setOnFocusChangeListener(new InputFocusListener(this));

        int w = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_width);
        // 188 density-independent pixels in pixels, rounded: at density 2.625, 493.5 + 0.5 gives
        // 494.
        int h = (int)(ScreenLayout.densityFactor * 188f + 0.5);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        this.container.addView(contentView, params);

        inputMethod = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        input.setOnEditorActionListener(new EditorActionListener(this));

        return this.container;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("friend", this.friendId);

        // The draft is stored trimmed under msg, the key onCreateView reads back.
        String m = input.getText().toString().trim();
        if(m != null) {
            outState.putString("msg", m);
        }

        outState.putString("account", this.account);

        // A null nickname or avatar is left out, and onCreateView then reads null for it.
        if(nickname != null) {
            outState.putString("nickname", this.nickname);
        }

        if(avatarUrl != null) {
            outState.putString("avatar", this.avatarUrl);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // set full size dialog
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Flags and dim from onCreateDialog are applied again on every start, together with the
        // full-size layout above.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
    }
}
