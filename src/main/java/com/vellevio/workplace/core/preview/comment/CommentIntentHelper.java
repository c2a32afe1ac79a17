/*
 * Builds the intents that carry work to the three comment services, using the extra keys defined
 * here, which the services read back in onHandleWork. Each builder targets one service class and
 * copies its arguments into extras unchanged, without validating any of them.
 */
package com.vellevio.workplace.core.preview.comment;

import android.content.Context;
import android.content.Intent;

import com.vellevio.workplace.core.browsing.path.Path;

import java.util.ArrayList;

public class CommentIntentHelper {

    /**
     * Read only by the load service; when false, that service skips the changed-comments query and
     * never reads CURRENT_COMMENT_IDS or SINCE.
     */
    public static final String CHECK_CHANGES = "checkChanges";
    /**
     * Page size handed to listComments; the load service uses 50 when this extra is absent.
     */
    public static final String NEW_COMMENT_NUMBER = "newCommentNumber";
    public static final String CURRENT_COMMENT_IDS = "currentCommentIDs";
    public static final String FILE_PATH = "filePath";
    public static final String SINCE = "since";
    /**
     * Start position handed to listComments; the load service uses -1 when this extra is absent.
     */
    public static final String START_COMMENT = "startComment";
    public static final String COMMENT = "comment";
    public static final String COMMENT_ID = "commentID";

    public static Intent createLoadCommentsIntent(Context context, boolean checkChanges, int newCommentNumber, ArrayList<String>
            currentCommentIDs, Path.AbstractRemote filePath, long since, int startComment) {

        Intent loadCommentsIntent = new Intent(context, LoadCommentsIntentService.class);
        loadCommentsIntent.putExtra(CHECK_CHANGES, checkChanges);
        loadCommentsIntent.putExtra(NEW_COMMENT_NUMBER, newCommentNumber);
        loadCommentsIntent.putStringArrayListExtra(CURRENT_COMMENT_IDS, currentCommentIDs);
        loadCommentsIntent.putExtra(FILE_PATH, filePath);
        loadCommentsIntent.putExtra(SINCE, since);
        loadCommentsIntent.putExtra(START_COMMENT, startComment);
        return loadCommentsIntent;
    }

    public static Intent createDeleteCommentIntent(Context context, String commentID, ArrayList<String>
            currentCommentIDs, Path.AbstractRemote filePath, long since) {

        // Besides the comment ID, the delete intent carries the current IDs, path and time used
        // for the follow-up refresh; the ID also comes back in the response extras.
        Intent deleteCommentIntent = new Intent(context, DeleteCommentIntentService.class);
        deleteCommentIntent.putExtra(COMMENT_ID, commentID);
        deleteCommentIntent.putStringArrayListExtra(CURRENT_COMMENT_IDS, currentCommentIDs);
        deleteCommentIntent.putExtra(FILE_PATH, filePath);
        deleteCommentIntent.putExtra(SINCE, since);
        return deleteCommentIntent;
    }

    public static Intent createAddCommentIntent(Context context, String comment, ArrayList<String>
            currentCommentIDs, Path.AbstractRemote filePath, long since) {

        Intent addCommentIntent = new Intent(context, AddCommentIntentService.class);
        addCommentIntent.putExtra(COMMENT, comment);
        addCommentIntent.putStringArrayListExtra(CURRENT_COMMENT_IDS, currentCommentIDs);
        addCommentIntent.putExtra(FILE_PATH, filePath);
        addCommentIntent.putExtra(SINCE, since);
        return addCommentIntent;
    }
}
