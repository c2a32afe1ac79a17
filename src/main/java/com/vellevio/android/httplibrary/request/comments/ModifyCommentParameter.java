/*
 * Carries the id and new text of a comment to be modified, which Jackson writes as the keys "id"
 * and "cmmnt" in alphabetic order and leaves out when null. Only the constructor Base64-encodes
 * the text; the setters store their values unchanged.
 */
package com.vellevio.android.httplibrary.request.comments;

import android.util.Base64;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.request.ServerParams;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JacksonDataModel
public class ModifyCommentParameter implements ServerParams
{
   private final String TAG = ModifyCommentParameter.class.getSimpleName();

   @JsonProperty("id")
   private String commentId;

   @JsonProperty("cmmnt")
   private String comment;

   public ModifyCommentParameter(String id, String comment)
   {
      this.commentId = id;
      // The bytes come from the platform default charset, and NO_WRAP keeps the Base64 output on a
      // single line with no line breaks. A null comment throws NullPointerException here.
      this.comment = Base64.encodeToString(comment.getBytes(), Base64.NO_WRAP);
   }

   public String getComment()
   {
      return comment;
   }

   public String getCommentId()
   {
      return commentId;
   }

   public void setComment(String comment)
   {
      // Stores the value exactly as given, without the Base64 step the constructor applies.
      this.comment = comment;
   }

   public void setCommentId(String commentId)
   {
      this.commentId = commentId;
   }
}
