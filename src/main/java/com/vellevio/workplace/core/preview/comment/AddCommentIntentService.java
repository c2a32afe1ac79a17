/*
 * Posts one new comment on a remote file in the background, then fetches the comments changed
 * since a given time, and publishes the outcome on the default EventBus. The intent extras are
 * read with the keys from CommentIntentHelper, and the file's parent path in backslash form plus
 * its name identify the file for both requests. Each request has its own try block, so a failed
 * add still triggers the refresh. The event is posted even when both requests fail, and then
 * carries a null response.
 */
package com.vellevio.workplace.core.preview.comment;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.request.comments.ChangedCommentResponse;
import com.vellevio.android.httplibrary.request.comments.CommentsRequester;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.errorhandling.ExceptionManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class AddCommentIntentService extends JobIntentService {

    /**
     * JobIntentService expects one fixed job ID per service class; each comment service here uses
     * its own.
     */
    static final int JOB_ID_ADD = 1011;
    private final String TAG = AddCommentIntentService.class.getSimpleName();
    public static final int OPERATION_ADD = 2;

    public static void enqueueAddComment(Context context, Intent work) {
        enqueueWork(context, AddCommentIntentService.class, JOB_ID_ADD, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Get Intent Data
        String comment = intent.getStringExtra(CommentIntentHelper.COMMENT);
        Path.AbstractRemote filePath = intent.getParcelableExtra(CommentIntentHelper.FILE_PATH);
        ArrayList<String> currentCommentIDs = intent.getStringArrayListExtra(CommentIntentHelper
                .CURRENT_COMMENT_IDS);
        // Defaults to -1 when the intent has no SINCE extra.
        long since = intent.getLongExtra(CommentIntentHelper.SINCE, -1);

        // Initialize Data Objects
        CommentsRequester requester = new CommentsRequester(this, CCSAccountManager
                .getInstance());
        ChangedCommentResponse response = null;

        // Add the comment
        try {
            requester.addComment(PathUtils.toBackslashPath(filePath
                    .getParentPath()), filePath.getName(), comment);
        } catch (Exception e) {
            ExceptionManager.getInstance().handleException(this, e);
        }

        // Get the changed comments
        try {
            response = requester.getChangedComments(PathUtils.toBackslashPath(filePath
                    .getParentPath()), filePath.getName(), since, currentCommentIDs);
        } catch (Exception e) {
            ExceptionManager.getInstance().handleException(this, e);
        }
        EventBus.getDefault().post(new CommentOperationResponse(OPERATION_ADD, response, null, false, 0, filePath, null));
    }
}
