/*
 * Holds the record of one resumable download and maps it to and from a row of download_table.
 * DownloadRequester builds a record for each new attempt and saves it through toContentValues
 * while the temporary file is incomplete. It deletes the row once the download finishes, matching
 * on remote path and name. FaultTolerantDownloadManager reads the row back through the Cursor
 * constructor to pass it to the next attempt as the old status.
 */
package com.vellevio.android.httplibrary.request.faulttolerant.download;

import android.content.ContentValues;
import android.database.Cursor;

public class DownloadStatus {

	public final static String TABLE_NAME = "download_table";

	public final static String COLUMN_REMOTE_FILE_PATH = "remoteFilePath";
	public final static String COLUMN_REMOTE_FILE_NAME = "remoteFileName";
	public final static String COLUMN_LOCAL_FILE_PATH = "localFilePath";
	public final static String COLUMN_LOCAL_FILE_NAME = "localFileName";
	public final static String COLUMN_LAST_MODIFY_TIMESTAMP = "lastModifyTimestamp";
	public final static String COLUMN_LAST_DOWNLOAD_ATTEMPT = "lastDownloadAttempt";
	public final static String COLUMN_TMP_FILE_NAME = "tmpFileName";
	public final static String COLUMN_FORCE_DELETE = "forceDelete";

	/**
	 * Remote path and name are declared not null, so only records carrying both can be stored; the
	 * status-check branch of DownloadRequester, which builds records with null remote fields,
	 * never calls saveStatus.
	 */
	public static String CREATE_TABLE_SQL =
			"create table " + TABLE_NAME +
			"(" + UpDownloadSQLiteHelper.COLUMN_ID + " integer primary key autoincrement, " +
			COLUMN_REMOTE_FILE_PATH + " text not null, " +
			COLUMN_REMOTE_FILE_NAME + " text not null, " +
			COLUMN_LOCAL_FILE_PATH + " text not null, " + 
			COLUMN_LOCAL_FILE_NAME + " text not null, " +
			COLUMN_LAST_MODIFY_TIMESTAMP + " integer, " +
			COLUMN_LAST_DOWNLOAD_ATTEMPT + " integer, " +
			COLUMN_TMP_FILE_NAME + " text not null, " +
			COLUMN_FORCE_DELETE + " integer);";

	private final String tag = DownloadStatus.class.getSimpleName();
	
	private String remoteFilePath;
	private String remoteFileName;

	private String localFilePath;
	private String localFileName;

	/**
	 * Remote file time from the X-Filetime header, or 0 when that header does not parse; a later
	 * attempt whose remote time is greater throws FileWasModifiedException.
	 */
	private long lastModifyTimestamp;
	/**
	 * Seconds since the epoch at creation, taken from currentTimeMillis / 1000; the same number
	 * forms the temporary name, so a value of 1700 gives ".tmp_1700.tmp".
	 */
	private long lastDownloadAttempt;

	/**
	 * Name of the file in localFilePath that receives the appended bytes; its current length is
	 * the resume offset sent as "Range: bytes=<length>-".
	 */
	private String tmpFileName;

	private boolean forceDelete;
	
	/**
	 * Leaves every string null, both timestamps 0 and forceDelete false, for filling through the
	 * setters.
	 */
	public DownloadStatus() {

	}

	/**
	 * Also called on completion, when the name is replaced by the server-reported name or a name
	 * with a " - n" suffix.
	 */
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

	public String getLocalFilePath() {
		return localFilePath;
	}

	public String getRemoteFileName() {
		return remoteFileName;
	}

	public String getRemoteFilePath() {
		return remoteFilePath;
	}

	public String getTmpFileName() {
		return tmpFileName;
	}

	public boolean isForceDelete() {
		return forceDelete;
	}

	public void setLastDownloadAttempt(long lastDownloadAttempt) {
		this.lastDownloadAttempt = lastDownloadAttempt;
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

	public void setTmpFileName(String tmpFileName) {
		this.tmpFileName = tmpFileName;
	}

	public long getLastDownloadAttempt() {
		return lastDownloadAttempt;
	}

	public void setForceDelete(boolean forceDelete) {
		this.forceDelete = forceDelete;
	}

	/**
	 * forceDelete always starts as false here; only setForceDelete or the Cursor constructor
	 * changes it.
	 */
	public DownloadStatus(String remoteFilePath, String remoteFileName, String localFilePath, String localFileName, long lastModifyTimestamp, long lastDownloadAttempt, String tmpFileName) {
		this.remoteFilePath = remoteFilePath;
		this.remoteFileName = remoteFileName;
		this.localFilePath = localFilePath;
		this.localFileName = localFileName;
		this.lastModifyTimestamp = lastModifyTimestamp;
		this.lastDownloadAttempt = lastDownloadAttempt;
		this.tmpFileName = tmpFileName;
		this.forceDelete = false;
	}

	/**
	 * The boolean is stored as 1 or 0 because the column is an integer; the Cursor constructor
	 * reads only 1 as true.
	 */
	public ContentValues toContentValues() {
		final ContentValues values = new ContentValues();

		values.put(COLUMN_REMOTE_FILE_PATH, remoteFilePath);
		values.put(COLUMN_REMOTE_FILE_NAME, remoteFileName);
		values.put(COLUMN_LOCAL_FILE_PATH, localFilePath);
		values.put(COLUMN_LOCAL_FILE_NAME, localFileName);
		values.put(COLUMN_LAST_MODIFY_TIMESTAMP, lastModifyTimestamp);
		values.put(COLUMN_LAST_DOWNLOAD_ATTEMPT, lastDownloadAttempt);
		values.put(COLUMN_TMP_FILE_NAME, tmpFileName);
		values.put(COLUMN_FORCE_DELETE, forceDelete ? 1 : 0);

		return values;
	}

	/**
	 * Expects a cursor already moved onto a row that holds all columns, as findStatus produces by
	 * querying with a null projection and calling moveToFirst.
	 */
	public DownloadStatus(Cursor cursor) {
		remoteFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_REMOTE_FILE_PATH));
		remoteFileName = cursor.getString(cursor.getColumnIndex(COLUMN_REMOTE_FILE_NAME));

		localFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_FILE_PATH));
		localFileName = cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_FILE_NAME));

		lastModifyTimestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_MODIFY_TIMESTAMP));
		lastDownloadAttempt = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_DOWNLOAD_ATTEMPT));

		tmpFileName = cursor.getString(cursor.getColumnIndex(COLUMN_TMP_FILE_NAME));

		forceDelete = cursor.getInt(cursor.getColumnIndex(COLUMN_FORCE_DELETE)) == 1;
	}
}
