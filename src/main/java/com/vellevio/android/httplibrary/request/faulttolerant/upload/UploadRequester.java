/*
 * Talks HTTPS to the server for resumable uploads and keeps upload_table rows in step with
 * progress. requestTransactionId opens a transaction for a target path and name and reads its id
 * from the X-TID header. requestUploadedSize reads, from X-FragSize, how many bytes an existing
 * transaction holds. upload then posts the multipart file one chunk per connection until no data
 * remains, calling requestToken for every chunk. Its finally block stores the status when data
 * remains and deletes it once everything was sent, however the loop ended.
 */
package com.vellevio.android.httplibrary.request.faulttolerant.upload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.vellevio.android.httplibrary.exception.ClosedByUserException;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.multipart.MultipartFile;
import com.vellevio.android.httplibrary.multipart.MultipartInputStream;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.httplibrary.request.ConnectionErrorHandler;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkUpdateCallback;
import com.vellevio.android.httplibrary.request.faulttolerant.download.UpDownloadSQLiteHelper;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;

public class UploadRequester extends BasicRequester {
    private final String logTag = UploadRequester.class.getSimpleName();

    public UploadRequester(Context context, ConfigurationTokenCallback callback,
                           NetworkUpdateCallback networkCallback) {
        super(context, callback);
    }

    /**
     * The base URI is the token string, with cgi-bin/send/ appended unencoded; proj is added only
     * when a project is given.
     */
    private Uri buildSendUri(String authteicationToken, String project) {
        Uri.Builder uri = Uri.parse(authteicationToken).buildUpon().appendEncodedPath("cgi-bin/send/");
        if (project != null) {
            uri.appendQueryParameter("proj", project);
        }
        return uri.build();
    }

    public String upload
            (MultipartFile multipartFile, UploadStatus uploadStatus, String projectName) throws ConnectFailedException,
            HttpResponseException, LogonFailedException, NotificationException,
            ServerLicenseException, XCBStatusException, IOException {
        Logz.logDebugTo(logTag, "Execute upload()", true, true);

        // This check comes before the try, so a zero-length file throws without touching the
        // database or the network.
        if (multipartFile.getFileLength() == 0)
            throw new IOException("File size cant be zero.");

        HttpsURLConnection httpsURLConnection = null;
        TimeoutTimerTask timeoutTimerTask = null;
        String fileName = null;
        OutputStream os = null;
        MultipartInputStream mpis = null;
        String finalUri = null;
        try {
            callback.prepareRequest(context);

            // Each pass sends one chunk over its own connection; the loop ends once hasMoreData
            // reports that all data has been handed out.
            while (multipartFile.hasMoreData()) {
                mpis = multipartFile.createInputStream();
                Uri uri = buildSendUri(requestToken(), projectName);
                // The chunk's total length, narrowed to int, is used both for the multipart
                // headers and as the length given to postConnection.
                int contentLength = (int) mpis.getTotalLength();
                httpsURLConnection = postConnection(uri, createMultipartHeaders(contentLength), contentLength, false);

                // The timer fires every 60000 ms, first after 60000 ms, and copyStream gets the
                // same task. The inner finally cancels the timer, so each chunk starts with its
                // own.
                timeoutTimerTask = new TimeoutTimerTask(httpsURLConnection);
                Timer timer = new Timer();
                timer.scheduleAtFixedRate(timeoutTimerTask, 60000L, 60000L);
                try {
                    os = httpsURLConnection.getOutputStream();
                    copyStream(mpis, os, timeoutTimerTask);

                    logResponseHeaders(httpsURLConnection);

                    // The response is checked before the result header is read, so a failing
                    // status throws before any file name is taken.
                    ConnectionErrorHandler.checkConnection(httpsURLConnection);
                    // A file name returned for a later chunk replaces an earlier one, and the last
                    // one set becomes part of finalUri.
                    fileName = getResultHeader(httpsURLConnection);


                    callback.onResponse(context, httpsURLConnection);
                    callback.onResponseChecked(context, httpsURLConnection,
                            callback.isTokenUpdating());
                } catch (IOException e) {
                    // On an I/O failure the file chunk is closed first. A ClosedByUserException
                    // then passes through unchanged, and any other IOException is wrapped in
                    // ConnectFailedException.
                    try {
                        mpis.closeFileChunk();
                    } catch (IOException e1) {
                        // Do nothing, we are going to throw an Exception anyway.
                        e1.printStackTrace();
                    }
                    if (e instanceof ClosedByUserException) {
                        throw e;
                    }
                    throw new ConnectFailedException(e);
                } finally {
                    timer.cancel();
                }
            }
        } finally {
            // Runs on failure too, so an unfinished upload can be resumed later
            if (multipartFile.hasMoreData()) {
                Log.d(logTag, "File was not completely uploaded");
                updateUploadStatus(uploadStatus);
            } else {
                Log.d(logTag, "Delete upload status from db");
                // Falls back to the remote name in the status: path "docs" and name "a.txt" give
                // "docs\a.txt".
                String fileNameToBeUsed = fileName == null ? uploadStatus.getRemoteFileName() : fileName;
                finalUri = uploadStatus.getRemoteFilePath() + "\\" + fileNameToBeUsed;
                deleteUploadStatus(uploadStatus);
            }
            // Cancelling the task, then closing the stream, output and connection, runs whether
            // the loop ended normally or by an exception, so these values may still be null if it
            // failed before the first connection.
            if (timeoutTimerTask != null) {
                timeoutTimerTask.cancel();
            }
            closeQuietly(mpis);
            closeQuietly(os);
            disconnectQuietly(httpsURLConnection);
        }
        // Reached only when no exception escaped, so a caller gets finalUri only after a complete
        // upload.
        return finalUri;
    }

