/*
 * Runs a resumable upload of one local file on a background thread and keeps its progress in
 * SQLite, so a later call with the same local and remote path and name can continue. startUpload
 * looks up a saved UploadStatus. If there is none, or the file changed since it was saved, it asks
 * the server for a new transaction id. Otherwise it asks how many bytes the server already holds.
 * It then wraps the file in a FaultTolerantUploadMultipartFile starting at that offset and hands
 * it to UploadRequester.upload, which saves or deletes the status. Results and errors reach the
 * NetworkUpdateCallback from the worker thread, and stopUpload shares currentUpload with that
 * thread to end the transfer.
 */
package com.vellevio.android.httplibrary.request.faulttolerant.upload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.vellevio.android.httplibrary.multipart.MultipartFile;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkUpdateCallback;
import com.vellevio.android.httplibrary.request.faulttolerant.download.UpDownloadSQLiteHelper;

import java.io.File;

public class FaultTolerantUploadManager {
    private final String logTag = FaultTolerantUploadManager.class.getSimpleName();
    private NetworkUpdateCallback networkCallback;
    private Context context;
    private UploadRequester requester;
    private ConfigurationTokenCallback tokenCallback;
    /**
     * Assigned by the worker thread in startUpload and read by stopUpload; it holds only the most
     * recently started upload.
     */
    private MultipartFile currentUpload;

    public FaultTolerantUploadManager(Context context, NetworkUpdateCallback networkCallback, ConfigurationTokenCallback tokenCallback) {
        // Only the application context is kept here, and it is used for every database open below.
        this.context = context.getApplicationContext();
        this.tokenCallback = tokenCallback;
        this.networkCallback = networkCallback;
        this.requester = new UploadRequester(context, tokenCallback,
                this.networkCallback);    }

    /**
     * Parses the token type as a decimal number: "7.3" gives true, while "7.4" or "8" give false.
     * A non-numeric value throws NumberFormatException, which is raised inside startUpload's try
     * and so reaches onError.
     */
    private boolean isOldServerVersion() {
        if (Double.parseDouble(tokenCallback.getTokenType()) < 7.4) return true;
        return false;
    }


    public void startUpload(final String localFilePath, final String localFileName, final String remoteFilePath,
                            final String remoteFileName, final String projectName, final int uploadMode) {
        // All network and database work runs on this new thread, so the method returns at once and
        // every outcome arrives through networkCallback.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String finalUri = null;
                boolean error = false;
                UploadStatus uploadStatus;
                String transactionId;
                long alreadyUploaded = 0;
                try {
                    File file = new File(localFilePath, localFileName);
                    uploadStatus = findUploadStatus(remoteFilePath, remoteFileName,
                            localFilePath, localFileName);
                    // upload saves a status when data remains and deletes it once everything was
                    // sent, so a row here means an earlier attempt stopped part way.
                    if (uploadStatus != null) {
                        if (isModifiedSince(file, uploadStatus)) {
                            deleteUploadStatus(uploadStatus.getTransactionId());
                            // The new status is not written to the database here. upload stores
                            // it only if the upload stops before all data is sent.
                            transactionId = requester.requestTransactionId(remoteFilePath,
                                    remoteFileName, projectName, uploadMode);
                            uploadStatus = new UploadStatus(transactionId, remoteFilePath, remoteFileName,
                                    localFilePath, localFileName, file.lastModified());
                        } else {
                            // For an unchanged file the server reports how many bytes it holds for
                            // the saved transaction, and that count becomes the start offset;
                            // status code 2 yields 0.
                            alreadyUploaded = requester.requestUploadedSize(uploadStatus.getTransactionId(),
                                    projectName);
                            Log.d(logTag, "Already uploaded bytes: " + alreadyUploaded);
                        }
                    } else {
                        transactionId = requester.requestTransactionId(remoteFilePath,
                                remoteFileName, projectName, uploadMode);
                        uploadStatus = new UploadStatus(transactionId, remoteFilePath, remoteFileName,
                                localFilePath, localFileName, file.lastModified());
                    }

                    Log.d(logTag, uploadStatus.getTransactionId());

                    // The multipart file starts after alreadyUploaded bytes, which stays 0 for any
                    // new transaction.
                    currentUpload = new FaultTolerantUploadMultipartFile(file, uploadStatus.getTransactionId(), alreadyUploaded, isOldServerVersion());
                    currentUpload.setProgressCallback(networkCallback);
                    finalUri = requester.upload(currentUpload, uploadStatus, projectName);
                } catch (Exception e) {
                    error = true;
                    e.printStackTrace();
                    networkCallback.onError(e);
                }
                // onMessage fires only when nothing was thrown; finalUri is then the remote path
                // and file name joined by a backslash.
                if (!error) {
                    networkCallback.onMessage(finalUri);
                }
            }
        });
        thread.start();
    }

    public void startUploadWithoutProject(final String localFilePath, final String localFileName,
                                          final String remoteFilePath, final String remoteFileName, final int uploadMode){
        startUpload(localFilePath, localFileName, remoteFilePath, remoteFileName,
                null, uploadMode);
    }

    /**
     * Matches all four paths and names exactly; if several rows match, only the first one the
     * cursor returns is used, and null comes back when none match.
     */
    private UploadStatus findUploadStatus(String remoteFilePath, String remoteFileName, String localFilePath,
                                          String localFileName) {
        SQLiteDatabase db = new UpDownloadSQLiteHelper(context).getReadableDatabase();
        Cursor cursor = db.query(UploadStatus.TABLE_NAME, null, UploadStatus.COLUMN_REMOTE_FILE_PATH+ "= ? AND " + UploadStatus.COLUMN_REMOTE_FILE_NAME+ "= ? AND " + UploadStatus.COLUMN_LOCAL_FILE_PATH + "= ? AND " + UploadStatus.COLUMN_LOCAL_FILE_NAME + "= ?", new String[]{remoteFilePath, remoteFileName, localFilePath, localFileName}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new UploadStatus(cursor);
            }
            return null;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Only a strictly later time counts as modified. A stored 1000 against a file time of 1500
     * opens a new transaction, while equal times resume. File.lastModified gives 0 for a missing
     * file, which never counts as modified.
     */
    private boolean isModifiedSince(File file, UploadStatus uploadStatus) {
        Log.d(logTag, "File last modified: " + file.lastModified() + " | Last modified timestamp: " + uploadStatus.getLastModifyTimestamp());
        return file.lastModified() > uploadStatus.getLastModifyTimestamp();
    }

    /**
     * Deletes by transaction id, so every row with that id is removed, duplicates included.
     */
    private void deleteUploadStatus(String transactionId) {
        SQLiteDatabase db = new UpDownloadSQLiteHelper(context).getReadableDatabase();
        int rows = db.delete(UploadStatus.TABLE_NAME, UploadStatus.COLUMN_TRANSACTION_ID+ "= ?", new String[]{transactionId});
        Log.d(logTag, rows + " deleted");
        db.close();
    }

    /**
     * Closes the current upload's stream from the caller's thread; upload's finally block still
     * stores the status while data remains, so a later startUpload can resume. Does nothing before
     * any upload has begun.
     */
    public void stopUpload(){
        Log.d(logTag, "Stop upload");
        if (currentUpload != null){
            currentUpload.closeStream();
        }
    }
}
