/*
 * Inflates the password editor's layout without a parent and checks the view tree the editor
 * depends on. It checks the root's id, the types of the views the editor casts, and which layouts
 * contain the root container and the input field.
 */
package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brilaro.PhotoMemes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The password editor's layout, as EditMultipleLineActivity looks its views up and lays them out. */
@RunWith(RobolectricTestRunner.class)
public class EditPasswordLayoutTest {

    @Test
    public void inflatesTheViewsTheEditorCastsAndPlacesItsContainerInARelativeLayout() {
        // With a null parent, no layout params are attached to the root. Only the ids and the view
        // types of the inflated tree are checked.
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_edit_password, null);

        // The inflated root must itself carry the id detail_background; finding it inside the tree
        // would not pass.
        assertEquals(R.id.detail_background, root.getId());
        // The activity gives its root container RelativeLayout.LayoutParams, and the action bar
        // helper gives the bar's buttons LinearLayout.LayoutParams.
        assertTrue(root.findViewById(R.id.detail_root).getParent() instanceof RelativeLayout);
        assertTrue(root.findViewById(R.id.actionbar_compat) instanceof LinearLayout);
        // Both password fields must be EditText views, because the editor casts each one it finds
        // by id.
        assertTrue(root.findViewById(R.id.edit_field_input) instanceof EditText);
        assertTrue(root.findViewById(R.id.edit_field_again_input) instanceof EditText);
        // The first input's direct parent must be a LinearLayout, so the layout params the editor
        // gives the field match its container.
        assertTrue(root.findViewById(R.id.edit_field_input).getParent() instanceof LinearLayout);
    }
}
