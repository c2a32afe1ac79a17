/*
 * Lists shared projects from the listproj operation. fetchProjectsJson performs the text fetch
 * with JSON accept headers and returns the raw reply, and listProjects adds parsing into a
 * ListProjectResponse on top of it.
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
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ListProjectResponse;

public class ListProjectsRequester extends BasicRequester {
    private static final String logTag = "ListProjectsRequester";

    public ListProjectsRequester(Context context, ConfigurationTokenCallback configurationTokenCallback) {
        super(context, configurationTokenCallback);
    }

    /**
     * Parsing is the only step added over fetchProjectsJson, and that method does not declare
     * IOException, so an IOException here can only come from ListProjectResponse.fromJson.
     */
    public ListProjectResponse listProjects() throws ConnectFailedException, LogonFailedException, IOException, XCBStatusException {
        String result = fetchProjectsJson();
        return ListProjectResponse.fromJson(result);
    }

    public Uri buildListProjectsUri() throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
        uriBuilder.appendEncodedPath("ops/listproj");

        return uriBuilder.build();
    }

    /**
     * Returns the reply text unparsed; listProjects is the parsed form of the same call.
     */
    public String fetchProjectsJson() throws ConnectFailedException, LogonFailedException, XCBStatusException {
        String result = getText(buildListProjectsUri(), jsonAcceptHeaders(),true, true);
        return result;
    }
}
