/*
 * Starts ShareActivity for one file, using the intent from ShareActivity.createIntent. It calls
 * startActivity directly, so no result comes back to the caller.
 */
package com.vellevio.workplace.core.action;

import android.content.Context;
import android.content.Intent;

import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.share.attachment.ShareActivity;

public class MailAction implements Action {

    private final Context context;
    private final FileInfo file;

    public MailAction(Context context, FileInfo file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public void execute() {
        Intent intent = ShareActivity.createIntent(context, file);
        context.startActivity(intent);
    }
}
