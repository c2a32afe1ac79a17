package com.vellevio.android.httplibrary.request.files;

import android.content.Context;
import android.net.Uri;

import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.file.FileInfoResponse;
import com.vellevio.android.httplibrary.file.FileVersion;
import com.vellevio.android.httplibrary.file.JsonFileVersionParser;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * Performs requests for collecting data of files and folders.
 *
 */
public class FileRequester extends BasicRequester {
	
	private final String logTag = FileRequester.class.getSimpleName();
	
	public FileRequester(Context context, ConfigurationTokenCallback tokenCallback) {
		super(context, tokenCallback);
	}
	
	/**
	 * Builds the list query on top of the URI string from requestToken(), which may throw
	 * LogonFailedException. In a regex replacement a backslash escapes the next character, so the
	 * literal "\\\\" inserts one backslash: "/ftp/docs" becomes "\ftp\docs". A null folder name
	 * throws NullPointerException.
	 */
	private Uri buildFileListUri(String folderName, String filter,String projectId) throws LogonFailedException {
		Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
		// note: slashes have to be backslashes!
		String storeFolderName = folderName.replaceAll("/", "\\\\");
		// appendEncodedPath adds gui_1/ as it stands, while appendQueryParameter percent-encodes
		// each value. For example, folder "/ftp/docs" with filter "a.txt" gives
		// fldr=%5Cftp%5Cdocs&fstat=a.txt&start=0.
		uriBuilder.appendEncodedPath("gui_1/");
		uriBuilder.appendQueryParameter("fldr", storeFolderName);
		uriBuilder.appendQueryParameter("fstat", filter);
		// The listing always starts at entry 0.
		uriBuilder.appendQueryParameter("start", "0");
		// Without a project id no proj parameter is sent.
		if (projectId != null)
			uriBuilder.appendQueryParameter("proj", projectId);
		return uriBuilder.build();
	}

	/**
	 * Works like the list URI, but the file name goes in as vrs and no start parameter is added.
	 * Folder slashes become backslashes the same way.
	 */
	private Uri buildVersionListUri(String folderName, String filename,String projectId) throws LogonFailedException {
		Uri.Builder uriBuilder = Uri.parse(requestToken()).buildUpon();
		// note: slashes have to be backslashes!
		String storeFolderName = folderName.replaceAll("/", "\\\\");
		uriBuilder.appendEncodedPath("gui_1/");
		uriBuilder.appendQueryParameter("fldr", storeFolderName);
		uriBuilder.appendQueryParameter("vrs", filename);
        if (projectId != null)
            uriBuilder.appendQueryParameter("proj", projectId);
		return uriBuilder.build();
	}

	/**
	 * Requests file informations associated with given file from server.
	 * @param storeFolderName The store relative name of the folder where the file resides (e.g. /ftp)
	 * @param filename The name of the file for which the information should be requested.
	 * @return A FileInfoResponse object containing file and folder information.
	 * @throws ConnectFailedException Thrown if there's no connection to the server.
	 * @throws LogonFailedException Thrown if there is no session yet that can be used or has to be requested from server.
	 */
	public FileInfoResponse getFileInfo(String storeFolderName, String filename,String projectId) throws ConnectFailedException, LogonFailedException, IOException, XCBStatusException {
		// The file name is passed on as the fstat value of the list query. projectId may be null,
		// which leaves proj out.
		Uri uri = buildFileListUri(storeFolderName, filename, projectId);
		String json = getText(uri, jsonAcceptHeaders(), true, true);
		return FileInfoResponse.createFileInfoResponseFromJSON(json);
	}

	/**
	 * Requests version informations associated with given file from server.
	 * @param storeFolderName The store relative name of the folder where the file resides (e.g. /ftp)
	 * @param filename The name of the file for which the version information should be requested.
	 * @return A  ArrayList<FileVersion> object containing file and folder version information.
	 * @throws ConnectFailedException Thrown if there's no connection to the server.
	 * @throws LogonFailedException Thrown if there is no session yet that can be used or has to be requested from server.
	 */
	public ArrayList<FileVersion> getFileVersions(String storeFolderName, String filename,String projectId) throws ConnectFailedException, LogonFailedException, XCBStatusException {
		Uri uri = buildVersionListUri(storeFolderName, filename, projectId);
		String json = getText(uri, jsonAcceptHeaders(), true, true);
		// The parser receives the folder name as passed, with its forward slashes, not the
		// backslash form used in the URI.
		return JsonFileVersionParser.parseFileVersions(json, filename, storeFolderName);
	}

