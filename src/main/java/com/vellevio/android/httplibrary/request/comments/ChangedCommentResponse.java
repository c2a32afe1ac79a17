/*
 * Parses the server's reply to a changed-comments query into four comment lists: added, deleted,
 * modified and notmodified. The String and InputStream factories both defer to the byte[] one.
 * When Jackson cannot map the content, that factory falls back to an empty instance whose lists
 * are all null. Unknown JSON fields are ignored.
 */
package com.vellevio.android.httplibrary.request.comments;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.vellevio.android.httplibrary.request.ServerParams;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class ChangedCommentResponse implements ServerParams {

    private final String TAG = ChangedCommentResponse.class.getSimpleName();

    /**
     * Any list absent from the JSON stays null, so callers must check each list before iterating
     * it.
     */
    @JsonProperty("added") private List<Comment> added;
    @JsonProperty("deleted") private List<Comment> deleted;
    @JsonProperty("modified") private List<Comment> modified;
    @JsonProperty("notmodified") private List<Comment> notModified;

    public static ChangedCommentResponse createChangedCommentResponseFromJSON(String json) throws IOException {
        // Converts the String to bytes in the default charset, then parses them with the byte[]
        // overload.
        return createChangedCommentResponseFromJSON(json.getBytes());
    }

    public List<Comment> getAdded() {
        return added;
    }

    public List<Comment> getDeleted() {
        return deleted;
    }

    public List<Comment> getModified() {
        return modified;
    }

    public List<Comment> getNotModified() {
        return notModified;
    }

    public void setAdded(List<Comment> added) {
        this.added = added;
    }

    public void setDeleted(List<Comment> deleted) {
        this.deleted = deleted;
    }

    public void setModified(List<Comment> modified) {
        this.modified = modified;
    }

    public void setNotModified(List<Comment> notModified) {
        this.notModified = notModified;
    }

    /**
     * Create a ChangedCommentResponse
     *
     * @param content is *not* closed.
     */
    public static ChangedCommentResponse createChangedCommentResponseFromJSON(InputStream content) throws IOException {
        // Reads the stream to its end into memory before parsing.
        return createChangedCommentResponseFromJSON(IOUtils.toByteArray(content));
    }

    public static ChangedCommentResponse createChangedCommentResponseFromJSON(byte[] content) throws IOException {
        ChangedCommentResponse changedCommentResponse;
        try {
            changedCommentResponse = JsonUtils.getMapper()
                    .readValue(content, ChangedCommentResponse.class);
        } catch (JsonMappingException e) {
            changedCommentResponse = new ChangedCommentResponse();
        }
        return changedCommentResponse;

    }

}
