/*
 * Builds a "zip" command whose JSON body holds one ZipParameter per file name, plus the
 * destination path, wait and overwrite flags and an optional shared project guid. Keys are written
 * in alphabetic order and null fields are left out.
 */
package com.vellevio.android.httplibrary.request.export;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.Command;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JacksonDataModel
public class ZipCommand extends Command
{
   private final String TAG = ZipCommand.class.getSimpleName();
   @JsonProperty("waitforfile")
   private int waitForFile;

   @JsonProperty("dest")
   private String zipFilePath;

   @JsonProperty("params")
   private ZipParameter[] zipParameters;

   @JsonProperty("fovr")
   private int forceOverwrite;

   @JsonProperty("proj")
   private String sharedProjectGuid;

   public ZipCommand(int waitForFile, String zipFilePath, int forceOverwrite, String[] fileNames, String parentFolderPath, String sharedProjectGuid)
   {
      setCommand("zip");
      this.waitForFile = waitForFile;
      this.zipFilePath = zipFilePath;
      this.forceOverwrite = forceOverwrite;
      // A null guid leaves the field null, so NON_NULL drops the proj key from the JSON.
      if (sharedProjectGuid != null) this.sharedProjectGuid = sharedProjectGuid;

      List<ZipParameter> parameters = new ArrayList<ZipParameter>();

      // Every entry shares the same parentFolderPath and guid. For example, {"a.txt", "b.txt"}
      // yields two entries; an empty array yields an empty params list, and a null array throws
      // NullPointerException.
      for (String fileName : fileNames)
      {
         parameters.add(new ZipParameter(fileName, parentFolderPath, sharedProjectGuid));
      }

      // The list is copied into a correctly sized array, which keeps the file order in the params
      // array.
      zipParameters = parameters.toArray(new ZipParameter[parameters.size()]);

   }
}