	/**
	 * Expects a list of file system entries, a destination folder and destination name and performs a move command on the server
	 * @param storeFolderName The store relative name of the folder where the file resides (e.g. /ftp)
	 * @param storeRelativeFilenames The store relative names to the files which should be moved. (e.g new String[{"/ftp/folder1/file2", "/ftp/folder1/file3, "/ftp/folder2"}])
	 * @param destinationFolderName The store relative name of the folder where the file should moved. (e.g. "/testFolder/")
	 * @param destinationFileName The filename of the moved file. (e.g. "Movedfile.txt")
	 * @param forceOverwrite Defines if an existing item in the destination folder with the same name should be overwritten.
	 * @return A FileOperationResponse object containing the result of the move operation.
	 * @throws ConnectFailedException Thrown if there's no connection to the server.
	 * @throws LogonFailedException Thrown if there is no session yet that can be used or has to be requested from server.
	 */
	public FileOperationResponse moveFiles(final String storeFolderName, final String[] storeRelativeFilenames, final String destinationFolderName, final String destinationFileName,final int forceOverwrite) throws ConnectFailedException, HttpResponseException,LogonFailedException, NotificationException, ServerLicenseException,XCBStatusException, IOException {
		Logz.logDebugTo(logTag, "Execute move file or folder request", true, true);
        // The command is built and serialized before requestToken() is called, so a null file
        // array fails with NullPointerException before any request is made. The JSON body is
        // posted to the command URI, and the reply text is parsed into a FileOperationResponse.
        MoveCommand jsonCommand = new MoveCommand(storeFolderName, storeRelativeFilenames, destinationFolderName, destinationFileName, forceOverwrite);
		byte[] jsonByteArray = jsonCommand.getAsJSONByteArray();
        String jsonText = uploadForText(buildCommandUri(requestToken()), jsonByteArray, true,true);
        return FileOperationResponse.createFileOperationResponseFromJSON(jsonText);
	}

	/**
	 * Expects a list of file system entries and performs a delete command on the server
	 * @param storeFolderName The store relative name of the folder where the file resides (e.g. /ftp)
	 * @param filesOrFolders The names to the files which should be deleted. (e.g new String[{"/ftp/folder1/file2", "/ftp/folder1/file3, "/ftp/folder2"}])
	 * @param projectId Project Guid, may be null.
	 * @param forceDeletion Defines if the deletion should be forced.
	 * @return A FileOperationResponse object containing the result of the delete operation.
	 * @throws ConnectFailedException Thrown if there's no connection to the server.
	 * @throws LogonFailedException Thrown if there is no session yet that can be used or has to be requested from server.
	 */
	public FileOperationResponse deleteFiles(final String storeFolderName, final String[] filesOrFolders,final String projectId, final int forceDeletion) throws ConnectFailedException, HttpResponseException,LogonFailedException, NotificationException, ServerLicenseException,XCBStatusException, IOException {
		Logz.logDebugTo(logTag, "Execute delete file or folder request", true, true);
        // Each name in filesOrFolders becomes its own params entry. A null projectId omits proj
        // from every entry.
        DeleteCommand jsonCommand = new DeleteCommand(storeFolderName, filesOrFolders, projectId, forceDeletion);
		byte[] jsonByteArray = jsonCommand.getAsJSONByteArray();
        String jsonText = uploadForText(buildCommandUri(requestToken()), jsonByteArray, true,true);
        return FileOperationResponse.createFileOperationResponseFromJSON(jsonText);
	}

	/**
	 * Expects a list of file system entries, a destination folder and destination name and performs a move command on the server
	 * @param storeFolderName The store relative name of the folder where the file resides (e.g. /ftp)
	 * @param storeRelativeFilenames The store relative names to the files which should be moved. (e.g new String[{"/ftp/folder1/file2", "/ftp/folder1/file3, "/ftp/folder2"}])
	 * @param destinationFolderName The store relative name of the folder where the file should moved. (e.g. "/testFolder/")
	 * @param destinationFileName The filename of the moved file. (e.g. "Movedfile.txt")
	 * @param forceOverwrite Defines if an existing item in the destination folder with the same name should be overwritten.
	 * @return A FileOperationResponse object containing the result of the move operation.
	 * @throws ConnectFailedException Thrown if there's no connection to the server.
	 * @throws LogonFailedException Thrown if there is no session yet that can be used or has to be requested from server.
	 */
	public FileOperationResponse moveFiles(final String storeFolderName, final String[] storeRelativeFilenames, final String destinationFolderName, final String destinationFileName,final String sourceSharedProjectGuid,final String destinationSharedProjectGuid, final int forceOverwrite) throws ConnectFailedException, HttpResponseException,LogonFailedException, NotificationException, ServerLicenseException,XCBStatusException, IOException {
		Logz.logDebugTo(logTag, "Execute move file or folder request", true, true);
        // Null GUIDs are dropped from each entry, so passing both as null sends the same JSON as
        // the shorter overload.
        MoveCommand jsonCommand = new MoveCommand(storeFolderName, storeRelativeFilenames, destinationFolderName, destinationFileName, sourceSharedProjectGuid,destinationSharedProjectGuid, forceOverwrite);
		byte[] jsonByteArray = jsonCommand.getAsJSONByteArray();
        String jsonText = uploadForText(buildCommandUri(requestToken()), jsonByteArray, true,true);
        return FileOperationResponse.createFileOperationResponseFromJSON(jsonText);
	}

