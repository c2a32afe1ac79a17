/*
 * Asks the server for the status of a job named by an id and a mode. It builds a status URI under
 * the base URI that requestToken() returns, sends the request through the inherited
 * deleteConnection, and reads both the response body and the X-JobStatus header into a FileStatus.
 * The finally block releases the connection whether the call succeeds or throws.
 */
package com.vellevio.android.httplibrary.file;

import android.content.Context;
import android.net.Uri;

import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

/**
 * File status downloader
 *
 */
public class FileStatusRequester extends BasicRequester {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_ACTIVE = 1;
    /**
     * Equals 1 | 128 = 129, so it also carries the STATUS_ACTIVE bit: a test such as (129 &
     * STATUS_ACTIVE) != 0 is true for flagged jobs too.
     */
    public static final int STATUS_FLAGGED = 1 | (1 << 7);

    /**
     * Pairs the numeric job status with the body text; the status can be changed later through its
     * setter, but the body cannot.
     */
    public static class FileStatus
    {
        private int jobStatus;
        private String body;

        public FileStatus(int givenJobStatus, String givenBody) {
            jobStatus = givenJobStatus;
            body = givenBody;
        }

        public void setJobStatus(int jobStatus) {
            this.jobStatus = jobStatus;
        }

        public String getBody() {
            return body;
        }

        public int getJobStatus() {
            return jobStatus;
        }
    }

    public FileStatusRequester(Context context, ConfigurationTokenCallback getTokenCallback) {
        super(context, getTokenCallback);
    }

    /**
     * The path is appended without encoding, while id and mode are encoded as query values, so an
     * id of "a b" is sent as "a%20b". This throws LogonFailedException when the token request
     * fails.
     */
    private Uri buildStatusUri(String id, String mode) throws LogonFailedException {
        Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();

        uriBuilder.appendEncodedPath("gui_3/status/");
        uriBuilder.appendQueryParameter("id", id);
        uriBuilder.appendQueryParameter("mode", mode);

        return uriBuilder.build();
    }

    public FileStatus fetchStatus(String id, String mode) throws ConnectFailedException,
            LogonFailedException, HttpResponseException, NotificationException, ServerLicenseException, XCBStatusException, IOException {
        HttpsURLConnection urlConnection = null;
        try {
            Uri statusUri = buildStatusUri(id, mode);

            urlConnection = deleteConnection(statusUri, null, true);

            // The body is read before the header is parsed. If X-JobStatus is missing or not a
            // number, Integer.parseInt throws an unchecked NumberFormatException that is not in
            // the throws clause.
            String responseFileName = readBody(urlConnection);

            // The job status is delivered in a response header
            return new FileStatus(Integer.parseInt(urlConnection.getHeaderField("X-JobStatus")), responseFileName);
        }
        finally {
            // The connection is still null when building the URI failed, so the quiet disconnect
            // must accept null.
            disconnectQuietly(urlConnection);
        }

    }
}
