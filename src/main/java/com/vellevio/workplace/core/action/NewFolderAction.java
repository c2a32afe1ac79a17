/*
 * Shows an EditTextDialogFragment for naming a new folder, and reports back to the target fragment
 * under request code 3590.
 */
package com.vellevio.workplace.core.action;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.EditTextDialogFragment;

import java.util.HashMap;

public class NewFolderAction extends DialogAction {
	private HashMap<String, String> fields;
	public NewFolderAction(Fragment target, HashMap<String, String> fields) {
		super(EditTextDialogFragment.CLASS_NAME, target, 3590);
		this.fields = fields;
	}

	@Override
	public DialogFragment createDialog() {
		// The strings are read from the target when the dialog is built, so the fragment must be
		// attached when execute runs. The true argument fills the same slot as RenameAction's
		// selectAll.
		Fragment target = getTarget();
		return EditTextDialogFragment.newInstance(
				target.getString(R.string.brw_action_new_folder),
				target.getString(R.string.brw_new_folder_default_name), true, fields);
	}
}
