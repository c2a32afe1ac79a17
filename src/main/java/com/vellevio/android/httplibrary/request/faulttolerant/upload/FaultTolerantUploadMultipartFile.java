/*
 * Builds the multipart body for one chunked, resumable upload. Each part carries the fields gui,
 * tid and setmdate ahead of a chunk marker, tying every chunk to its transaction and passing the
 * file's modification time. One constructor takes a File and reads its name and time; the other
 * takes a stream with an explicit name and time.
 */
package com.vellevio.android.httplibrary.request.faulttolerant.upload;

import com.vellevio.android.httplibrary.multipart.MultipartFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FaultTolerantUploadMultipartFile extends MultipartFile {
    private final String logTag2 = FaultTolerantUploadMultipartFile.class.getSimpleName();
    private String transactionId;
    private long lastModified;
    private String fileName2;

    public FaultTolerantUploadMultipartFile(InputStream in, String name, long alreadyUploaded,
                                            String transactionId, long lastModified, boolean oldServerVersion) throws IOException {
        super(in, name, alreadyUploaded, lastModified, oldServerVersion);
        this.transactionId = transactionId;
        this.fileName2 = name;
        this.lastModified = lastModified;
    }

    @Override
    protected void appendPartHeaders(StringBuilder postDataBuilder) {
        appendField("gui", "1", postDataBuilder);
        appendField("tid", transactionId, postDataBuilder);
        // Milliseconds become whole seconds, truncated: 12345678 ms is sent as 12345.
        appendField("setmdate", String.valueOf(lastModified / 1000), postDataBuilder);
        appendChunkMarker(postDataBuilder);
    }

    @Override
    public String getContentType() {
        return fileName2;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * FaultTolerantUploadManager uses this constructor; alreadyUploaded is passed on to
     * MultipartFile as the offset the data starts from.
     */
    public FaultTolerantUploadMultipartFile(File file, String transactionId, long alreadyUploaded, boolean oldServerVersion) throws IOException {
        super(file, alreadyUploaded, oldServerVersion);
        this.transactionId = transactionId;
        this.fileName2 = file.getName();
        this.lastModified = file.lastModified();
    }
}
