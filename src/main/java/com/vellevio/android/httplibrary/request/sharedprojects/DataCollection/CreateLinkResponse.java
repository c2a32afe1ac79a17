/*
 * Reads the server's JSON answer to a link request into an object that holds the link. The String
 * and InputStream overloads both turn their input into bytes and hand it to the byte-array
 * overload, which does the Jackson parsing. Unknown JSON fields are ignored, and a missing "link"
 * leaves the field null.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@JsonIgnoreProperties (ignoreUnknown = true)
@JacksonDataModel
public class CreateLinkResponse
{
    @JsonProperty ("link")
    private String link;

    public static CreateLinkResponse createConfigurationFromJSON(String json) throws IOException
    {
        // Converts with the platform default charset before parsing.
        return createConfigurationFromJSON(json.getBytes());
    }

    public String getLink()
    {
        return link;
    }

    public void setLink(String link)
    {
        this.link = link;
    }

    public static CreateLinkResponse createConfigurationFromJSON(InputStream in) throws IOException
    {
        // Reads the whole stream into memory and leaves closing it to the caller.
        return createConfigurationFromJSON(IOUtils.toByteArray(in));
    }

    public static CreateLinkResponse createConfigurationFromJSON(byte[] bytes) throws IOException
    {
        return JsonUtils.getMapper().readValue(bytes, CreateLinkResponse.class);
    }
}