	/**
	 * Expects a list of file system entries, a destination folder and destination name and performs a copy command on the server
	 * @param storeFolderName The store relative name of the folder where the file resides (e.g. /ftp)
	 * @param storeRelativeFilenames The store relative names to the files which should be copied. (e.g new String[{"/ftp/folder1/file2", "/ftp/folder1/file3, "/ftp/folder2"}])
	 * @param destinationFolderName The store relative name of the folder where the file should be copied. (e.g. "/testFolder/")
	 * @param destinationFileName The filename of the copied file. (e.g. "Copiedfile.txt")
	 * @param forceOverwrite Defines if an existing item in the destination folder with the same name should be overwritten.
	 * @return A FileOperationResponse object containing the result of the copy operation.
	 * @throws ConnectFailedException Thrown if there's no connection to the server.
	 * @throws LogonFailedException Thrown if there is no session yet that can be used or has to be requested from server.
	 */
	public FileOperationResponse copyFiles(final String storeFolderName, final String[] storeRelativeFilenames, final String destinationFolderName, final String destinationFileName,final int forceOverwrite) throws ConnectFailedException, HttpResponseException,LogonFailedException, NotificationException, ServerLicenseException,XCBStatusException, IOException {
		Logz.logDebugTo(logTag, "Execute copy file or folder request", true, true);
        // Same flow as moveFiles, but sent as the copy command, with fcpsrc and fcpdst in place of
        // fmvsrc and fmvdst.
        CopyCommand jsonCommand = new CopyCommand(storeFolderName, storeRelativeFilenames, destinationFolderName, destinationFileName, forceOverwrite);
		byte[] jsonByteArray = jsonCommand.getAsJSONByteArray();
        String jsonText = uploadForText(buildCommandUri(requestToken()), jsonByteArray, true,true);
        return FileOperationResponse.createFileOperationResponseFromJSON(jsonText);
	}
	
	
	/**
	 * Expects a list of file system entries, a destination folder and destination name and performs a copy command on the server
	 * @param storeFolderName The store relative name of the folder where the file resides (e.g. /ftp)
	 * @param storeRelativeFilenames The store relative names to the files which should be copied. (e.g new String[{"/ftp/folder1/file2", "/ftp/folder1/file3, "/ftp/folder2"}])
	 * @param destinationFolderName The store relative name of the folder where the file should be copied. (e.g. "/testFolder/")
	 * @param destinationFileName The filename of the copied file. (e.g. "Copiedfile.txt")
	 * @param forceOverwrite Defines if an existing item in the destination folder with the same name should be overwritten.
	 * @return A FileOperationResponse object containing the result of the copy operation.
	 * @throws ConnectFailedException Thrown if there's no connection to the server.
	 * @throws LogonFailedException Thrown if there is no session yet that can be used or has to be requested from server.
	 */
	public FileOperationResponse copyFiles(final String storeFolderName, final String[] storeRelativeFilenames, final String destinationFolderName, final String destinationFileName,final String sourceSharedProjectGuid,final String destinationSharedProjectGuid, final int forceOverwrite) throws ConnectFailedException, HttpResponseException,LogonFailedException, NotificationException, ServerLicenseException,XCBStatusException, IOException {
		Logz.logDebugTo(logTag, "Execute copy file or folder request", true, true);
        // Null GUIDs are dropped from each entry, so passing both as null sends the same JSON as
        // the shorter copy overload.
        CopyCommand jsonCommand = new CopyCommand(storeFolderName, storeRelativeFilenames, destinationFolderName, destinationFileName, sourceSharedProjectGuid,destinationSharedProjectGuid, forceOverwrite);
		byte[] jsonByteArray = jsonCommand.getAsJSONByteArray();
        String jsonText = uploadForText(buildCommandUri(requestToken()), jsonByteArray, true,true);
        return FileOperationResponse.createFileOperationResponseFromJSON(jsonText);
	}
	
	/**
	 * Performs a create command on the server
	 * @param storeFolderName The store relative name of the folder where the file resides (e.g. /ftp)
	 * @param filesOrFolders Name of the file or folder to be created (e.g "newFolder")
	 * @param projectId : Project Guid
	 * @param forceOverwrite Defines if an existing item in the destination folder with the same name should be overwritten.
	 * @return A FileOperationResponse object containing the result of the create operation.
	 * @throws ConnectFailedException Thrown if there's no connection to the server.
	 * @throws LogonFailedException Thrown if there is no session yet that can be used or has to be requested from server.
	 */
	public FileOperationResponse createFile(final String storeFolderName, final String filesOrFolders, final String projectId,final int forceOverwrite) throws ConnectFailedException, HttpResponseException,LogonFailedException, NotificationException, ServerLicenseException,XCBStatusException, IOException {
		Logz.logDebugTo(logTag, "Execute create file or folder request", true, true);
        // Sends a single item rather than an array. A null projectId sends no proj key.
        CreateCommand jsonCommand = new CreateCommand(storeFolderName, filesOrFolders, projectId, forceOverwrite);
		byte[] jsonByteArray = jsonCommand.getAsJSONByteArray();
        String jsonText = uploadForText(buildCommandUri(requestToken()), jsonByteArray, true,true);
        return FileOperationResponse.createFileOperationResponseFromJSON(jsonText);
	}
}
