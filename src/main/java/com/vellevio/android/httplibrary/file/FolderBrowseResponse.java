/*
 * Parses a JSON folder browse reply into an object holding the RemoteFolder under the "folder"
 * key. The String and InputStream factories turn their input into bytes and delegate to the
 * byte-array overload, which uses the shared JsonUtils mapper; unknown keys are ignored.
 */
package com.vellevio.android.httplibrary.file;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Response of a folder browse request.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class FolderBrowseResponse {

    @JsonProperty("folder")
    private RemoteFolder folder;

    public static FolderBrowseResponse createBrowseResponseFromJSON(String jsonString) throws IOException {
        // Encodes with the platform default charset before delegating.
        return createBrowseResponseFromJSON(jsonString.getBytes());
    }


    public RemoteFolder getBrowsedFolder() {
        // Null when the reply had no "folder" key.
        return folder;
    }

    public static FolderBrowseResponse createBrowseResponseFromJSON(InputStream inputStream) throws IOException {
        // Buffers the whole stream in memory; closing the stream is left to the caller.
        return createBrowseResponseFromJSON(IOUtils.toByteArray(inputStream));
    }

    public static FolderBrowseResponse createBrowseResponseFromJSON(byte[] input) throws IOException {
        return JsonUtils.getMapper().readValue(input, FolderBrowseResponse.class);
    }
}
