/*
 * Finishes the activity with a result intent from BrowsingService.Contract that asks to extract
 * one version of one path. The version is the long given to the constructor, passed through as is.
 */
package com.vellevio.workplace.core.action;

import android.app.Activity;
import android.content.Intent;

import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.path.Path;

public class PreviewExtractVersionAction extends FinishingAction {

	private final Path path;
	private final long version;

	public PreviewExtractVersionAction(Activity context, Path path,
			long version) {
		super(context);
		this.path = path;
		this.version = version;
	}

	@Override
	protected Intent createIntent(Activity activity) {
		return BrowsingService.Contract.createExtractVersionIntent(activity, path, version);
	}
}
