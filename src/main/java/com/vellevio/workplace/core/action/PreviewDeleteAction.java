/*
 * Finishes the activity with a result intent from BrowsingService.Contract that asks for the
 * default delete of one path, passed as a one-element Path array.
 */
package com.vellevio.workplace.core.action;

import android.app.Activity;
import android.content.Intent;

import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.path.Path;

public class PreviewDeleteAction extends FinishingAction {

    private final Path path;

    public PreviewDeleteAction(Activity context, Path path) {
        super(context);
        this.path = path;
    }

    @Override
    protected Intent createIntent(Activity activity) {
        return BrowsingService.Contract.createDefaultDeleteIntent(activity, new Path[]{path});
    }
}
