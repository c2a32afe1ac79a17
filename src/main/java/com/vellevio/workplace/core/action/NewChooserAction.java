/*
 * Shows a NewChooserDialogFragment built from the given field map, targeted at the fragment with
 * request code 0. That code passes DialogAction's check because only -1 means no code.
 */
package com.vellevio.workplace.core.action;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.vellevio.workplace.core.browsing.dialog.NewChooserDialogFragment;

import java.util.HashMap;

public class NewChooserAction extends DialogAction {
	private HashMap<String, String> fields;

	public NewChooserAction(Fragment target, HashMap<String, String> fields) {
		super(NewChooserDialogFragment.FRAGMENT_TAG, target, 0);
		this.fields = fields;
	}

	@Override
	public DialogFragment createDialog() {
		return NewChooserDialogFragment.newInstance(fields);
	}
}
