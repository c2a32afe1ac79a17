/*
 * Sends a MoveProjectBack body, carrying a project id and an int force value, to the moveprojback
 * operation and parses the reply with MoveProjectBackResponse.fromString. The endpoint is the
 * requestToken string plus a fixed encoded path. The URI is built before the body is serialized.
 * No exception is caught, so token, upload and parse failures all reach the caller.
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
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.MoveProjectBack;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.MoveProjectBackResponse;

import java.io.IOException;

public class MoveProjectBackRequester extends BasicRequester {

    public MoveProjectBackRequester(Context context, ConfigurationTokenCallback configurationTokenCallback) {
        super(context, configurationTokenCallback);
    }

    public MoveProjectBackResponse moveProjectBack(String projectGuid, int force) throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {

        // force is copied into the body unchanged; this method sets no range on it, so the values
        // accepted are decided outside this code.
        MoveProjectBack moveProjectBack = new MoveProjectBack(projectGuid, force);
        String response = uploadForText(buildMoveProjectBackUri(), JsonUtils.getMapper().writeValueAsBytes(moveProjectBack), true, true);
        return MoveProjectBackResponse.fromString(response);
    }

    public Uri buildMoveProjectBackUri() throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        uriBuilder.appendEncodedPath("ops/moveprojback");

        return uriBuilder.build();
    }

}
