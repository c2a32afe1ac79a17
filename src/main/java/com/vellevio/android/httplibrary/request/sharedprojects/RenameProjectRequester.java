/*
 * Renames a shared project by posting a RenameProject body, holding the project id and new display
 * name, to the renameproj operation. The reply is then parsed with RenameProjectResponse.parse.
 * The endpoint is the requestToken string extended by a fixed encoded path. Building the URI,
 * serializing, uploading and parsing run in that order, and nothing catches their exceptions.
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
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.RenameProject;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.RenameProjectResponse;

import java.io.IOException;

public class RenameProjectRequester extends BasicRequester {

    private static final String logTag = "RenameProjectRequester";

    public RenameProjectRequester(Context context, ConfigurationTokenCallback configurationTokenCallback) {
        super(context, configurationTokenCallback);
    }

    public RenameProjectResponse renameProject(String projectGuid, String displayName) throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {

        // displayName is passed on without trimming, length or null checks, so any such rules live
        // outside this method.
        RenameProject renameProject = new RenameProject(projectGuid, displayName);

        String response = uploadForText(buildRenameProjectUri(), JsonUtils.getMapper().writeValueAsBytes(renameProject), true, true);
        return RenameProjectResponse.parse(response);
    }

    public Uri buildRenameProjectUri() throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        uriBuilder.appendEncodedPath("ops/renameproj");

        return uriBuilder.build();
    }

}
