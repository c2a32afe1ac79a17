/*
 * Builds a "create" request whose "params" holds a single CreateParameter object rather than an
 * array. The constructor picks the CreateParameter constructor by whether a project GUID was
 * given. Null fields are omitted from the output.
 */
package com.vellevio.android.httplibrary.request.files;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.Command;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JacksonDataModel
public class CreateCommand extends Command {

    private final String TAG = CreateCommand.class.getSimpleName();

    @JsonProperty(value = "params")
    private CreateParameter createParameter;


    /**
     * With a null destinationSharedProjectGuid, the three-argument constructor runs and leaves the
     * project field null, so "proj" is not written.
     */
    public CreateCommand(final String parentFolder,final String createFileOrFolder,final String destinationSharedProjectGuid, final int forceOverwrite) {
        setCommand("create");
        if (destinationSharedProjectGuid != null){
            createParameter = new CreateParameter(parentFolder,createFileOrFolder,destinationSharedProjectGuid,forceOverwrite);
        }
        else{
            createParameter = new CreateParameter(parentFolder,createFileOrFolder,forceOverwrite);
        }
    }
}
