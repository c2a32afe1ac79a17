/*
 * Finishes the activity with a result intent from BrowsingService.Contract that asks for a zip
 * export of the given files. The list is held by reference and read only when execute runs.
 */
package com.vellevio.workplace.core.action;

import android.app.Activity;
import android.content.Intent;

import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.FileInfo;

import java.util.ArrayList;

public class PreviewZipAction extends FinishingAction {

    private final ArrayList<FileInfo> files;

    public PreviewZipAction(Activity context, ArrayList<FileInfo> files) {
        super(context);
        this.files = files;
    }

    @Override
    protected Intent createIntent(Activity activity) {
        return BrowsingService.Contract.createExportToZipIntent(activity, files);
    }
}
