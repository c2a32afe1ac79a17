/*
 * Receives a "ccs:" link and hands it to HandleCCSLinkIntentService, then closes without showing
 * any UI.
 */
package com.vellevio.workplace.core.browsing.share.ccslink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class OpenCCSLinkActivity extends Activity {

	private final String TAG = OpenCCSLinkActivity.class.getSimpleName();

	private final String CCS_PREFIX = "ccs:";

	private void openLink(String uri) {

		Intent linkIntent;
		linkIntent = new Intent(this, HandleCCSLinkIntentService.class);
		linkIntent.putExtra(HandleCCSLinkIntentService.EXTRA_URI, uri);
		HandleCCSLinkIntentService.enqueueWork(this, linkIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "Start OpenCCSLinkActivity");

		// Only the prefix's length is removed and the scheme itself is not checked, so "ccs:abc"
		// gives "abc". Intent data must be present.
		String uri = getIntent().getData().toString().substring(CCS_PREFIX.length());
		openLink(uri);

		// The work is queued before finish, so it goes on after this activity closes.
		finish();
	}
}
