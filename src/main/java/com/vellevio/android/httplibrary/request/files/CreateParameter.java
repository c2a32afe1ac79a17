/*
 * Holds the fields of one create operation: the parent folder, the name to create, the overwrite
 * flag and an optional project. The folder goes through FilePathHelper.normalizeWindowsPath, while
 * the name is stored unchanged. NON_NULL drops null fields, so "proj" appears only when the
 * four-argument constructor receives a non-null GUID.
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
public class CreateParameter implements ServerParams {

    private final String TAG = CreateParameter.class.getSimpleName();

    @JsonProperty(value = "fldr")
    private String parentFolder;

    @JsonProperty(value = "fcr")
    private String createFileOrFolder;

    /**
     * A primitive int, so "fovr" is written even when it is 0.
     */
    @JsonProperty(value = "fovr")
    private int forceOverwrite;

    @JsonProperty(value = "proj")
    private String destinationSharedProjectGuid;


    /**
     * Leaves destinationSharedProjectGuid null, which keeps "proj" out of the JSON.
     */
    public CreateParameter(final String parentFolder,final String createFileOrFolder, final int forceOverwrite) {
        this.parentFolder = FilePathHelper.normalizeWindowsPath(parentFolder, false, false);
        this.createFileOrFolder = createFileOrFolder;
        this.forceOverwrite = forceOverwrite;
    }

    /**
     * Stores the GUID as given. A null argument produces the same JSON as the three-argument
     * constructor.
     */
    public CreateParameter(final String parentFolder,final String createFileOrFolder,final String destinationSharedProjectGuid, final int forceOverwrite) {
        this.parentFolder = FilePathHelper.normalizeWindowsPath(parentFolder, false, false);
        this.createFileOrFolder = createFileOrFolder;
        this.forceOverwrite = forceOverwrite;
        this.destinationSharedProjectGuid = destinationSharedProjectGuid;
    }
}
