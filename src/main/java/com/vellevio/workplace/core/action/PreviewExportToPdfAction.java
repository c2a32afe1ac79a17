/*
 * Finishes the activity with a result intent from BrowsingService.Contract that asks for a PDF
 * export of the stored path. The intent is built only when execute runs.
 */
package com.vellevio.workplace.core.action;

import android.app.Activity;
import android.content.Intent;

import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.path.Path;

public class PreviewExportToPdfAction extends FinishingAction {

    private final Path path;

    public PreviewExportToPdfAction(Activity context, Path path) {
        super(context);
        this.path = path;
    }

    @Override
    protected Intent createIntent(Activity activity) {
        return BrowsingService.Contract.createExportToPdfIntent(activity, path);
    }
}
