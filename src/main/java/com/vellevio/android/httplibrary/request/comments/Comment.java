/*
 * Represents one file comment as the server sends it. Jackson maps its JSON fields, and Parcelable
 * lets it be passed between Android components. Identity is the commentId alone, shared by equals
 * and hashCode, while natural ordering compares only the created value.
 */
package com.vellevio.android.httplibrary.request.comments;

import java.io.IOException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class Comment implements Comparable<Comment>, Parcelable{
    private final String TAG = Comment.class.getSimpleName();

    /**
     * Holds the Base64 text exactly as received; getCommentBase64Decoded returns the readable
     * form.
     */
    @JsonProperty("comment") private String comment;
    @JsonProperty("commentid") private String commentId;
    @JsonProperty("created") private int created;
    @JsonProperty("creator") private String creator;
    @JsonProperty("fileid") private String fileId;
    @JsonProperty("modified") private int modified;

    /**
     * No-argument constructor that Jackson uses to create the object before filling its fields.
     */
    public Comment() {}

    @JsonIgnore
    public static List<Comment> createCommentArrayListFromJSON(String json) throws IOException {
        ObjectMapper mapper = JsonUtils.getMapper();
        // An explicit collection type is needed because erasure hides the element type. A reply
        // that is not a JSON array makes readValue throw, and [] yields an empty list.
        List<Comment> commentResponse = mapper.readValue(json, mapper.getTypeFactory()
                .constructCollectionType(ArrayList.class, Comment.class));
        return commentResponse;
    }

    @Override
    public boolean equals(Object other) {
        // A null argument or a non-Comment argument is unequal; two null commentIds are equal.
        if (!(other instanceof Comment)) return false;
        String otherId = ((Comment) other).commentId;
        // Two comments with null ids are equal, and a comment with an id never equals one without.
        return commentId == null ? otherId == null : commentId.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null id hashes to 0, and equal ids give equal hashes, so
        // hash-based collections key comments by id.
        return commentId == null ? 0 : commentId.hashCode();
    }

    public String getComment() {
        return comment;
    }

    public String getCommentBase64Decoded() {
        // Decodes with NO_WRAP to mirror the encoding in AddCommentParameter, then builds the
        // String in the default charset. A null comment throws NullPointerException, and text that
        // is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        byte[] bytesBase64Decoded = Base64.decode(comment.getBytes(), Base64.NO_WRAP);
        return new String(bytesBase64Decoded);
    }

    public String getCommentId() {
        return commentId;
    }

    public int getCreated() {
        return created;
    }

    public String getCreator() {
        return creator;
    }

    public String getFileId() {
        return fileId;
    }

    public int getModified() {
        return modified;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setModified(int modified) {
        this.modified = modified;
    }

    @Override
    public int compareTo(Comment comment) {
        // Sorts by created in ascending order, so created 5 comes before created 9. Comments with
        // equal created values compare as 0, whatever their commentIds are.
        return Integer.valueOf(getCreated()).compareTo(Integer.valueOf(comment.getCreated()));
    }

    /**
     * The Android framework looks up CREATOR to rebuild a Comment, or an array of Comments, from a
     * Parcel.
     */
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel parcel) {
            return new Comment(parcel);
        }
        @Override
        public Comment[] newArray(int i) {
            return new Comment[i];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other scrambles the fields when a comment is unparcelled.
     */
    public Comment(Parcel parcel) {
        this.creator = parcel.readString();
        this.created = parcel.readInt();
        this.modified = parcel.readInt();
        this.commentId = parcel.readString();
        this.fileId = parcel.readString();
        this.comment = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.creator);
        parcel.writeInt(this.created);
        parcel.writeInt(this.modified);
        parcel.writeString(this.commentId);
        parcel.writeString(this.fileId);
        parcel.writeString(this.comment);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

}
