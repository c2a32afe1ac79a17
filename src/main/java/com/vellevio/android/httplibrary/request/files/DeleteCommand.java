/*
 * Builds a "delete" request with one DeleteParameter per name. All entries share the parent
 * folder, the optional project and the force flag. Jackson writes the entries as an array under
 * "params" in alphabetical order.
 */
package com.vellevio.android.httplibrary.request.files;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.Command;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@JacksonDataModel
public class DeleteCommand extends Command {


    private final String TAG = DeleteCommand.class.getSimpleName();

    @JsonProperty(value = "params")
    private DeleteParameter[] deleteParameter;


    /**
     * The GUID does not change inside the loop, so every entry takes the same branch. Either all
     * entries carry "proj" or none do.
     */
    public DeleteCommand(final String parentFolder, final String[] fileNames, final String destinationSharedProjectGuid,final int forceDeletion) {
        setCommand("delete");
        List<DeleteParameter> deleteParameterList = new ArrayList<DeleteParameter>();
        for (String currFileName : fileNames) {
            // This initial null is overwritten in both branches before the add.
            DeleteParameter deleteParams = null;
            if (destinationSharedProjectGuid != null){
                deleteParams = new DeleteParameter(parentFolder,currFileName,destinationSharedProjectGuid,forceDeletion);
            }else{
                deleteParams = new DeleteParameter(parentFolder,currFileName,forceDeletion);
            }
            deleteParameterList.add(deleteParams);
        }
        // An empty fileNames yields an empty "params" array; a null one throws
        // NullPointerException in the loop.
        deleteParameter = deleteParameterList.toArray(new DeleteParameter[deleteParameterList.size()]);
    }

}
