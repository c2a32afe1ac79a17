/*
 * Describes one item of a delete request: the parent folder, the item name, the force flag and an
 * optional project. Only the folder is normalized with FilePathHelper.normalizeWindowsPath. Null
 * fields are left out of the JSON, while the int flag is always written.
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
public class DeleteParameter implements ServerParams {

    private final String TAG = DeleteParameter.class.getSimpleName();

    @JsonProperty(value = "fldr")
    private String parentFolder;

    /**
     * The name of the item inside parentFolder, stored as given.
     */
    @JsonProperty(value = "fdel")
    private String fileOrFolder;

    /**
     * Written under the same "fovr" key that the copy, move and create parameters use for their
     * overwrite flag.
     */
    @JsonProperty(value = "fovr")
    private int forceDeletion;

    @JsonProperty(value = "proj")
    private String destinationSharedProjectGuid;

    /**
     * Leaves destinationSharedProjectGuid null, so "proj" is omitted.
     */
    public DeleteParameter(final String parentFolder,final String fileOrFolder, final int forceDeletion) {
        this.parentFolder = FilePathHelper.normalizeWindowsPath(parentFolder, false, false);
        this.fileOrFolder = fileOrFolder;
        this.forceDeletion = forceDeletion;
    }

    /**
     * Sets the project as given; DeleteCommand calls this only with a non-null GUID.
     */
    public DeleteParameter(final String parentFolder,final String fileOrFolder,final String destinationSharedProjectGuid, final int forceDeletion) {
        this.parentFolder = FilePathHelper.normalizeWindowsPath(parentFolder, false, false);
        this.fileOrFolder = fileOrFolder;
        this.forceDeletion = forceDeletion;
        this.destinationSharedProjectGuid = destinationSharedProjectGuid;
    }
}
