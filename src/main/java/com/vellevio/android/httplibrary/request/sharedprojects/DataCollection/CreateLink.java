/*
 * Request body that names a remote file and how many minutes a link to it stays valid; Jackson
 * writes the fields in alphabetical order and drops null ones.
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
public class CreateLink
{
    @JsonProperty ("file")
    private String remotePath;

    // validity is a primitive long, so NON_NULL never drops it; new CreateLink("/a.txt", 60)
    // serializes as {"file":"/a.txt","validity":60}, while a null path gives just {"validity":60}.
    @JsonProperty ("validity")
    private long linkValidityInMinutes;

    public CreateLink(String remotePath, long linkValidityInMinutes)
    {
        this.remotePath = remotePath;
        this.linkValidityInMinutes = linkValidityInMinutes;
    }

    public long getLinkValidityInMinutes()
    {
        return linkValidityInMinutes;
    }

    public String getRemotePath()
    {
        return remotePath;
    }

    public void setLinkValidityInMinutes(long linkValidityInMinutes)
    {
        this.linkValidityInMinutes = linkValidityInMinutes;
    }

    public void setRemotePath(String remotePath)
    {
        this.remotePath = remotePath;
    }
}
