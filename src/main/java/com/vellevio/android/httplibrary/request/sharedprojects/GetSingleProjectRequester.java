/*
 * Fetches one shared project by id from the getproj operation and parses the reply into a
 * GetSingleProjectResponse. The id travels as the encoded proj query parameter, and the request
 * carries the JSON accept headers.
 */
package com.vellevio.android.httplibrary.request.sharedprojects;

import com.vellevio.android.httplibrary.exception.XCBStatusException;
import java.io.IOException;

import android.content.Context;
import android.net.Uri;

import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.GetSingleProjectResponse;

public class GetSingleProjectRequester extends BasicRequester {

    public GetSingleProjectRequester(Context context, ConfigurationTokenCallback configurationTokenCallback) {
        super(context, configurationTokenCallback);
    }

    public Uri buildGetSingleProjectUri(String projectGuid) throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        uriBuilder.appendEncodedPath("ops/getproj");
        uriBuilder.appendQueryParameter("proj", projectGuid);

        return uriBuilder.build();
    }

    public GetSingleProjectResponse getSingleProject(String projectGuid) throws ConnectFailedException, LogonFailedException, IOException, XCBStatusException {
        // The URI is built before getText runs, so a logon failure prevents the request; the raw
        // reply goes straight to fromJson.
        return GetSingleProjectResponse.fromJson(getText(buildGetSingleProjectUri(projectGuid), jsonAcceptHeaders(), true, true));
    }

}
