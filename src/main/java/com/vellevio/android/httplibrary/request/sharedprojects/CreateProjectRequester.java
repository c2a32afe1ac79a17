/*
 * Creates a shared project by posting a ProjectNew body, built from a name, a user list and a
 * copyLut list, to the createproj operation. The request URI is rooted at the string from
 * requestToken and extended by a fixed encoded path. The reply text goes to
 * CreateProjectResponse.fromJson, and since nothing here catches, any exception from token lookup,
 * upload or parsing reaches the caller.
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
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.CreateProjectResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ProjectNew;

import java.io.IOException;
import java.util.List;

public class CreateProjectRequester extends BasicRequester {

    private static final String logTag = "CreateProjectRequester";

    public CreateProjectRequester(Context context, ConfigurationTokenCallback configurationTokenCallback) {
        super(context, configurationTokenCallback);
    }

    public CreateProjectResponse createProject(String projectName, List<String> users, List<String> copyLut)
            throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {

        // The three arguments go into ProjectNew as given, with no null or empty checks here; the
        // URI is built on the next line before serialization, so a logon failure stops the call
        // first.
        ProjectNew p = new ProjectNew(projectName, users, copyLut);
        String response = uploadForText(buildCreateProjectUri(), JsonUtils.getMapper().writeValueAsBytes(p), true, true);
        return CreateProjectResponse.fromJson(response);
    }

    public Uri buildCreateProjectUri() throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        uriBuilder.appendEncodedPath("ops/createproj");

        return uriBuilder.build();
    }
}
