/*
 * Calls the removemyself operation for one shared project, naming it in the proj query parameter.
 * removeMyself sends the request through deleteText with the JSON accept headers and passes the
 * reply text to RemoveMyselfResponse.create. Unlike the removeuser operation, which takes a body
 * listing users, this one carries only the project id in the query.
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
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.RemoveMyselfResponse;
import com.vellevio.android.utilslibrary.generic.GenericUtils;

public class RemoveMyselfRequester extends BasicRequester {

    private final String logTag = GenericUtils.getClassSimpleName(RemoveMyselfRequester.class);

    public RemoveMyselfRequester(Context context, ConfigurationTokenCallback configurationTokenCallback) {
        super(context, configurationTokenCallback);
    }

    public Uri buildRemoveMyselfUri(String projectGuid) throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        uriBuilder.appendEncodedPath("ops/removemyself");
        uriBuilder.appendQueryParameter("proj", projectGuid);

        return uriBuilder.build();
    }

    /**
     * IOException is not declared, as there is no JSON serialization step; the URI is built first,
     * so a logon failure stops the call before deleteText.
     */
    public RemoveMyselfResponse removeMyself(String projectGuid) throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException {
        String removeUserResponse = deleteText(buildRemoveMyselfUri(projectGuid), jsonAcceptHeaders(), true, true);
        return RemoveMyselfResponse.create(removeUserResponse);
    }

}
