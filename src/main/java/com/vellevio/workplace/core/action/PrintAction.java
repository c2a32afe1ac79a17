/*
 * Opens PrintDialogActivity for one file, passing the FileInfo as an intent extra. It neither
 * finishes the calling activity nor waits for a result.
 */
package com.vellevio.workplace.core.action;

import android.app.Activity;
import android.content.Intent;

import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.printing.ui.PrintDialogActivity;

public class PrintAction implements Action {
    private final Activity activity;
    private FileInfo file;

    public PrintAction(Activity activity, FileInfo file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void execute() {
        Intent intent = new Intent(activity, PrintDialogActivity.class);
        // The receiving screen must look up this exact ".fileInfo" key to get the file back.
        intent.putExtra(".fileInfo", file);
        activity.startActivity(intent);
    }

}
