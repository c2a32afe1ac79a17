/*
 * Represents one saved upload attempt and maps it to a row of upload_table. It holds the
 * transaction id, the remote and local path and name, and the local file's modification time taken
 * when the transaction was opened. toContentValues turns it into a row for insert or update, and
 * the Cursor constructor reads a row back, both using the same column constants as
 * CREATE_TABLE_SQL.
 */
package com.vellevio.android.httplibrary.request.faulttolerant.upload;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class UploadStatus {

    public static final String TABLE_NAME = "upload_table";

    public static final String COLUMN_TRANSACTION_ID = "transactionId";
    public static final String COLUMN_REMOTE_FILE_PATH = "remoteFilePath";
    public static final String COLUMN_REMOTE_FILE_NAME= "remoteFileName";
    public static final String COLUMN_LOCAL_FILE_PATH = "localFilePath";
    public static final String COLUMN_LOCAL_FILE_NAME = "localFileName";
    public static final String COLUMN_LAST_MODIFY_TIMESTAMP = "lastModifyTimestamp";
    private final String logTag = UploadStatus.class.getSimpleName();
    private String transactionId;
    private String remoteFilePath;
    private String remoteFileName;
    private String localFilePath;
    private String localFileName;
    /**
     * Milliseconds, as File.lastModified returns them; compared with the file's current time to
     * choose between resuming and starting over.
     */
    private long lastModifyTimestamp;

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setRemoteFileName(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public void setRemoteFilePath(String remoteFilePath) {
        this.remoteFilePath = remoteFilePath;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getRemoteFilePath() {
        return remoteFilePath;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setLastModifyTimestamp(long lastModifyTimestamp) {
        this.lastModifyTimestamp = lastModifyTimestamp;
    }

    public long getLastModifyTimestamp() {
        return lastModifyTimestamp;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    /**
     * The _ID column autoincrements and is never read here; lookups use the path and name columns
     * or the transaction id. transactionId may be null, but the four path and name columns are not
     * null, so a status with any of them null fails to insert.
     */
    public static String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "("
            + BaseColumns._ID + " integer primary key autoincrement, "

            + COLUMN_TRANSACTION_ID + " text, "
            + COLUMN_REMOTE_FILE_PATH + " text not null, "
            + COLUMN_REMOTE_FILE_NAME + " text not null, "
            + COLUMN_LOCAL_FILE_PATH + " text not null, "
            + COLUMN_LOCAL_FILE_NAME + " text not null, "
            + COLUMN_LAST_MODIFY_TIMESTAMP + " integer);";

    /**
     * Leaves every field null or 0 until the setters fill them.
     */
    public UploadStatus(){

    }

    public UploadStatus(String transactionId, String remoteFilePath,
                        String remoteFileName, String localFilePath, String localFileName, long lastModifyTimestamp){
        this.transactionId = transactionId;
        this.remoteFilePath = remoteFilePath;
        this.remoteFileName = remoteFileName;
        this.localFilePath = localFilePath;
        this.localFileName = localFileName;
        this.lastModifyTimestamp = lastModifyTimestamp;
    }

    /**
     * _ID is left out, so an insert gets a new id and an update keeps the existing one.
     */
    public ContentValues toContentValues(){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TRANSACTION_ID, transactionId);
        cv.put(COLUMN_REMOTE_FILE_PATH, remoteFilePath);
        cv.put(COLUMN_REMOTE_FILE_NAME, remoteFileName);
        cv.put(COLUMN_LOCAL_FILE_PATH, localFilePath);
        cv.put(COLUMN_LOCAL_FILE_NAME, localFileName);
        cv.put(COLUMN_LAST_MODIFY_TIMESTAMP, lastModifyTimestamp);
        return cv;
    }

    /**
     * Reads the row the cursor is positioned on, so the caller must move to a row first, as
     * findUploadStatus does with moveToFirst; columns are looked up by name, so their order in the
     * table does not matter.
     */
    public UploadStatus(Cursor cursor){
        transactionId = cursor.getString(cursor.getColumnIndex(COLUMN_TRANSACTION_ID));
        remoteFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_REMOTE_FILE_PATH));
        remoteFileName = cursor.getString(cursor.getColumnIndex(COLUMN_REMOTE_FILE_NAME));
        localFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_FILE_PATH));
        localFileName = cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_FILE_NAME));
        lastModifyTimestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_MODIFY_TIMESTAMP));
    }


}
