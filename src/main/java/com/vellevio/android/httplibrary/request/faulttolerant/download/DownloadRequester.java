package com.vellevio.android.httplibrary.request.faulttolerant.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.FileWasModifiedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.StatusRequestException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.file.FileStatusRequester;
import com.vellevio.android.httplibrary.file.FileStatusRequester.FileStatus;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkOperationCallback;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkUpdateCallback;
import com.vellevio.android.httplibrary.util.NameValuePair;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads one remote file into a temporary file in the local folder, resuming by byte range and
 * keeping progress in the status table so an interrupted download can continue later. Per-download
 * state lives in the fields, so one instance serves one download at a time.
 */
public class DownloadRequester extends BasicRequester {

	private final String tag = DownloadRequester.class.getSimpleName();

	private NetworkUpdateCallback updateCallback;
	private NetworkOperationCallback operationCallback;

	/**
	 * Temporary file of the current download; set by initFromConnection and read by the length,
	 * progress and completion checks.
	 */
	private File localFile;

	/**
	 * Total size reported by the server, taken from the Content-Range total or from
	 * Content-Length.
	 */
	private long fileLength;

	/**
	 * Highest percentage reported so far; reset to -1 for each copy so that 0 is reported too.
	 */
	private int lastProgress;

	public DownloadRequester(Context context, ConfigurationTokenCallback callback, NetworkUpdateCallback updateCallback, NetworkOperationCallback operationCallback) {
		super(context, callback);

		this.updateCallback = updateCallback;
		this.operationCallback = operationCallback;
	}

	/**
	 * Starts the download of a single file.
	 * @param fileFolder The remote folder, where the file should be
	 * @param fileName The name of the remote file
	 * @param downloadPath The folder where to store the file on the local device
	 * @param localFileName The name of the file on the local device
	 * @param boardName The optional project parameter of the request, may be null
	 * @param oldStatus The status of a previous download attempt, or null
	 * @param forceDelete Set to true if the file with the same name should be overwritten, otherwise a suffix is added
	 * @return The full path of the downloaded file on the local device, or null if the download is not complete
	 * @throws FileWasModifiedException If the remote file was modified, after the last download attempt and before the current
	 * @throws LogonFailedException If the logon to the remote server fails
	 * @throws IOException If an error occurs during the download
	 */
	public String executeDownload(String fileFolder, String fileName,
			String downloadPath, String localFileName, String boardName, DownloadStatus oldStatus, boolean forceDelete) throws FileWasModifiedException, LogonFailedException, IOException, XCBStatusException,
			NotificationException, ServerLicenseException, ConnectFailedException, HttpResponseException {

		Logz.logDebugTo(tag, "Execute download()", true, true);

		// The server may answer this request with a StatusRequestException that points to a
		// separate file location.
		final Uri statusUri = buildStatusUri(requestToken(), fileFolder, fileName, boardName);

		DownloadStatus newStatus = oldStatus;
		BufferedInputStream input = null;
		FileOutputStream output = null;
		HttpsURLConnection connection = null;

		String fullFileName = null;
		boolean fromStatus = false;

		try {
			// try to download the file directly
			connection = connectWithTimeout(statusUri, buildRangeHeaders(oldStatus), true, true);

			// Throws before anything is written when the remote file is newer than the saved
			// timestamp, so a resumed temp file never mixes two versions.
			final long remoteFileDate = getRemoteFileTime(connection, oldStatus);

			// A first attempt names its temp file from the current time in seconds, e.g. 1234
			// gives ".tmp_1234.tmp". A resumed attempt keeps the saved name, so appending
			// continues the same file.
			if (oldStatus == null) {
				final long time = System.currentTimeMillis() / 1000;
				final String tmpFileName = buildTempFileName(time);
				newStatus = new DownloadStatus(fileFolder, fileName, downloadPath, localFileName, remoteFileDate, time, tmpFileName);
			} else {
				newStatus = oldStatus;
			}

			initFromConnection(connection, newStatus);

			input = new BufferedInputStream(connection.getInputStream());
			// Append mode matches the Range header, which starts at the bytes already on disk.
			output = new FileOutputStream(localFile, true);

			copyStream(newStatus, input, output);

		} catch (StatusRequestException e) {
			// Tells the outer finally to skip its save and rename, because this branch finishes
			// and cleans up itself.
			fromStatus = true;

			// the server requested a status check, so the file location is requested first
			final FileStatus status = requestFileStatus(e.getRequestDetail());
			final FileStatusInfo statusInfo = FileStatusInfo.createFileStatusInfoFromJSON(status.getBody());

			Logz.logError(tag, "Location: " + statusInfo.getDetails().getLocation());

			final Uri fileUri = buildFileUri(requestToken(), statusInfo.getDetails().getLocation());

			try {
				final String remoteFileName = GenericUtils.getParentName(fileName) + "." + GenericUtils.getLastSegment(statusInfo.getDetails().getName());
				Logz.logError(tag, "Final name: " + remoteFileName);
				final long time = System.currentTimeMillis() / 1000;
				final String tmpFileName = buildTempFileName(time);
				// The redirected download always starts at byte 0 with a fresh status whose remote
				// path and name are null, so it is never saved or resumed.
				newStatus = new DownloadStatus(null, null, downloadPath, remoteFileName, 0, time, tmpFileName);

				final List<NameValuePair> headers = buildRangeHeaders(null);
				connection = connectWithTimeout(fileUri, headers, true, true);

				initFromConnection(connection, newStatus);

				input = new BufferedInputStream(connection.getInputStream());
				output = new FileOutputStream(localFile, true);

				copyStream(newStatus, input, output);

			} finally {
				// Runs even when the copy throws; an incomplete redirected download is neither
				// renamed nor saved.
				try {
					if (isComplete(newStatus)) {
						// downloadAvailable is false, so the name built above is kept and not replaced
						// by one from the response.
						renameToFinalFile(connection, newStatus, forceDelete, false);
						fullFileName = newStatus.getLocalFilePath() + File.separator + newStatus.getLocalFileName();
					}
				} finally {
					closeQuietly(connection, input, output);
				}
			}

			return fullFileName;
		} finally {
			// Only the direct download is persisted. An incomplete one is saved for resume; a
			// complete one is renamed and its row removed.
			if (!fromStatus) {
				try {
					if (!isComplete(newStatus)) {
						saveStatus(newStatus);
					} else {
						finishDownloadFile(connection, newStatus, forceDelete);
						// Built after the rename, which may replace the local name or add a " - n"
						// suffix.
						fullFileName = newStatus.getLocalFilePath() + File.separator + newStatus.getLocalFileName();
						deleteStatus(newStatus);
					}
				} finally {
					closeQuietly(connection, input, output);
				}
			}
		}

		return fullFileName;
	}

