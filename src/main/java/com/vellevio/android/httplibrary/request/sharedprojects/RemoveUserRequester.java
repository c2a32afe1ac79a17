/*
 * Removes a list of users from a shared project by posting a RemoveAddUser body to the removeuser
 * operation and parsing the reply with RemoveUserResponse.parse. It uses the same body type as
 * AddUserRequester, so the two operations differ only in endpoint path and response type. The URI
 * is built from requestToken before the body is serialized. Exceptions propagate uncaught.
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
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.RemoveAddUser;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.RemoveUserResponse;
import com.vellevio.android.utilslibrary.generic.GenericUtils;

import java.io.IOException;
import java.util.List;

public class RemoveUserRequester extends BasicRequester {

    private final String logTag = GenericUtils.getClassSimpleName(RemoveUserRequester.class);

    public RemoveUserRequester(Context context, ConfigurationTokenCallback configurationTokenCallback) {
        super(context, configurationTokenCallback);
    }

    public RemoveUserResponse removeUser(String projectGuid, List<String> users) throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {

        // The user list goes into RemoveAddUser as given, with no empty or null check here, and
        // the server decides the outcome.
        RemoveAddUser removeUser = new RemoveAddUser(projectGuid, users);
        String removeUserResponse = uploadForText(buildRemoveUserUri(), JsonUtils.getMapper().writeValueAsBytes(removeUser), true, true);
        return RemoveUserResponse.parse(removeUserResponse);
    }

    public Uri buildRemoveUserUri() throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        uriBuilder.appendEncodedPath("ops/removeuser");

        return uriBuilder.build();
    }

}
