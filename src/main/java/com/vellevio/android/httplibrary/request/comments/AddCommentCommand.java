/*
 * Builds the JSON body for the addcmmnt command: one AddCommentParameter wrapped in a params array
 * and serialised by the shared Jackson mapper, with properties in alphabetical order and null
 * fields dropped. CommentsRequester.addComment uploads the bytes from getAsJSONByteArray and
 * parses the reply as a Comment list.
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
public class AddCommentCommand extends Command {
    private final String TAG = AddCommentCommand.class.getSimpleName();

    /**
     * Serialised as a JSON array even though the constructor only ever puts one entry in it.
     */
    @JsonProperty("params") private AddCommentParameter[] params;

    public AddCommentCommand(String folder, String file, String comment) {
        setCommand("addcmmnt");
        List<AddCommentParameter> params = new ArrayList<AddCommentParameter>();
        params.add(new AddCommentParameter(folder, file, comment));
        this.params = params.toArray(new AddCommentParameter[0]);
    }

    @Override
    @JsonIgnore
    public byte[] getAsJSONByteArray() {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return getAsJSONString().getBytes();
    }

    @Override
    @JsonIgnore
    @SneakyThrows
    public String getAsJSONString() {
        // @SneakyThrows lets Jackson's checked exception escape undeclared, so a serialisation
        // failure reaches the caller of getAsJSONByteArray unchecked. @JsonIgnore on both getters
        // keeps Jackson from treating them as properties and calling them again while serialising
        // this object.
        ObjectMapper mapper = JsonUtils.getMapper();
        return mapper.writeValueAsString(this);
    }

}
