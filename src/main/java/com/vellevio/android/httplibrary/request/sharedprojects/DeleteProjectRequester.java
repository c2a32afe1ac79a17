/*
 * Deletes a shared project through the deleteproj operation, passing the project id and a save
 * value as query parameters rather than in a body. deleteProject builds the URI and hands it, with
 * the JSON accept headers, to deleteConnection, and returns nothing to the caller.
 */
package com.vellevio.android.httplibrary.request.sharedprojects;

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

public class DeleteProjectRequester extends BasicRequester {

    public DeleteProjectRequester(Context context, ConfigurationTokenCallback configurationTokenCallback) {
        super(context, configurationTokenCallback);
    }

    public Uri buildDeleteProjectUri(String projectGuid, int save) throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        uriBuilder.appendEncodedPath("ops/deleteproj");
        // appendQueryParameter encodes each value, so an id with reserved characters stays one
        // parameter; save is sent as decimal text, e.g. save 1 gives ?proj=abc&save=1.
        uriBuilder.appendQueryParameter("proj", projectGuid);
        uriBuilder.appendQueryParameter("save", String.valueOf(save));

        return uriBuilder.build();
    }

    /**
     * Success means returning without an exception; the caller learns of failures only through the
     * declared exceptions.
     */
    public void deleteProject(String projectGuid, int save) throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException {
        deleteConnection(buildDeleteProjectUri(projectGuid, save), jsonAcceptHeaders(), true);
    }
}
