package com.vellevio.android.httplibrary.multipart;

import android.util.Log;

import com.vellevio.android.httplibrary.request.faulttolerant.ProgressCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a file as a series of multipart requests, one chunk each. chunkStream is shared by every
 * request, so its position carries from one chunk to the next.
 */
public abstract class MultipartFile extends Multipart {

	protected final String logTag = this.getClass().getSimpleName();

    protected static final String LINE_BREAK = "\r\n";
    protected final static String CHARSET_NAME = "utf-8";
    protected static final String CONTENT_TYPE_HEADER = "Content-Type";
    protected static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
    protected static final String CONTENT_LENGTH_HEADER = "Content-Length";
    /**
     * Must equal Multipart.BOUNDARY: part headers use this token, but the footer comes from
     * Multipart.getFooterBytes().
     */
    protected static final String BOUNDARY_TOKEN = "----------------CEE79FBC5322EF9F";
    public static final String BOUNDARY_DASHES = "--------------CEE79FBC5322EF9F";
    protected static final String BOUNDARY_LINE_TOKEN = BOUNDARY_TOKEN + LINE_BREAK;
    protected static String FOOTER_TOKEN = LINE_BREAK + BOUNDARY_TOKEN + "--" + LINE_BREAK + LINE_BREAK;
    /**
     * 3 MiB = 3,145,728 bytes. Read when chunkStream is built and again by each
     * MultipartInputStream for its length, so changing it after construction makes the two
     * disagree.
     */
    public static int DEFAULT_CHUNK_SIZE = 1024 * 1024 * 3;

    // Key constant names for file upload
    protected final String guiKey = "gui";
    protected final String appendAction = "append";
    protected final String fileDestKey = "fcpdst";
    protected final String folderDestKey = "fldrdest";
    protected final String overwriteKey = "fovr";
    protected final String transactionKey = "tid";
    protected final String setModDateKey = "setmdate";
    protected final String startMarker = "start";
    protected final String middleMarker = "1";
    protected final String endMarker = "end";

    // Fields for file uploading that change
    private boolean startMarkerSuppressed;
    protected boolean firstChunk = true;
    protected String fileName;
    protected long fileLength;
    protected ChunkLimitedInputStream chunkStream;

    private byte[] headerBytes;

    /**
     * Append an attached file header to a string builder.
     * @param builder   String builder to which this header will be added.
     */
    private void appendAttachmentHeader(StringBuilder builder) {
        builder.append(BOUNDARY_LINE_TOKEN);
        builder.append("Content-Disposition: form-data; name=\"ATTFILE\""+ LINE_BREAK);
        builder.append(LINE_BREAK);
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        chunkStream.setProgressCallback(progressCallback);
    }

    /**
     * Close the input stream for this file.
     */
    public void closeStream() {
        try {
            // Later reads of the chunk stream throw ClosedByUserException.
            chunkStream.closeByUser(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Create an input stream with a multipart header added to the start and a multipart footer added to the end.
     * You must use a subtype of {@link MultipartFile} to create the instance on which this method is invoked.
     *
     * @return  A stream which wraps the current chunk of this file with a multipart header and footer.
     */
    public MultipartInputStream createInputStream() {
        // Part headers come first and the attachment header last, so the file bytes follow it
        // directly. Call once per chunk; the new stream starts a fresh chunk.
        StringBuilder builder = new StringBuilder();
        appendPartHeaders(builder);
        appendAttachmentHeader(builder);
        String headers = builder.toString();
        Log.d(logTag, headers);
        headerBytes = toBytes(headers, CHARSET);
        return new MultipartInputStream(headerBytes, chunkStream);
    }

    public long getFileLength() {
        return fileLength;
    }

    /**
     * Check if the file has more data that has not been read from it
     * @return  True if there are more bytes available for reading.
     */
    public boolean hasMoreData(){
        return chunkStream.hasRemaining();
    }

    /**
     * Attach a file segment to an HTTP request with the correct header to indicate where the segment goes in the whole file.
     * @param builder   The full request as a StringBuilder instance.
     *                  Headers should be set in {@link #appendPartHeaders(StringBuilder builder)}.
     */
    protected void appendChunkMarker(StringBuilder builder) {
        // Check if this is the first chunk of the file
        if (firstChunk) {

            // If all of the data can be read in a single chunk, don't add any marker.
            if (chunkStream.isLastChunk()) {
                return;
            }
            // Not all of the data can be read, so use different file markers for the rest of the file.
            firstChunk = false;

            // No start marker suppression, so use the start marker on this segment.
            // Otherwise the same file marker as the middle segments is used.
            if (!startMarkerSuppressed) {
                appendField("append", startMarker, builder);
                return;
            }
        }

        // This is a middle or end segment, so check which type
        if (!chunkStream.isLastChunk()) {
            appendField("append", middleMarker, builder);
        } else {
            appendField("append", endMarker, builder);
        }
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Allow subtypes to append different headers for the part.
     * Implementation is required, must not be null.
     *
     * @param builder   String builder into which the headers will be added.
     *                  Use {@link #appendField(String name, String value, StringBuilder builder)}
     *                  to build the header fields.
     */
    protected abstract void appendPartHeaders(StringBuilder builder);

    /**
     * Get the multipart Content-Type of the file.
     * Implementation is required, must not be null.
     *
     * @return  The Content-Type of this file as a string.
     */
    public abstract String getContentType();

    protected MultipartFile(File file, long bytesReadAlready, boolean startMarkerSuppressed) throws IOException {
        // The FileInputStream opened here is closed by closeStream() or once the whole file has
        // been read.
        this(new FileInputStream(file), file.getName(), file.length(), bytesReadAlready, startMarkerSuppressed);
    }

    protected MultipartFile(InputStream inputStream, String fileName, long fileLength, long bytesReadAlready, boolean startMarkerSuppressed) throws IOException {
        // A resumed upload already sent its first chunk, so it never gets a start marker.
        if (bytesReadAlready > 0) firstChunk = false;
        this.chunkStream = new ChunkLimitedInputStream(inputStream, DEFAULT_CHUNK_SIZE, fileLength, bytesReadAlready);
        this.fileName = fileName;
        this.fileLength = fileLength;
        this.startMarkerSuppressed = startMarkerSuppressed;
    }
}
