/*
 * Builds the JSON body for the modcmmnt command, which names the folder and file whose comments
 * are requested, wrapped as a one-element params array like AddCommentCommand.
 * CommentsRequester.modifyComments uploads the bytes from getAsJSONByteArray and parses the reply
 * as a Comment list.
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

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JacksonDataModel
public class ModifyCommentCommand extends Command {
    private final String TAG = ModifyCommentCommand.class.getSimpleName();

    /**
     * Package-private, unlike the private params of the other commands. It is serialised as an
     * array even though it holds one entry.
     */
    @JsonProperty("params") ModifyCommentParameter[] params;

    public ModifyCommentCommand(String folder, String file) {
        setCommand("modcmmnt");
        List<ModifyCommentParameter> params = new ArrayList<ModifyCommentParameter>();
        // Folder and file are passed to ModifyCommentParameter in the order received.
        params.add(new ModifyCommentParameter(folder, file));
        this.params = params.toArray(new ModifyCommentParameter[0]);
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
        // @SneakyThrows lets Jackson's checked exception escape undeclared. @JsonIgnore keeps
        // Jackson from serialising these getters as properties and calling them again during
        // serialisation.
        ObjectMapper mapper = JsonUtils.getMapper();
        return mapper.writeValueAsString(this);
    }
}
