/*
 * The callback contract that BasicRequester uses for token credentials, request preparation,
 * response hooks and the decision whether to retry after a logon failure. The GET and upload loops
 * call onResponse and then onResponseChecked on each received response, and call
 * retryAfterLogonFailure when an attempt fails logon.
 */
package com.vellevio.android.httplibrary.request;

import android.content.Context;

import com.vellevio.android.httplibrary.credentials.TokenCredentials;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

public interface ConfigurationTokenCallback {

    /**
     * A null return makes applyCredentials throw LogonFailedException.
     */
    TokenCredentials getCredentials();
    String fetchToken() throws LogonFailedException;
    String getTokenType();
    boolean isNotificationUpdating();
    /**
     * Receives the value of isNotificationUpdating(). Returning true allows one more attempt.
     */
    boolean retryAfterLogonFailure(Context context, boolean skipUpdate);
    boolean isTokenUpdating();
    void onResponse(Context context, HttpsURLConnection connection);
    /**
     * Called after onResponse, only when the caller asks for notification handling. Its skipUpdate
     * argument is isTokenUpdating().
     */
    void onResponseChecked(final Context context, HttpsURLConnection connection, boolean skipUpdate) throws ConnectFailedException, HttpResponseException,
      LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException;
    /**
     * For GET it runs once before the retry loop; uploads and DELETE call it on each connection
     * they build.
     */
    void prepareRequest(final Context context) throws ConnectFailedException, HttpResponseException,
            LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException;
}
