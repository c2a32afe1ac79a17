/*
 * Posts a ResendInvite body that holds only the project id to the resendinv operation. The reply
 * text is turned into a ResendInviteResponse by its create factory. The URI is derived from
 * requestToken first, so a logon failure is raised before the body is serialized or uploaded.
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
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ResendInvite;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ResendInviteResponse;

import java.io.IOException;

public class ResendInviteRequester extends BasicRequester {

    public ResendInviteRequester(Context context, ConfigurationTokenCallback configurationTokenCallback) {
        super(context, configurationTokenCallback);
    }

    /**
     * Exceptions from token lookup, serialization, upload and create all propagate; none is caught
     * or wrapped here.
     */
    public ResendInviteResponse resendInvite(String projectGuid) throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {

        ResendInvite resendInvite = new ResendInvite(projectGuid);
        String response = uploadForText(buildResendInviteUri(), JsonUtils.getMapper().writeValueAsBytes(resendInvite), true, true);
        return ResendInviteResponse.create(response);
    }

    public Uri buildResendInviteUri() throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        uriBuilder.appendEncodedPath("ops/resendinv");

        return uriBuilder.build();
    }


}
