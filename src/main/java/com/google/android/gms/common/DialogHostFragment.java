/*
 * The create factory rejects a null dialog, strips the dialog's own listeners and stores it
 * together with an optional cancel listener. The framework later calls onCreateDialog to obtain
 * that stored dialog, and onCancel passes any cancellation on to the stored listener.
 */
package com.google.android.gms.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Fragment that displays a given dialog and forwards its cancellation to an optional listener.
 */
public class DialogHostFragment extends DialogFragment {
    // The dialog to display
    private Dialog dialog = null;

    private DialogInterface.OnCancelListener cancelListener = null;

    public DialogHostFragment() {}

    // Creates a fragment that shows the given dialog
    public static DialogHostFragment create(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        DialogHostFragment fragment = new DialogHostFragment();

        dialog = com.google.android.gms.common.internal.Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Any listeners set earlier are dropped, so the caller hears of cancellation only through
        // onCancel and cancelListener.
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        fragment.dialog = dialog;
        if (cancelListener != null) {
            fragment.cancelListener = cancelListener;
        }
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment built by the no-argument constructor, as the framework does when it recreates
        // fragments, has no dialog. Turning off showsDialog keeps DialogFragment from trying to
        // show a null dialog.
        if (dialog == null)
        {
            setShowsDialog(false);
        }
        return dialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }

}
