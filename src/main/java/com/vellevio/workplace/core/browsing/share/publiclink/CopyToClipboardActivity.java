/*
 * Copies the intent's EXTRA_TEXT to the clipboard as plain text, shows the success message passed
 * in EXTRA_SUCCESS_MESSAGE, and closes at once.
 */
package com.vellevio.workplace.core.browsing.share.publiclink;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;

import com.vellevio.workplace.core.errorhandling.FeedbackToast;

public class CopyToClipboardActivity extends Activity {

	public static final String EXTRA_SUCCESS_MESSAGE = "success message";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// The clip label is empty; only the text is used.
		ClipData clip = ClipData.newPlainText("", getIntent().getStringExtra(Intent.EXTRA_TEXT));
		clipboard.setPrimaryClip(clip);

		FeedbackToast.show(this, true, getIntent().getStringExtra(EXTRA_SUCCESS_MESSAGE));

		finish();
	}
}
