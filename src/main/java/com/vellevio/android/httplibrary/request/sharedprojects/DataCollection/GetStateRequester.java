/*
 * Fetches a shared project's state. buildGetStateUri appends the get-state path and the project id
 * to the base URI taken from the session token. getState then fetches text from that URI with JSON
 * accept headers and parses it through GetStateResponse.fromJson.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.vellevio.android.httplibrary.exception.XCBStatusException;
import java.io.IOException;

import android.content.Context;
import android.net.Uri;

import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;

public class GetStateRequester extends BasicRequester
{
    public GetStateRequester(Context context, ConfigurationTokenCallback configurationTokenCallback)
    {
        super(context, configurationTokenCallback);
    }

    public Uri buildGetStateUri(String sharedProjectGuid) throws LogonFailedException
    {

        // requestToken supplies the base URI and is the source of LogonFailedException, which is
        // thrown before any request is made.
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        // The path is appended as already encoded, while the project id below is percent-encoded
        // as a query value; a base ending in /x with id "a b" becomes
        // .../x/ops/getstate?proj=a%20b.
        uriBuilder.appendEncodedPath("ops/getstate");
        uriBuilder.appendQueryParameter("proj", sharedProjectGuid);
        return uriBuilder.build();

    }

    public GetStateResponse getState(String sharedProjectGuid) throws ConnectFailedException, LogonFailedException, IOException, XCBStatusException
    {
        return GetStateResponse.fromJson(getText(buildGetStateUri(sharedProjectGuid), jsonAcceptHeaders(), true, true));
    }

}
