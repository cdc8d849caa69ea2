/*
 * Popup dialog fragment whose content is a SearchTagView built on the hosting activity.
 */
package com.brilaro.PhotoMemes.gui;

import android.os.Bundle;

public class SearchTagFragment extends PopupDialogFragment {

    @Override
    protected OverlayPanel createPresenter(Bundle data) {
        return new SearchTagView(getActivity());
    }
}
