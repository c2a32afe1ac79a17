/*
 * Adds a list of users to a shared project by posting a JSON body to the adduser operation and
 * turning the reply text into an AddUserResponse. The endpoint comes from the string returned by
 * requestToken, which is parsed as a URI and extended by path. Each call builds that URI, then
 * serializes the request object, then uploads it and parses the reply. Nothing here catches
 * exceptions, so failures in token lookup, upload or parsing reach the caller unchanged.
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
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.AddUserResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.RemoveAddUser;
import com.vellevio.android.utilslibrary.generic.GenericUtils;

import java.io.IOException;
import java.util.List;

public class AddUserRequester extends BasicRequester {

    private final String logTag = GenericUtils.getClassSimpleName(AddUserRequester.class);

    public AddUserRequester(Context context, ConfigurationTokenCallback configurationTokenCallback) {
        super(context, configurationTokenCallback);
    }

    public AddUserResponse addUser(String projectGuid, List<String> users) throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {

        RemoveAddUser removeAddUser = new RemoveAddUser(projectGuid, users);
        // The URI argument is evaluated before the body, so a LogonFailedException from
        // requestToken ends the call before RemoveAddUser is serialized or anything is sent.
        String respone = uploadForText(buildAddUserUri(), JsonUtils.getMapper().writeValueAsBytes(removeAddUser), true, true);

        return AddUserResponse.fromJson(respone);
    }

    public Uri buildAddUserUri() throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        uriBuilder.appendEncodedPath("ops/adduser");

        return uriBuilder.build();
    }

}
