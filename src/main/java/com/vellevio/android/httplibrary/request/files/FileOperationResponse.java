/*
 * Parses the server's reply to a file command into the FileOperationResult array found under
 * "results". The String and InputStream overloads both turn their input into bytes and delegate to
 * the byte[] overload, which reads with the shared mapper from JsonUtils. Unknown keys in the
 * reply are ignored.
 */
package com.vellevio.android.httplibrary.request.files;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class FileOperationResponse {

    private final String TAG = FileOperationResponse.class.getSimpleName();

    @JsonProperty(value = "results")
    private FileOperationResult[] results;

    public static FileOperationResponse createFileOperationResponseFromJSON(String json) throws IOException {
        // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
        return createFileOperationResponseFromJSON(json.getBytes());
    }

    public static FileOperationResponse createFileOperationResponseFromJSON(InputStream json) throws IOException {
        // Reads the whole stream into memory; IOUtils.toByteArray does not close the stream, so
        // the caller must.
        return createFileOperationResponseFromJSON(IOUtils.toByteArray(json));
    }

    /**
     * Returns the stored array itself, or null when the reply had no "results" key.
     */
    public FileOperationResult[] getResults() {
        return results;
    }

    public static FileOperationResponse createFileOperationResponseFromJSON(byte[] json) throws IOException {
        // Malformed JSON surfaces as an IOException, because Jackson's processing exceptions
        // extend it.
        return JsonUtils.getMapper().readValue(json, FileOperationResponse.class);
    }
}
