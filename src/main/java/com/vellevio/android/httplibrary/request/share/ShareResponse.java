/*
 * Maps one entry of the server's JSON reply to a share request: the share link in three forms, a
 * status code, the share id and the recipient. createShareResponseFromJSON turns the whole reply
 * into an array, and unknown keys are skipped.
 */
package com.vellevio.android.httplibrary.request.share;

import java.io.IOException;
import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class ShareResponse
{
    private final String TAG = ShareResponse.class.getSimpleName();

    /**
     * getStatus can be compared with this value to tell whether an entry succeeded.
     */
    public static final int STATUS_SUCCESS = 0;

    @JsonProperty("sharelink")
    private String shareLink;

    @JsonProperty("sharelinkmac")
    private String shareLinkMac;

    @JsonProperty("sharelinkccs")
    private String shareLinkCCS;

    @JsonProperty("status")
    private int status;

    @JsonProperty("shareid")
    private String shareId;

    @JsonProperty("recipient")
    private String recipient;

    /**
     * Expects the reply to be a JSON array. An empty array gives a zero-length result, and
     * malformed JSON throws IOException.
     */
    @JsonIgnore
    public static ShareResponse[] createShareResponseFromJSON(String json) throws IOException
    {
        ObjectMapper mapper = JsonUtils.getMapper();
        return mapper.readValue(json, mapper.getTypeFactory().constructArrayType(ShareResponse.class));
    }

    public String getRecipient()
    {
        return recipient;
    }

    public String getShareId()
    {
        return shareId;
    }

    public String getShareLink()
    {
        return shareLink;
    }

    public String getShareLinkCCS()
    {
        return shareLinkCCS;
    }

    public String getShareLinkMac()
    {
        return shareLinkMac;
    }

    public int getStatus()
    {
        return status;
    }
}
