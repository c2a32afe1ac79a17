/*
 * Wraps the reply to a list-comments request, keeping only its filecomments array and ignoring
 * every other field. The String and InputStream factories convert their input to bytes and defer
 * to the byte[] one. That factory returns an instance with an empty comment list when Jackson
 * cannot map the content.
 */
package com.vellevio.android.httplibrary.request.comments;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class FileInfo {
    private final String TAG = FileInfo.class.getSimpleName();

    /**
     * Null when the reply omits filecomments; only the mapping-failure path guarantees a non-null
     * list.
     */
    @JsonProperty("filecomments") private List<Comment> comments;

    public static FileInfo createFileInfoFromJSON(String json) throws IOException {
        return createFileInfoFromJSON(json.getBytes());
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    /**
     * Create FileInfo from a JSON stream
     *
     * @param content is *not* closed.
     */
    public static FileInfo createFileInfoFromJSON(InputStream content) throws IOException {
        // Reads the whole stream into memory first.
        return createFileInfoFromJSON(IOUtils.toByteArray(content));
    }

    public static FileInfo createFileInfoFromJSON(byte[] content) throws IOException {
        FileInfo fileInfo;
        try {
            fileInfo = JsonUtils.getMapper().readValue(content, FileInfo.class);
        } catch (JsonMappingException e) {
            fileInfo = new FileInfo();
            fileInfo.setComments(new ArrayList<Comment>());
        }
        return fileInfo;
    }

}
