/*
 * Sends comment requests for one file to the server whose base URI comes from requestToken().
 * Listing and deleting encode everything in gui_1/ query parameters. Adding, modifying and asking
 * for changes upload a JSON command body to the URI from buildCommandUri, then parse the text
 * reply into a Comment list or a ChangedCommentResponse. Every public method fetches the token
 * itself, so the calls can be made in any order.
 */
package com.vellevio.android.httplibrary.request.comments;

import android.content.Context;
import android.net.Uri;

import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;

import java.io.IOException;
import java.util.List;

public class CommentsRequester extends BasicRequester {

    private final String logTag = CommentsRequester.class.getSimpleName();

    public CommentsRequester(Context context, ConfigurationTokenCallback callback) {
        super(context, callback);
    }

    public List<Comment> listComments(String fldr, String file, int enumcmmnt, int start)
            throws ConnectFailedException, LogonFailedException, IOException, XCBStatusException {
        // enumcmmnt and start go into the query as decimal strings. The reply is a file-info
        // object whose filecomments array becomes the returned list.
        Uri uri = buildListCommentsUri(requestToken(), fldr, file, enumcmmnt, start);
        String fileInfoJSON = getText(uri, jsonAcceptHeaders(), true, true);
        FileInfo fileInfo = FileInfo.createFileInfoFromJSON(fileInfoJSON);
        // Can return null when the reply has no filecomments field, because FileInfo substitutes
        // an empty list only when mapping fails.
        return fileInfo.getComments();
    }

    public void deleteComment(String commentId) throws LogonFailedException, XCBStatusException {
        Uri uri = buildDeleteCommentUri(requestToken(), commentId);
        // Passes null as the second argument and returns nothing, so the outcome is known only
        // through the declared exceptions.
        connectAndRelease(uri, null, true, true);
    }

    private Uri buildDeleteCommentUri(String url, String commentId) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendEncodedPath("gui_1/");
        // The id is percent-encoded, so the id "a b" becomes delcmmntid=a%20b after .../gui_1/.
        builder.appendQueryParameter("delcmmntid", commentId);
        return builder.build();
    }

    public List<Comment> addComment(String folderName, String fileName, String comment)
            throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException,
            ServerLicenseException, XCBStatusException, IOException {
        AddCommentCommand commentCommand = new AddCommentCommand(folderName, fileName, comment);
        byte[] payload = commentCommand.getAsJSONByteArray();
        // The reply must be a JSON array of comments; any other shape makes
        // createCommentArrayListFromJSON throw.
        return Comment.createCommentArrayListFromJSON(uploadForText(buildCommandUri(requestToken()),payload , true, true));
    }

    public List<Comment> modifyComments(String folderName, String fileName)
            throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException,
            ServerLicenseException, XCBStatusException, IOException {
        ModifyCommentCommand modifyCommand = new ModifyCommentCommand(folderName, fileName);
        byte[] payload = modifyCommand.getAsJSONByteArray();
        // Sends the modcmmnt command for the folder and file, and parses the reply the same way as
        // addComment does.
        return Comment.createCommentArrayListFromJSON(uploadForText(buildCommandUri(requestToken()),payload , true, true));
    }

    public ChangedCommentResponse getChangedComments(String folderName, String fileName, long since,
                                                     List<String> commentIds) throws ConnectFailedException, HttpResponseException,
            LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {
        byte[] payload = new ChangedCommentCommand(folderName, fileName, since, commentIds).getAsJSONByteArray();
        // Unlike the list parsers, this parse yields an empty ChangedCommentResponse when the
        // reply has the wrong shape, instead of throwing.
        return ChangedCommentResponse.createChangedCommentResponseFromJSON(uploadForText(buildCommandUri(requestToken()), payload, true, true));
    }

    private Uri buildListCommentsUri(String url, String fldr, String file, int enumcmmnt, int start) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendEncodedPath("gui_1/");
        // fstat carries the file name and fldr the folder, and the builder percent-encodes all
        // four values.
        builder.appendQueryParameter("fstat", file);
        builder.appendQueryParameter("fldr", fldr);
        builder.appendQueryParameter("enumcmmnt", Integer.toString(enumcmmnt));
        builder.appendQueryParameter("start", Integer.toString(start));
        return builder.build();
    }
}
