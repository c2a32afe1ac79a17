/*
 * Builds a user-visible failure message for a job. The shell action selects a string resource, and
 * the item's comma-joined source file names are formatted into that text.
 */
package com.vellevio.workplace.core.browsing.filestatus;

import android.content.Context;

import com.vellevio.workplace.core.R;

public class FileStatusFailedEvent {
    private String message;

    public FileStatusFailedEvent(Context context, FileStatusJobIDRepository.FileStatusItem item) {
        String shellAction = item.getShellAction();
        String filename = item.getSourceFilenames();
        buildMessage(context, shellAction, filename);
    }

    private void buildMessage(Context context, String shellAction, String filename) {
        String message;
        // shellAction must not be null, since equals is called on it. Only "pdf" and "zip" have
        // their own texts; any other value gets the unzip text.
        if (shellAction.equals("pdf")) {
            message = context.getString(R.string.ntf_pdf_export_failed);
        } else if (shellAction.equals("zip")) {
            message = context.getString(R.string.ntf_zip_export_failed);
        } else {
            message = context.getString(R.string.ntf_unzip_export_failed);
        }
        // filename is the joined list of source names stored with the job, for example "a.txt,
        // b.txt".
        this.message = String.format(message, filename);
    }

    public String getMessage() {
        return message;
    }
}