	private Uri buildFileUri(String userAuthority,
			String fileLocation) {
		
		String finalFileLocation;
		
		// Strips one leading slash so the location is appended below the base URI path.
		if (fileLocation.startsWith("/")) {
			finalFileLocation = fileLocation.substring(1);
		} else {
			finalFileLocation = fileLocation;
		}
		
		final Uri.Builder builder = Uri.parse(userAuthority).buildUpon();
		
		// The location is taken as already encoded and is not escaped again.
		builder.appendEncodedPath(finalFileLocation);
		
		return builder.build();
	}

	/**
	 * Convenience method to build the range header
	 * @param status The status of the file download (if there is one)
	 * @return The range header for a partial download
	 */
	private List<NameValuePair> buildRangeHeaders(DownloadStatus status) {
		final List<NameValuePair> headers = new LinkedList<NameValuePair>();
		
		if (status != null) {
			// Resumes at the temp file length, e.g. 5000 bytes on disk gives "bytes=5000-".
			headers.add(new NameValuePair("Range", "bytes=" + getDownloadedLength(status) + "-"));
		} else {
			headers.add(new NameValuePair("Range", "bytes=0-"));
		}
		
		Log.d(tag, headers.get(0).getName() + " " + headers.get(0).getValue());
		
		return headers;
	}

	/**
	 * Convenience method to initialize some member fields from the server HTTP response 
	 * @param connection The HTTP connection, which is connected with a file download
	 * @param status The download status of the download
	 */
	private void initFromConnection(HttpsURLConnection connection,
			DownloadStatus status) {
		// The temp file lives in the target folder, so the final rename stays within one
		// directory.
		localFile = new File(status.getLocalFilePath(), status.getTmpFileName());
		fileLength = getRemoteFileSize(connection);
	}

