/*
 * Builds the JSON body of a "copy" request. The command name is set through the inherited setter,
 * and one CopyParameter is created for each source name. All entries share the same source folder,
 * destination folder, destination name and overwrite flag. Jackson writes the entries as an array
 * under "params", with properties in alphabetical order, and ignores unknown properties when
 * reading. The two constructors differ only in whether the project identifiers are passed down.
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
public class CopyCommand extends Command {

    private final String TAG = CopyCommand.class.getSimpleName();

    /**
     * Holds one entry per element of fileNames, in the same order. An empty fileNames gives an
     * empty array, and a null one throws NullPointerException in the loop.
     */
    @JsonProperty(value = "params")
    private CopyParameter[] copyParameter;

    /**
     * Each entry gets the same destinationFileName. With fileNames {"a.txt", "b.txt"}, both
     * entries carry one identical destination name.
     */
    public CopyCommand(final String parentFolder,final String[] fileNames,final String destinationParentFolder,final String destinationFileName, final int forceOverwrite) {
        setCommand("copy");
        List<CopyParameter> copyParameterList = new ArrayList<CopyParameter>();
        for (String currFileName : fileNames) {
            CopyParameter copyParams = new CopyParameter(parentFolder,currFileName,destinationParentFolder,destinationFileName, forceOverwrite);
            copyParameterList.add(copyParams);
        }
        // Turns the list into an array so Jackson writes a JSON array under "params".
        copyParameter = copyParameterList.toArray(new CopyParameter[copyParameterList.size()]);
    }

    /**
     * Works like the five-argument constructor but forwards both project identifiers, either of
     * which may be null.
     */
    public CopyCommand(final String parentFolder,final String[] fileNames,final String destinationParentFolder,final String destinationFileName,final String sourceSharedProjectGuid,final String destinationSharedProjectGuid, final int forceOverwrite) {
        setCommand("copy");
        List<CopyParameter> copyParameterList = new ArrayList<CopyParameter>();
        for (String currFileName : fileNames) {
            CopyParameter copyParams = new CopyParameter(parentFolder,currFileName,destinationParentFolder,destinationFileName,sourceSharedProjectGuid,destinationSharedProjectGuid, forceOverwrite);
            copyParameterList.add(copyParams);
        }
        copyParameter = copyParameterList.toArray(new CopyParameter[copyParameterList.size()]);
    }

}
