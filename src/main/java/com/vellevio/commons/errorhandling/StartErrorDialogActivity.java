/*
 * Hosts the error dialog. createIntent stores a title and message under the fragment's keys, and
 * onCreate passes the intent extras unchanged as the fragment's arguments before showing it.
 */
package com.vellevio.commons.errorhandling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.commons.R;

public class StartErrorDialogActivity extends FragmentActivity
{
	private static final String TAG = "StartErrorDialogActivity";
	
	/**
	 * Both values are stored as strings and shown exactly as given.
	 */
	public static Intent createIntent(Context context, String resTitle, String resMessage)
	{
		Intent intent = new Intent(context, StartErrorDialogActivity.class);
		intent.putExtra(ErrorDialogFragment.EXTRA_TITLE, resTitle);
		intent.putExtra(ErrorDialogFragment.EXTRA_MESSAGE, resMessage);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.default_layout);
		Log.d(TAG, "Start StartErrorDialogActivity");

		DialogFragment frag = ErrorDialogFragment.newInstance(getIntent().getExtras());
		// Set on the fragment as well as on its dialog builder, so the dialog cannot be dismissed
		// except through its button.
		frag.setCancelable(false);
		frag.show(getSupportFragmentManager(), ErrorDialogFragment.FRAGMENT_TAG);
	}
}
