/*
 * Lets the comments list request more items and query or report deletions.
 */
package com.vellevio.workplace.core.preview.comment;

public interface CommentOperationCallback {
    void onLoadMore();
    boolean isCommentDeletePending(String commentId);
    void onCommentDeleted(String commentID);
}
