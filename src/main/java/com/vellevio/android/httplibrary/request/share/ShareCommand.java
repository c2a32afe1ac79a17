/*
 * Builds the JSON body of a share request: a command named share whose params object holds the
 * share settings. It is serialized with the shared mapper, with keys in alphabetical order.
 */
package com.vellevio.android.httplibrary.request.share;

import lombok.SneakyThrows;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.Command;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@JacksonDataModel
public class ShareCommand extends Command
{
    private final String TAG = ShareCommand.class.getSimpleName();

    /**
     * Serialized under the params key; ShareParameter's own annotations decide which of its fields
     * appear.
     */
    @JsonProperty("params")
    private ShareParameter shareParameter;

    public ShareCommand(String filePath, String recipients,
                        boolean preview, boolean html, boolean everyone, String password, String userText,
                        String subject, long validUntil)
    {
        super();
        setCommand("share");
        shareParameter = new ShareParameter(filePath, recipients, preview, html, everyone, password, userText, subject, validUntil);
    }

    @JsonIgnore
    @Override
    public byte[] getAsJSONByteArray()
    {
        // getBytes uses the platform default charset.
        return (getAsJSONString()).getBytes();
    }

    /**
     * SneakyThrows lets a Jackson serialization failure escape without a throws clause.
     */
    @JsonIgnore
    @Override
    @SneakyThrows
    public String getAsJSONString()
    {
        ObjectMapper mapper = JsonUtils.getMapper();
        return mapper.writeValueAsString(this);
    }
}
