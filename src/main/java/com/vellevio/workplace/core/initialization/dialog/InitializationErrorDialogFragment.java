/*
 * Shows the error raised when app initialization fails and lets the user either close the app or
 * retry. The reason string travels in the fragment arguments, so it survives re-creation, and
 * onCreateDialog reads it back. Retry restarts the initialization loader with the hosting
 * InitActivity as its callbacks, then removes this fragment at once so a later show with the same
 * tag is not skipped.
 */
package com.vellevio.workplace.core.initialization.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.initialization.InitActivity;

public class InitializationErrorDialogFragment extends DialogFragment {

	private static final String ARG_ERROR_REASON = "errorReason";

	@Override
	public void show(FragmentManager manager, String tag) {
		// A fragment already registered under the tag means this dialog is on screen, and showing
		// again would stack a second copy.
		if (manager.findFragmentByTag(tag) == null) {
			super.show(manager, tag);
		}
	}

	public static DialogFragment newInstance(String reason) {
		InitializationErrorDialogFragment newInstance = new InitializationErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ERROR_REASON, reason);
		newInstance.setArguments(args);
		return newInstance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Cortado_Material_Light_Dialog_Alert);
		builder.setTitle(R.string.ntf_title_error);

		builder.setMessage(getErrorReason());

		builder.setPositiveButton(getText(R.string.ini_close_app), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
				getActivity().finish();
			}
		});

		builder.setNegativeButton(getText(R.string.ini_try_again), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cast requires the hosting activity to be an InitActivity, which supplies the
				// loader callbacks.
				getActivity().getSupportLoaderManager().initLoader(194286, null, (InitActivity) getActivity());
				// Removed at once: a retry that fails before the dialog's own dismissal has removed
				// this fragment would find the tag still taken, and show would drop the new dialog.
				dismiss();
				getParentFragmentManager().executePendingTransactions();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	private String getErrorReason() {
		String reason = getArguments().getString(ARG_ERROR_REASON);
		// A null reason, as from newInstance(null), falls back to the generic unknown-error text.
		return reason == null ? getString(R.string.error_unknown) : reason;
	}
}
