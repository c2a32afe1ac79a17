/*
 * Builds the JSON body of a "move" request, in the same way CopyCommand builds a copy request. One
 * MoveParameter is created per source name, and all entries share the folder, the destination and
 * the overwrite flag. The entries are written as an array under "params" in alphabetical order.
 * The seven-argument constructor also forwards the source and destination project identifiers.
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
public class MoveCommand extends Command {

    private final String TAG = MoveCommand.class.getSimpleName();

    /**
     * Holds MoveParameter entries in the order of fileNames, despite the field's name.
     */
    @JsonProperty(value = "params")
    private MoveParameter[] copyParameter;

    /**
     * Every entry gets the same destinationFileName. With fileNames {"x", "y"}, both entries name
     * one identical destination.
     */
    public MoveCommand(final String parentFolder,final String[] fileNames,final String destinationParentFolder,final String destinationFileName, final int forceOverwrite) {
        setCommand("move");
        List<MoveParameter> copyParameterList = new ArrayList<MoveParameter>();
        for (String currFileName : fileNames) {
            MoveParameter copyParams = new MoveParameter(parentFolder,currFileName,destinationParentFolder,destinationFileName, forceOverwrite);
            copyParameterList.add(copyParams);
        }
        // An empty fileNames gives an empty array; a null one throws NullPointerException in the
        // loop.
        copyParameter = copyParameterList.toArray(new MoveParameter[copyParameterList.size()]);
    }

    /**
     * Passes both GUIDs unchanged to each MoveParameter. Null values end up omitted from the JSON.
     */
    public MoveCommand(final String parentFolder,final String[] fileNames,final String destinationParentFolder,final String destinationFileName,final String sourceSharedProjectGuid,final String destinationSharedProjectGuid, final int forceOverwrite) {
        setCommand("move");
        List<MoveParameter> copyParameterList = new ArrayList<MoveParameter>();
        for (String currFileName : fileNames) {
            MoveParameter copyParams = new MoveParameter(parentFolder,currFileName,destinationParentFolder,destinationFileName,sourceSharedProjectGuid,destinationSharedProjectGuid, forceOverwrite);
            copyParameterList.add(copyParams);
        }
        copyParameter = copyParameterList.toArray(new MoveParameter[copyParameterList.size()]);
    }

}
