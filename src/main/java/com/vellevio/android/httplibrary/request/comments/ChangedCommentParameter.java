/*
 * Carries the folder, file, since value and comment-id list for a cmmntchngd request. Jackson
 * serialises them alphabetically as commentids, file, fldr and since, and drops null fields.
 */
package com.vellevio.android.httplibrary.request.comments;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.request.ServerParams;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JacksonDataModel
public class ChangedCommentParameter implements ServerParams {

    private final String TAG = ChangedCommentParameter.class.getSimpleName();

    /**
     * A null list is left out of the JSON under NON_NULL, but an empty list is still sent as [].
     */
    @JsonProperty("commentids") private List<String> commentIds;
    @JsonProperty("file") private String file;
    @JsonProperty("fldr") private String folder;
    /**
     * As a primitive long, since can never be null, so it is always written, including when it is
     * 0.
     */
    @JsonProperty("since") private long since;

    public ChangedCommentParameter(String folder, String file, long since, List<String> commentIds) {
        // Unlike AddCommentParameter, the folder is stored without path normalisation. The list is
        // kept by reference, so changes the caller makes to it before serialisation show up in the
        // JSON.
        this.folder = folder;
        this.file = file;
        this.since = since;
        this.commentIds = commentIds;
    }

    public List<String> getCommentIds() {
        return commentIds;
    }

    public String getFile() {
        return file;
    }

    public String getFolder() {
        return folder;
    }

    public long getSince() {
        return since;
    }

    public void setCommentIds(List<String> commentIds) {
        this.commentIds = commentIds;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setSince(long since) {
        this.since = since;
    }

}