	/**
	 * Convenience method to request the file status on the remote server
	 * @param detailUri The request detail reported by the server
	 * @return The status for the defined file
	 */
	private FileStatus requestFileStatus(String detailUri) throws LogonFailedException, NotificationException,
			ServerLicenseException, ConnectFailedException, IOException, XCBStatusException, HttpResponseException {
		// -1 stands for no status. A failed request is thrown on to the caller.
		FileStatus requestStatus = new FileStatus(-1, "");
		
		final FileStatusRequester statusRequester = new FileStatusRequester(context, callback);
		
		boolean again = false;
		
		do {
			try {
				requestStatus = statusRequester.fetchStatus(detailUri, "shell");
			} catch (LogonFailedException | NotificationException
					| ServerLicenseException | ConnectFailedException
					| IOException | XCBStatusException
					| HttpResponseException e) {
				
				e.printStackTrace();
				
				throw e;
			}
			
			// retry while the server reports status 129
			again = requestStatus.getJobStatus() == 129;
			
			if (again) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		} while (again);
		
		return requestStatus;
	}

	/**
	 * Convenience method to build the status request URI
	 * @param userAuthority The base URI of the server
	 * @param fileFolder The remote file folder
	 * @param fileName The remote file name
	 * @param boardName The optional project parameter, may be null
	 * @return The status request URI
	 */
	private Uri buildStatusUri(String userAuthority, String fileFolder, String fileName, String boardName) {
		final Uri.Builder builder = Uri.parse(userAuthority).buildUpon();
		
		builder.appendEncodedPath("gui_1/");
		
		// The builder encodes the values; "proj" is only sent when a board name is given.
		builder.appendQueryParameter("fldr", fileFolder);
		builder.appendQueryParameter("fdn", fileName);
		
		if (boardName != null) {
			builder.appendQueryParameter("proj", boardName);
		}
		
		return builder.build();
	}

	/**
	 * Convenience function to extract the remote file timestamp from the server HTTP response
	 * @param connection The HTTP connection, which is connected with a file download
	 * @param oldStatus The status of the download
	 * @return The timestamp from the X-Filetime header, or 0 if it cannot be read
	 * @throws FileWasModifiedException If the remote file has been changed, since the last download attempt
	 */
	private long getRemoteFileTime(HttpsURLConnection connection, DownloadStatus oldStatus) throws FileWasModifiedException {
		long fileDate;
		
		try {
			// A missing header makes parseLong throw NumberFormatException, so 0 is returned and
			// the modification check is skipped.
			fileDate = Long.parseLong(connection.getHeaderField("X-Filetime"));
		} catch (NumberFormatException e) {
			return 0;
		}
		
		if (oldStatus != null) {
			Log.d(tag, "Remote: " + fileDate + " Local: " + oldStatus.getLastModifyTimestamp());
		}
		
		// Only a newer remote time counts as modified; an equal or older one lets the download
		// resume.
		if ((oldStatus != null) && (fileDate > oldStatus.getLastModifyTimestamp())) {
			throw new FileWasModifiedException();
		}
		
		return fileDate;
	}

	private String buildTempFileName(final long timestamp) {
		return ".tmp_" + Long.toString(timestamp) + ".tmp";
	}

	/**
	 * Convenience method to get the size, that should be downloaded
	 * @param connection The HTTP connection, which is connected with a file download
	 * @return The size of the file (or the rest, if it is a partial download)
	 */
	private long getRemoteFileSize(HttpsURLConnection connection) {
		long size;
		
		final String contentRange = connection.getHeaderField("Content-Range");
		
		if (contentRange != null) {
			// For "bytes 100-999/1000" the part after "/" gives 1000, the full size and not the
			// remaining range. Without either header parseLong throws.
			size = Long.parseLong(contentRange.substring(contentRange.indexOf("/") + 1));
		} else {
			size = Long.parseLong(connection.getHeaderField("Content-Length"));
		}
		
		return size;
	}

