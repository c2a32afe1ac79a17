/*
 * Deletes one comment by ID in the background. If any current comment IDs were passed, it then
 * fetches the comments of the same file changed since the given time. Both requests sit in
 * separate try blocks that route errors to ExceptionManager, so a failed delete still attempts the
 * refresh. An event of type 3 is always posted afterwards, carrying the response, which may be
 * null, and a Bundle with the comment ID so receivers can match the result to the deletion they
 * started.
 */
package com.vellevio.workplace.core.preview.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.request.comments.ChangedCommentResponse;
import com.vellevio.android.httplibrary.request.comments.CommentsRequester;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.errorhandling.ExceptionManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class DeleteCommentIntentService extends JobIntentService {

    static final int JOB_ID_DELETE = 1010;

    private final String TAG = DeleteCommentIntentService.class.getSimpleName();
    public static final int OPERATION_DELETE = 3;

    public static void enqueueDeleteComment(Context context, Intent work) {
        enqueueWork(context, DeleteCommentIntentService.class, JOB_ID_DELETE, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Get Intent Data
        String commentID = intent.getStringExtra(CommentIntentHelper.COMMENT_ID);
        Path.AbstractRemote filePath = intent.getParcelableExtra(CommentIntentHelper.FILE_PATH);
        ArrayList<String> currentCommentIDs = intent.getStringArrayListExtra(CommentIntentHelper
                .CURRENT_COMMENT_IDS);
        // -1 when the intent has no SINCE extra.
        long since = intent.getLongExtra(CommentIntentHelper.SINCE, -1);

        // Initialize Objects
        CommentsRequester requester = new CommentsRequester(this, CCSAccountManager
                .getInstance());
        ChangedCommentResponse response = null;

        // Delete the comment
        try {
            requester.deleteComment(commentID);
        } catch (Exception e) {
            ExceptionManager.getInstance().handleException(this, e);
        }

        // Get the changed comments
        try {
            // With an empty ID list the change query is skipped and the response stays null.
            if (currentCommentIDs.size() > 0) {
                response = requester.getChangedComments(PathUtils.toBackslashPath(filePath
                        .getParentPath()), filePath.getName(), since, currentCommentIDs);
            }
        } catch (Exception e) {
            ExceptionManager.getInstance().handleException(this, e);
        }

        // Post the results
        Bundle bundle = new Bundle();
        bundle.putString(CommentIntentHelper.COMMENT_ID, commentID);

        EventBus.getDefault().post(new CommentOperationResponse(OPERATION_DELETE, response, null, false, 0, filePath, bundle));
    }
}
