/*
 * Builds the JSON body for the cmmntchngd command, which asks which comments on a file changed
 * since a given value. Unlike the add and modify commands, its params is a single object rather
 * than an array. CommentsRequester.getChangedComments uploads the bytes and parses the reply into
 * a ChangedCommentResponse.
 */
package com.vellevio.android.httplibrary.request.comments;

import lombok.SneakyThrows;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.Command;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JacksonDataModel
public class ChangedCommentCommand extends Command {
    private final String TAG = ChangedCommentCommand.class.getSimpleName();

    /**
     * A single object, so the JSON reads "params":{...} with no array around it.
     */
    @JsonProperty("params") private ChangedCommentParameter params;

    public ChangedCommentCommand(String folder, String file, long since, List<String> commentIds) {
        setCommand("cmmntchngd");
        this.params = new ChangedCommentParameter(folder, file, since, commentIds);
    }

    @Override
    @JsonIgnore
    public byte[] getAsJSONByteArray() {
        // The string's bytes in the default charset, which is UTF-8 on Android.
        return getAsJSONString().getBytes();
    }

    @Override
    @JsonIgnore
    @SneakyThrows
    public String getAsJSONString() {
        // @SneakyThrows rethrows Jackson's checked exception undeclared, and @JsonIgnore keeps
        // these two getters out of the serialised properties.
        ObjectMapper mapper = JsonUtils.getMapper();
        return mapper.writeValueAsString(this);
    }

}
