/*
 * Moves a shared project by posting a MoveProjectNew body that holds only the project id to the
 * moveproj operation. Unlike most requesters here, it discards the reply text and returns no
 * result object. Success is signalled only by returning without an exception.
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
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.MoveProjectNew;

import java.io.IOException;

public class MoveProjectRequester extends BasicRequester {

    private static final String logTag = "MoveProjectRequester";

    public MoveProjectRequester(Context context, ConfigurationTokenCallback configurationTokenCallback) {
        super(context, configurationTokenCallback);
    }

    public void moveProject(String projectGuid) throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {
        MoveProjectNew mvNew = new MoveProjectNew(projectGuid);
        // Here the body is serialized before the URI is built, the reverse of the sibling
        // requesters, so a serialization failure is raised before requestToken is ever called.
        byte[] bytes = JsonUtils.getMapper().writeValueAsBytes(mvNew);
        // The String returned by uploadForText is ignored.
        uploadForText(buildMoveProjectUri(), bytes, true, true);
    }

    public Uri buildMoveProjectUri() throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        uriBuilder.appendEncodedPath("ops/moveproj");

        return uriBuilder.build();
    }


}
