/*
 * Holds the folder, file and comment text of one addcmmnt entry. The constructor normalises the
 * folder and Base64-encodes the comment, and Jackson writes the fields in alphabetical order as
 * cmmnt, file, fldr.
 */
package com.vellevio.android.httplibrary.request.comments;

import android.util.Base64;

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
public class AddCommentParameter implements ServerParams {

    private final String TAG = AddCommentParameter.class.getSimpleName();

    @JsonProperty("cmmnt") private String comment;
    @JsonProperty("file") private String file;
    @JsonProperty("fldr") private String folder;


    public AddCommentParameter(String folder, String file, String comment) {
        // The folder passes through FilePathHelper.normalizeWindowsPath with both flags false
        // before it is stored.
        this.folder = FilePathHelper.normalizeWindowsPath(folder, false, false);
        this.file = file;
        // The comment is Base64-encoded without line breaks so it travels as one JSON string, and
        // Comment.getCommentBase64Decoded reverses this. A null comment throws
        // NullPointerException here.
        this.comment = Base64.encodeToString(comment.getBytes(), Base64.NO_WRAP);
    }

    public String getComment() {
        return comment;
    }

    public String getFile() {
        return file;
    }

    public String getFolder() {
        return folder;
    }

    /**
     * The setters store values as given, so setComment and setFolder skip the encoding and
     * normalisation the constructor applies.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

}
