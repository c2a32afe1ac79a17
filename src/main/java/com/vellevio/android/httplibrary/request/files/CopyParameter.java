/*
 * Describes one item of a copy request as a JSON object keyed by short property names. The source
 * and destination folder paths go through FilePathHelper.normalizeWindowsPath at construction,
 * while the item and destination names are stored as given. NON_NULL drops null fields, so the
 * project keys appear only when supplied; forceOverwrite is a primitive int and is always written.
 */
package com.vellevio.android.httplibrary.request.files;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.request.ServerParams;
import com.vellevio.android.httplibrary.util.FilePathHelper;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JacksonDataModel
public class CopyParameter implements ServerParams {

    private final String TAG = CopyParameter.class.getSimpleName();

    @JsonProperty(value = "fldr")
    private String parentFolder;

    /**
     * The source item name inside parentFolder, stored without normalization.
     */
    @JsonProperty(value = "fcpsrc")
    private String copyFileOrFolder;

    @JsonProperty(value = "fldrdest")
    private String copyDestinationFolder;

    @JsonProperty(value = "fcpdst")
    private String destinationFileName;

    /**
     * Written as "fovr" even when 0, because an int field is never null.
     */
    @JsonProperty(value = "fovr")
    private int forceOverwrite;

    /**
     * Both project fields stay null with the five-argument constructor, and then neither "projsrc"
     * nor "proj" is emitted.
     */
    @JsonProperty(value = "projsrc")
    private String sourceSharedProjectGuid;

    @JsonProperty(value = "proj")
    private String destinationSharedProjectGuid;

    public CopyParameter(final String parentFolder,final String copyFileOrFolder,final String destinationParentFolder,final String destinationFileName, final int forceOverwrite) {
        // Only the two folder paths are normalized, both with false for each flag; the item names
        // are passed through unchanged.
        this.parentFolder = FilePathHelper.normalizeWindowsPath(parentFolder, false, false);
        this.copyFileOrFolder = copyFileOrFolder;
        this.copyDestinationFolder = FilePathHelper.normalizeWindowsPath(destinationParentFolder, false, false);
        this.destinationFileName = destinationFileName;
        this.forceOverwrite = forceOverwrite;
    }

    public CopyParameter(final String parentFolder,final String copyFileOrFolder,final String destinationParentFolder,final String destinationFileName,final String sourceSharedProjectGuid,final String destinationSharedProjectGuid,final int forceOverwrite) {
        this.parentFolder = FilePathHelper.normalizeWindowsPath(parentFolder, false, false);
        this.copyFileOrFolder = copyFileOrFolder;
        this.copyDestinationFolder = FilePathHelper.normalizeWindowsPath(destinationParentFolder, false, false);
        this.destinationFileName = destinationFileName;
        this.forceOverwrite = forceOverwrite;
        // When a GUID is null the field keeps its default null, so NON_NULL leaves that key out of
        // the JSON.
        if(sourceSharedProjectGuid != null ){
            this.sourceSharedProjectGuid = sourceSharedProjectGuid;
        }
        if (destinationSharedProjectGuid != null){
            this.destinationSharedProjectGuid = destinationSharedProjectGuid;
        }
    }
}