	/**
	 * Downloads from an input stream to an output stream 
	 * @param download The download status 
	 * @param input The input stream to read from
	 * @param output The output stream to write to
	 * @throws IOException If an error occurs during the file operation
	 */
	private void copyStream(DownloadStatus download, BufferedInputStream input, FileOutputStream output) throws IOException {
		final byte data[] = new byte[4096];
		int count;
		
		lastProgress = -1;

		Log.d(tag, "Download " + localFile.getName());

		// Cancellation is checked once per 4096-byte chunk. The chunk just read is dropped, and
		// the bytes already written stay for a later resume.
		while ((count = input.read(data)) != -1) {
			// A true result means the download was cancelled.
			if (operationCallback.isCancelled()) {
				throw new IOException("Download was cancelled by user");
			} else {
				output.write(data, 0, count);
				
				updateProgress(download);
			}
		}
	}

	/**
	 * Saves the download status to the DB
	 * @param status The download status
	 */
	private void saveStatus(DownloadStatus status) {
		if (status != null) {
			final UpDownloadSQLiteHelper helper = new UpDownloadSQLiteHelper(context);
			final SQLiteDatabase db = helper.getWritableDatabase();
			
			// Rows are keyed by remote path and name, so each remote file has at most one saved
			// download; an existing row is overwritten.
			final Cursor statusCursor = db.query(DownloadStatus.TABLE_NAME, null, DownloadStatus.COLUMN_REMOTE_FILE_PATH + "= ? AND " + DownloadStatus.COLUMN_REMOTE_FILE_NAME + "= ?", 
					new String[] {status.getRemoteFilePath(), status.getRemoteFileName()}, null, null, null);

			try {
				if (statusCursor.moveToFirst()) {
					db.update(DownloadStatus.TABLE_NAME, status.toContentValues(), DownloadStatus.COLUMN_REMOTE_FILE_PATH + "= ? AND " + DownloadStatus.COLUMN_REMOTE_FILE_NAME + "= ?", 
							new String[] {status.getRemoteFilePath(), status.getRemoteFileName()});
				} else {
					db.insert(DownloadStatus.TABLE_NAME, null, status.toContentValues());
				}
			} finally {
				statusCursor.close();
				db.close();
			}
		}
	}
	
	/**
	 * Removes a download status from the DB
	 * @param status The download status
	 */
	private void deleteStatus(DownloadStatus status) {
		if (status != null) {
			final UpDownloadSQLiteHelper helper = new UpDownloadSQLiteHelper(context);
			final SQLiteDatabase db = helper.getWritableDatabase();
			
			// Uses the same key as saveStatus.
			db.delete(DownloadStatus.TABLE_NAME, DownloadStatus.COLUMN_REMOTE_FILE_PATH + "= ? AND " + DownloadStatus.COLUMN_REMOTE_FILE_NAME + "= ?", 
					new String[] {status.getRemoteFilePath(), status.getRemoteFileName()});
			
			db.close();
		}
	}

	/**
	 * Renames a temporary download file to a final file
	 * @param connection The HTTP connection, which is connected with a file download
	 * @param newStatus The download status
	 * @param force If true, an existing file is overwritten
	 * @throws IOException if the final file name is longer than 255 chars or the file cannot be renamed
	 */
	private void finishDownloadFile(HttpsURLConnection connection, DownloadStatus newStatus, boolean force) throws IOException {
		// Passing true lets a usable name from the response replace the requested one unless force
		// is set.
		renameToFinalFile(connection, newStatus, force, true);
	}
	
