/*
 * Shows an OK/Cancel alert about the log file and reports the choice to its target fragment. It
 * calls the target's onActivityResult with the target request code and RESULT_OK or
 * RESULT_CANCELED. Both buttons call getTargetFragment directly, so the caller must set a target
 * before showing it, as SettingsFragment does with setTargetFragment.
 */
package com.vellevio.workplace.core.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;

public class ConfirmDeleteLogFileDialogFragment extends DialogFragment {
	//======================================================================================
	// Constant Definitions
	//======================================================================================
	public static final String TAG = GenericUtils.getClassSimpleName(ConfirmDeleteLogFileDialogFragment.class);

	//======================================================================================
	// Overriding Methods
	//======================================================================================
	@Override
	public void show(FragmentManager manager, String tag) {
		// show does nothing while a fragment with this class's TAG is already in the manager, so
		// repeated toggles do not stack dialogs. The lookup uses TAG rather than the tag argument,
		// so callers must show it under TAG for the check to match.
		Fragment f = manager.findFragmentByTag(TAG);
		if (f == null) {
			super.show(manager, tag);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = new StyleableAlertDialog(getActivity());
		dialog.setTitle(R.string.set_delete_log_file_title);

		dialog.setMessage(getString(R.string.set_delete_log_file_message));

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.app_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The result goes straight to the target fragment's onActivityResult, not through
				// the activity.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.app_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel reports RESULT_CANCELED first and then dismisses the dialog fragment.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
				ConfirmDeleteLogFileDialogFragment.this.dismiss();
			}
		});

		return dialog;
	}
}
