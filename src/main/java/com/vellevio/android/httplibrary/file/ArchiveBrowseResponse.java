/*
 * Parses a JSON archive browse reply into an object holding the RemoteArchive found under the
 * "archive" key. The String and InputStream factories both turn their input into bytes and
 * delegate to the byte-array overload, which runs the shared mapper from JsonUtils. Unknown keys
 * are ignored, so extra fields in the reply do not make parsing fail.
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
 * Response of an archive browse request.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class ArchiveBrowseResponse {

    @JsonProperty("archive")
    private RemoteArchive archive;

    public static ArchiveBrowseResponse createArchiveBrowseResponseFromJSON(String jsonString) throws IOException {
        // Encodes the string with the platform default charset, then hands the bytes to the
        // byte-array parser.
        return createArchiveBrowseResponseFromJSON(jsonString.getBytes());
    }


    public RemoteArchive getBrowsedArchive() {
        // Null when the reply had no "archive" key.
        return archive;
    }

    public static ArchiveBrowseResponse createArchiveBrowseResponseFromJSON(InputStream inputStream) throws IOException {
        // Reads the whole stream into memory first; this method does not close the stream, so the
        // caller still owns it.
        return createArchiveBrowseResponseFromJSON(IOUtils.toByteArray(inputStream));
    }

    public static ArchiveBrowseResponse createArchiveBrowseResponseFromJSON(byte[] input) throws IOException {
        return JsonUtils.getMapper().readValue(input, ArchiveBrowseResponse.class);
    }
}