	private void renameToFinalFile(HttpsURLConnection connection, DownloadStatus newStatus, boolean force, boolean downloadAvailable) throws IOException {
		if (newStatus != null) {
			String localFileName = null;

			File finalFile;
			File lockFile;
			int index = 0;
			String extension;
			String workFileName;

			// With force the requested name is kept and any existing file is deleted; otherwise a
			// usable server name wins.
			if (!force && downloadAvailable) {
				try {
					localFileName = toPlainFileName(getFileName(connection));
				} catch (UnsupportedEncodingException ex) {
					localFileName = null;
				}

				if (localFileName != null) {
					newStatus.setLocalFileName(localFileName);
				}
			}
			
			lockFile = new File(newStatus.getLocalFilePath(), newStatus.getTmpFileName());
			finalFile = new File(newStatus.getLocalFilePath(), newStatus.getLocalFileName());

			File file = new File(newStatus.getLocalFilePath());
			// Names are compared ignoring case, so an existing "a.txt" blocks "A.txt".
			while (containsFileNamed(file, finalFile)) {
				if (force) {
					finalFile.delete();
				} else {
					// Suffixes count up from the base name: "report.pdf" becomes "report - 1.pdf",
					// then "report - 2.pdf". A name without a dot gets the suffix at its end.
					index++;
					
					workFileName = newStatus.getLocalFileName();
					
					extension = workFileName.lastIndexOf(".") >= 0 ? workFileName.substring(workFileName.lastIndexOf(".")) : "";
					workFileName = workFileName.lastIndexOf(".") >= 0 ? workFileName.substring(0, workFileName.lastIndexOf(".")) : workFileName;
					
					finalFile = new File(newStatus.getLocalFilePath(), workFileName + " - " + Integer.toString(index) + extension);
				}
			}

			// Names longer than 255 chars delete the temp file and fail.
			if (finalFile.getName().length() <= 255) {
				Log.d(tag, "Old file name: " + lockFile.getName());
				Log.d(tag, "New file name: " + finalFile.getName());

				newStatus.setLocalFileName(finalFile.getName());
				
				// A failed rename also deletes the temp file, so that download cannot be resumed.
				if (!lockFile.renameTo(finalFile)) {
					lockFile.delete();
					
					throw new IOException("Filename to long");
				}
			} else {
				lockFile.delete();

				throw new IOException("Filename to long");
			}
		}
	}

	
	/**
	 * Reduces a file name reported by the server to its last path segment
	 * @param name The reported file name, may be null
	 * @return The plain file name, or null if no usable name remains
	 */
	private String toPlainFileName(String name) {
		if (name == null) {
			return null;
		}

		// Keeps only the last segment, e.g. "a/b/c.txt" gives "c.txt", so the final file stays in
		// the download folder.
		final String plain = new File(name).getName();

		// Empty, "." and ".." name no file in the folder and are rejected.
		if (plain.isEmpty() || ".".equals(plain) || "..".equals(plain)) {
			return null;
		}

		return plain;
	}

	/**
	 * Checks, if a directory contains a file with a given name
	 * @param dir The directory
	 * @param file The file whose name should be checked
	 * @return True, if the directory contains a file with the given name, otherwise it returns false
	 */
	private boolean containsFileNamed(File dir, File file) {
		final String[] children = dir.list();

		for (String child : children) {
			if (file.getName().equalsIgnoreCase(child)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Cleans up the file parameters, by closing them to prevent resource leaks
	 * @param connection The connection to disconnect
	 * @param input The input stream to close
	 * @param output The output stream to close
	 */
	private void closeQuietly(HttpsURLConnection connection, InputStream input, OutputStream output) {
		disconnectQuietly(connection);
		closeQuietly(input);
		closeQuietly(output);
	}

	/**
	 * Convenience method to determine the number of downloaded bytes of the status
	 * @param status The download status
	 * @return The number of downloaded bytes
	 */
	private long getDownloadedLength(DownloadStatus status) {
		long length = 0;

		if (status != null) {
			// Measured from the temp file on disk, so bytes written by earlier attempts count.
			length = new File(status.getLocalFilePath(), status.getTmpFileName()).length();
		}

		return length;
	}

	/**
	 * Determines, if the file download is complete
	 * @param status The download status
	 * @return True, if the download is finished, otherwise false
	 */
	private boolean isComplete(DownloadStatus status) {
		Log.d(tag, "Total: " + fileLength + " Real: " + getDownloadedLength(status));
		// Complete only when the temp file length equals the reported total exactly.
		return status != null && fileLength == getDownloadedLength(status);
	}

	private void updateProgress(DownloadStatus status) {
		if (updateCallback != null) {
			// E.g. 2048 of 8192 bytes gives 25. The multiplication is done in long, so large files
			// do not overflow int.
			final int percent = (int) (getDownloadedLength(status) * 100 / fileLength);

			// Each percentage is reported at most once per copy, and only while it rises.
			if (percent > lastProgress) {
				lastProgress = percent;
				updateCallback.onProgress(lastProgress);
			}
		}
	}
}
