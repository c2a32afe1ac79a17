/*
 * Creates a public link for a shared project by posting a CreateLink body, holding the project id
 * and a lifetime in seconds, to the createlink operation. The reply is parsed with
 * CreateLinkResponse.createConfigurationFromJSON. Only its link string is handed back, so any
 * other fields of the parsed response are dropped here. Token, upload and parse exceptions all
 * propagate uncaught.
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
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.CreateLink;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.CreateLinkResponse;

import java.io.IOException;

public class PublicLinkRequester extends BasicRequester {

    public PublicLinkRequester(Context context, ConfigurationTokenCallback configurationTokenCallback) {
        super(context, configurationTokenCallback);
    }

    public String createPublicLink(String projectGuid, long expireSeconds) throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {
        // expireSeconds is a long passed through unchecked, so zero or negative values reach the
        // server as given.
        CreateLink createLink = new CreateLink(projectGuid, expireSeconds);
        String response = uploadForText(buildPublicLinkUri(), JsonUtils.getMapper().writeValueAsBytes(createLink), true, true);
        CreateLinkResponse createLinkResponse = CreateLinkResponse.createConfigurationFromJSON(response);

        return createLinkResponse.getLink();
    }

    public Uri buildPublicLinkUri() throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        uriBuilder.appendEncodedPath("ops/createlink/");

        return uriBuilder.build();
    }
}
