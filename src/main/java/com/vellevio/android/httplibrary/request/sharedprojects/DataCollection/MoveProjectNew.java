/*
 * Request body with a single field, the shared project id, written under the JSON key "proj".
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties (ignoreUnknown = true)
@JsonInclude (JsonInclude.Include.NON_NULL)
@JsonPropertyOrder (alphabetic = true)
@JacksonDataModel
public class MoveProjectNew
{
    // With NON_NULL inclusion a null id serializes as an empty object {}, and an id such as "p1"
    // as {"proj":"p1"}; unknown keys are ignored when reading.
    @JsonProperty ("proj")
    private String sharedProjectGuid;

    public MoveProjectNew(String sharedProjectGuid)
    {
        this.sharedProjectGuid = sharedProjectGuid;
    }

    public String getSharedProjectGuid()
    {
        return sharedProjectGuid;
    }

    public void setSharedProjectGuid(String sharedProjectGuid)
    {
        this.sharedProjectGuid = sharedProjectGuid;
    }

}
