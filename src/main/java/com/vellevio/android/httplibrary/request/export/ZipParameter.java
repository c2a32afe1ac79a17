/*
 * Holds a single file entry of a zip command: the file name, the normalized parent folder and an
 * optional shared project guid, written under the keys file, fldr and proj.
 */
package com.vellevio.android.httplibrary.request.export;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.request.ServerParams;
import com.vellevio.android.httplibrary.util.FilePathHelper;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JacksonDataModel
public class ZipParameter implements ServerParams
{
   private final String TAG = ZipParameter.class.getSimpleName();

   @JsonProperty("file")
   private String fileName;

   @JsonProperty("fldr")
   private String parentFolder;

   @JsonProperty("proj")
   private String sharedProjectGuid;

   public ZipParameter(String fileName, String parentFolderPath, String sharedProjectGuid)
   {
      this.fileName = fileName;
      // Only the normalized form of the folder path is kept; the raw path passed in is not stored.
      this.parentFolder = FilePathHelper.normalizeWindowsPath(parentFolderPath, false, false);

      // When the guid is null the field stays null and the proj key is omitted from the JSON.
      if (sharedProjectGuid != null)
         this.sharedProjectGuid = sharedProjectGuid;
   }
}
