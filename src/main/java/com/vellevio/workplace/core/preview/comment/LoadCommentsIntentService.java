/*
 * Fetches a page of comments for a remote file in the background and, when asked, the changes to
 * the comments already shown. With checkChanges true it first queries changes since the given time
 * for the current IDs, and skips that query when the list is empty. It then always lists
 * newCommentNumber comments starting at startComment. Errors from each request go to
 * ExceptionManager without stopping the next one. One event of type 1 is then posted with whatever
 * was obtained, and either result may be null.
 */
package com.vellevio.workplace.core.preview.comment;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.request.comments.ChangedCommentResponse;
import com.vellevio.android.httplibrary.request.comments.Comment;
import com.vellevio.android.httplibrary.request.comments.CommentsRequester;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.errorhandling.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LoadCommentsIntentService extends JobIntentService {

    static final int JOB_ID_LOAD = 1012;

    private final String TAG = LoadCommentsIntentService.class.getSimpleName();
    public static final int OPERATION_LOAD = 1;

    public static void enqueueLoadComments(Context context, Intent work) {
        enqueueWork(context, LoadCommentsIntentService.class, JOB_ID_LOAD, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Get Data from Intent
        boolean checkChanges = intent.getBooleanExtra(
                CommentIntentHelper.CHECK_CHANGES, false);
        // 50 comments per request when the intent gives no count.
        int newCommentNumber = intent.getIntExtra(CommentIntentHelper.NEW_COMMENT_NUMBER, 50);
        Path.AbstractRemote filePath = (Path.AbstractRemote) intent.getParcelableExtra(CommentIntentHelper.FILE_PATH);
        // -1 when no start position is given; listComments decides what that value selects.
        int startComment = intent.getIntExtra(CommentIntentHelper.START_COMMENT, -1);

        // Initialize Data Objects
        CommentsRequester requester = new CommentsRequester(this, CCSAccountManager
                .getInstance());
        ChangedCommentResponse response = null;
        List<Comment> comments = null;

        // Current IDs and SINCE are read only in this branch, so intents without checkChanges need
        // not carry them.
        if (checkChanges) {
            ArrayList<String> currentCommentIDs = intent.getStringArrayListExtra(CommentIntentHelper
                    .CURRENT_COMMENT_IDS);
            long since = intent.getLongExtra(CommentIntentHelper.SINCE, -1);
            try {
                if (currentCommentIDs.size() > 0) {
                    response = requester.getChangedComments(PathUtils.toBackslashPath(filePath.getParentPath
                            ()), filePath.getName(), since, currentCommentIDs);
                }
            } catch (Exception e) {
                ExceptionManager.getInstance().handleException(this, e);
            }
        }

        // Get the new comments
        try {
            comments = requester.listComments(PathUtils.toBackslashPath(filePath.getParentPath()), filePath.getName(),
                    newCommentNumber, startComment);
        } catch (Exception e) {
            ExceptionManager.getInstance().handleException(this, e);
        }

        // Report the results
        EventBus.getDefault().post(new CommentOperationResponse(OPERATION_LOAD, response, comments,
                checkChanges, newCommentNumber, filePath, null));
    }
}
