/*
 * Asks the server to export project files in one of two ways: a GET to a shell export URI, or an
 * upload of a JSON zip command. Both ways start from the string returned by the inherited
 * requestToken(), so they depend on the ConfigurationTokenCallback given at construction. export
 * puts the format, folder, file names and overwrite flag into query parameters, while exportZip
 * sends them as a request body to the command URI.
 */
package com.vellevio.android.httplibrary.request.export;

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
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.IOException;

public class ExportRequester extends BasicRequester
{
   public static final String FORMAT_PDF = "pdf";
   public static final String FORMAT_UNZIP = "unzip";
   public static final String FORMAT_ZIP = "zip";
   private final String logTag = GenericUtils.getClassSimpleName(ExportRequester.class);

   public ExportRequester(Context context, ConfigurationTokenCallback configurationTokenCallback)
   {
      super(context, configurationTokenCallback);
   }

   private Uri buildExportUri(String format, String projectFolderGuid, String fileName, String fileNameTo, String sharedProjectGuid, int overwrite) throws LogonFailedException
   {
      // The string from requestToken is parsed as the base URI, so it must be a full URI. That
      // call is also the only source of the declared LogonFailedException.
      Uri.Builder builder = Uri.parse(requestToken()).buildUpon();
      builder.appendEncodedPath("gui_1/");
      builder.appendEncodedPath("shell/");
      builder.appendQueryParameter("shell", "export");
      builder.appendQueryParameter("export", format);
      builder.appendQueryParameter("fldr", projectFolderGuid);
      builder.appendQueryParameter("file", fileName);
      // The overwrite flag is sent as a decimal string; for example, 1 gives "fovr=1".
      builder.appendQueryParameter("fovr", String.valueOf(overwrite));
      builder.appendQueryParameter("dest", fileNameTo);
      // Fixed at "0" on this path, unlike exportZip, where the caller chooses waitForFile.
      builder.appendQueryParameter("waitforfile", "0");
      // The proj parameter appears only for shared projects; otherwise it is left off the URI
      // entirely.
      if (sharedProjectGuid != null)
      {
         builder.appendQueryParameter("proj", sharedProjectGuid);
      }
      return builder.build();
   }

   public void export(String projectFolderGuid, String fileName, String fileNameTo, String sharedProjectGuid, String type, int overwrite) throws ConnectFailedException, LogonFailedException, XCBStatusException
   {
      Logz.logDebugTo(this.logTag, "Execute export()", true, true);
      // The text that getText returns is discarded, so the caller learns of problems only through
      // the declared exceptions.
      getText(buildExportUri(type, projectFolderGuid, fileName, fileNameTo, sharedProjectGuid, overwrite), jsonAcceptHeaders(), true, true);
   }

   public void exportZip(int waitForFile, String zipFilePath, int forceOverwrite, String[] fileNames, String parentFolderPath, String sharedProjectGuid) throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException
   {
      Logz.logDebugTo(this.logTag, "Execute exportZip()", true, true);
      // The whole zip request, including every file name, is serialized here before any network
      // access, and IOException is among the declared exceptions.
      byte[] asJSONByteArray = new ZipCommand(waitForFile, zipFilePath, forceOverwrite, fileNames, parentFolderPath, sharedProjectGuid).getAsJSONByteArray();
      // Logs the complete JSON body, including all file names and paths.
      Logz.logDebug(this.logTag, "send data: " + new String(asJSONByteArray));
      // requestToken is called again at upload time to build the command URI, rather than reusing
      // a stored value.
      uploadForText(buildCommandUri(requestToken()), asJSONByteArray, true, true);
   }
}