    /**
     * Works as an upsert by transaction id: an existing row is updated, otherwise one is inserted,
     * which is how a new status from the manager first reaches the database.
     */
    private void updateUploadStatus(UploadStatus uploadStatus) {
        SQLiteDatabase db = new UpDownloadSQLiteHelper(context).getWritableDatabase();
        Cursor cursor = db.query(UploadStatus.TABLE_NAME, null, UploadStatus.COLUMN_TRANSACTION_ID+ "= ?", new String[]{uploadStatus.getTransactionId()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                db.update(UploadStatus.TABLE_NAME, uploadStatus.toContentValues(), UploadStatus.COLUMN_TRANSACTION_ID+ "= ?", new String[]{uploadStatus.getTransactionId()});
            } else {
                db.insert(UploadStatus.TABLE_NAME, null, uploadStatus.toContentValues());
            }
        } finally {
            cursor.close();
            db.close();
        }
    }


    // Request new TID from the server
    public String requestTransactionId(String remoteFilePath, String remoteFileName, String project, int uploadMode)
            throws LogonFailedException, XCBStatusException {
        String authenticationToken = requestToken();
        Uri uri = buildUploadUri(authenticationToken, remoteFilePath, remoteFileName, project, uploadMode);
        return getHeaderValue(uri, null, true, true, "X-TID"); // actual request to retrieve the TID
    }

    // Request file fragmentation size
    public long requestUploadedSize(String transactionId, String projectName)
            throws LogonFailedException, XCBStatusException {
        String authenticationToken = requestToken();
        Uri uri = buildTransactionUri(authenticationToken, transactionId, projectName);
        final String headerValue;
        try {
            headerValue = getHeaderValue(uri, null, true, true, "X-FragSize");
        } catch (XCBStatusException e) {
            if (e.getStatusCode() != 2) {
                throw e;
            } else {
                // status 2: start from the beginning
                return 0;
            }
        }
        // Long.parseLong throws NumberFormatException when the header is missing or not a number.
        return Long.parseLong(headerValue);
    }

    private Uri buildUploadUri(String authenticationToken, String pathDest, String fileName,
                               String projectName, int uploadMode) {
        Uri.Builder builder = Uri.parse(authenticationToken).buildUpon();
        builder.appendEncodedPath("gui_3/transaction/");
        builder.appendQueryParameter("fldrdest", pathDest);
        builder.appendQueryParameter("fcpdst", fileName);
        if (projectName != null) {
            builder.appendQueryParameter("proj", projectName);
        }
        // Only modes 1, 2 and 3 are sent as fovr; any other value, such as 0, leaves the parameter
        // out.
        if (uploadMode == 1
                || uploadMode == 2
                || uploadMode == 3) {
            builder.appendQueryParameter("fovr", Integer.toString(uploadMode));
        }
        return builder.build();
    }

    /**
     * The third argument goes into proj; requestUploadedSize passes its project name here.
     */
    private Uri buildTransactionUri(String authenticationToken, String transactionId,
                                    String fileName) {
        Uri.Builder builder = Uri.parse(authenticationToken).buildUpon();
        builder.appendEncodedPath("gui_3/transaction/");
        builder.appendQueryParameter("tid", transactionId);
        if (fileName != null) {
            builder.appendQueryParameter("proj", fileName);
        }
        return builder.build();
    }

    /**
     * Called once all data was sent, so a later startUpload for the same files finds no status and
     * opens a new transaction.
     */
    private void deleteUploadStatus(UploadStatus uploadStatus) {
        SQLiteDatabase db = new UpDownloadSQLiteHelper(context).getWritableDatabase();
        db.delete(UploadStatus.TABLE_NAME, UploadStatus.COLUMN_TRANSACTION_ID+ "= ?", new String[]{uploadStatus.getTransactionId()});
        db.close();
    }
}
