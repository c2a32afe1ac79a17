/*
 * Asks the user to confirm a move, with a title and a message joined from two strings. Proceed and
 * cancel each report RESULT_OK or RESULT_CANCELED with null data to the target fragment's
 * onActivityResult under the target request code, then dismiss the dialog. A target fragment must
 * be set before the dialog is shown, since both buttons call it without a null check.
 */
package com.vellevio.workplace.core.sharedprojects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;

public class MoveProjectDialogFragment extends DialogFragment {

	/**
	 * Callers can pass this to setTargetFragment and compare it in onActivityResult.
	 */
	public static final int REQUEST_CODE = 0xD727;

	public static final String TAG =
			GenericUtils.getClassSimpleName(MoveProjectDialogFragment.class);

	private Button proceedButton;
	private Button cancelButton;

	public MoveProjectDialogFragment() {
	}

	public static MoveProjectDialogFragment newInstance() {
		MoveProjectDialogFragment dialog = new MoveProjectDialogFragment();

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = new StyleableAlertDialog(getActivity());
		dialog.setTitle(getString(R.string.sp_title_prepare_project_for_external_use));

		// The two message strings are joined with one space.
		dialog.setMessage(
				getString(R.string.sp_prepare_project_for_external_use)
						+ " " + getString(R.string
						.sp_prepare_project_for_external_use_externals_not_added));

		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getText(R.string.sp_app_proceed),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						// The data intent is null, so the receiver must rely on the result code
						// alone.
						getTargetFragment().onActivityResult(
								getTargetRequestCode(),
										Activity.RESULT_OK,
										null);
						dismiss();
					}
				});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getText(R.string.app_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						getTargetFragment().onActivityResult(
								getTargetRequestCode(),
										Activity.RESULT_CANCELED,
										null);
						dismiss();
					}
				});

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
