/*
 * Shows a modal error alert whose title and message come from the arguments bundle. Its only
 * button starts FinishApplicationActivity, dismisses the dialog and finishes the host activity.
 */
package com.vellevio.commons.errorhandling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.vellevio.android.utilslibrary.errorhandling.FinishApplicationActivity;
import com.vellevio.commons.R;

public class ErrorDialogFragment extends DialogFragment
{
	public static final String FRAGMENT_TAG = "ErrorDialogFragment";
	
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE = "message";
		
	/**
	 * The bundle is read through the EXTRA_TITLE and EXTRA_MESSAGE keys; a missing key gives a
	 * null title or message.
	 */
	public static ErrorDialogFragment newInstance(Bundle args)
	{
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getString(EXTRA_TITLE));
		builder.setMessage(args.getString(EXTRA_MESSAGE));
		builder.setPositiveButton(getText(R.string.app_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The finishing activity is started before the host activity is finished, while
				// getActivity() still returns the host.
				startActivity(FinishApplicationActivity.Companion.createIntent(getActivity()));
				dismiss();
				getActivity().finish();
			}
		});
		// Back presses and outside taps do nothing, so the OK button is the only way out.
		builder.setCancelable(false);
		
		return builder.create();
	}

}
