/*
 * Describes one item of a move request: the source folder and item, the destination folder and
 * name, the overwrite flag and optional source and destination projects. Both folder paths go
 * through FilePathHelper.normalizeWindowsPath, and the names are stored unchanged. NON_NULL drops
 * absent fields, while the int flag is always written.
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
public class MoveParameter implements ServerParams {

    private final String TAG = MoveParameter.class.getSimpleName();

    @JsonProperty(value = "fldr")
    private String parentFolder;

    /**
     * The source item name inside parentFolder, not normalized.
     */
    @JsonProperty(value = "fmvsrc")
    private String moveFileOrFolder;

    @JsonProperty(value = "fldrdest")
    private String moveDestinationFolder;

    @JsonProperty(value = "fmvdst")
    private String destinationFileName;

    /**
     * Written as "fovr" even when 0, because an int field is never null.
     */
    @JsonProperty(value = "fovr")
    private int forceOverwrite;

    /**
     * With the five-argument constructor, both project fields stay null and neither key is
     * emitted.
     */
    @JsonProperty(value = "projsrc")
    private String sourceSharedProjectGuid;

    @JsonProperty(value = "proj")
    private String destinationSharedProjectGuid;

    public MoveParameter(final String parentFolder,final String moveFileOrFolder,final String destinationParentFolder,final String destinationFileName, final int forceOverwrite) {
        // Only the folder paths are normalized, with false for both flags; item and destination
        // names pass through as given.
        this.parentFolder = FilePathHelper.normalizeWindowsPath(parentFolder, false, false);
        this.moveFileOrFolder = moveFileOrFolder;
        this.moveDestinationFolder = FilePathHelper.normalizeWindowsPath(destinationParentFolder, false, false);
        this.destinationFileName = destinationFileName;
        this.forceOverwrite = forceOverwrite;
    }

    public MoveParameter(final String parentFolder,final String moveFileOrFolder,final String destinationParentFolder,final String destinationFileName,final String sourceSharedProjectGuid,final String destinationSharedProjectGuid,final int forceOverwrite) {
        this.parentFolder = FilePathHelper.normalizeWindowsPath(parentFolder, false, false);
        this.moveFileOrFolder = moveFileOrFolder;
        this.moveDestinationFolder = FilePathHelper.normalizeWindowsPath(destinationParentFolder, false, false);
        this.destinationFileName = destinationFileName;
        this.forceOverwrite = forceOverwrite;
        // The GUIDs are assigned directly without null checks. A null value is still omitted from
        // the JSON by NON_NULL.
        this.sourceSharedProjectGuid = sourceSharedProjectGuid;
        this.destinationSharedProjectGuid = destinationSharedProjectGuid;
    }
}
