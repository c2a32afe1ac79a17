/*
 * Fetches the filing locations of one file. requestFileLocations takes a token from the inherited
 * requestToken and builds a query URI from it. It then fetches the body through getText with JSON
 * accept headers and passes that text to SmartFilingLocation to parse into a list.
 */
package com.vellevio.android.httplibrary.request.smartfiling;

import com.vellevio.android.httplibrary.exception.XCBStatusException;
import java.io.IOException;
import android.content.Context;
import android.net.Uri;

import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.util.List;

public class SmartFilingRequester extends BasicRequester
{
    private final String logTag = SmartFilingRequester.class.getSimpleName();

    public SmartFilingRequester(Context context, ConfigurationTokenCallback configurationTokenCallback)
    {
        super(context, configurationTokenCallback);
    }
    
	public List<SmartFilingLocation> requestFileLocations(String file) throws ConnectFailedException, LogonFailedException, XCBStatusException, IOException
	{
        Logz.logDebugTo(logTag, "request file location", false, true);
		String json = getText(buildLocationUri(requestToken(), file), jsonAcceptHeaders(), true, true);
		return SmartFilingLocation.createSmartFilingTargetArrayListFromJSON(json);
	}

    private Uri buildLocationUri(String lastGoodToken, String file){
        Uri.Builder uriBuilder = Uri.parse(lastGoodToken).buildUpon();
        uriBuilder.appendEncodedPath("gui_3/");
        uriBuilder.appendQueryParameter("check", "location");
        uriBuilder.appendQueryParameter("file", file);
        return uriBuilder.build();
    }
	
}
