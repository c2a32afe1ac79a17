/*
 * Event object the comment services post on the EventBus to report one load, add or delete. The
 * services set the operation type to 1 for load, 2 for add and 3 for delete. changedResponse holds
 * the changed-comments result and is null when that request failed or was skipped. comments is
 * filled only by the load service, and extras only by the delete service, where it carries the
 * deleted comment's ID. Every field has a setter, so a receiver can change the event in place.
 */
package com.vellevio.workplace.core.preview.comment;

import android.os.Bundle;

import com.vellevio.android.httplibrary.request.comments.ChangedCommentResponse;
import com.vellevio.android.httplibrary.request.comments.Comment;
import com.vellevio.workplace.core.browsing.path.Path;

import java.util.List;

public class CommentOperationResponse {

    private final String  tag = CommentOperationResponse.class.getSimpleName();

    private ChangedCommentResponse changedResponse;
    private List<Comment> comments;
    private int operationType;
    private boolean checkChanges;
    /**
     * Holds whatever int the poster passes; the add and delete services pass 0.
     */
    private int startComment;
    private Path.AbstractRemote filePath;
    private Bundle extras;

    public CommentOperationResponse(int operationType, ChangedCommentResponse changedResponse,
                                    List<Comment> comments, boolean checkChanges, int startComment, Path.AbstractRemote filePath, Bundle extras) {
        this.operationType = operationType;
        this.changedResponse = changedResponse;
        this.comments = comments;
        this.checkChanges = checkChanges;
        this.startComment = startComment;
        this.filePath = filePath;
        this.extras = extras;
    }

    public ChangedCommentResponse getChangedResponse() {
        return changedResponse;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public Path.AbstractRemote getFilePath() {
        return filePath;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public int getStartComment() {
        return startComment;
    }

    public int getOperationType() {
        return operationType;
    }

    public boolean isCheckChanges() {
        return checkChanges;
    }

    public void setChangedResponse(ChangedCommentResponse changedResponse) {
        this.changedResponse = changedResponse;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void setCheckChanges(boolean checkChanges) {
        this.checkChanges = checkChanges;
    }

    public void setStartComment(int startComment) {
        this.startComment = startComment;
    }

    public void setFilePath(Path.Remote filePath) {
        this.filePath = filePath;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
