/*
 * Presents a multipart request body as one stream: the header bytes first, then the current chunk
 * of the file stream, then the fixed footer. It moves to the next part when the current one
 * returns -1. The constructor resets the file stream for a new chunk and works out the body length
 * ahead of time. After close, reads throw.
 */
package com.vellevio.android.httplibrary.multipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MultipartInputStream extends InputStream {

	private boolean closed;
	
	private boolean inHeader = true;
	private boolean inFooter = false;
	
	private ByteArrayInputStream headerStream = null;
	private ChunkLimitedInputStream fileStream = null;
	private ByteArrayInputStream footerStream = null;
	
	private long totalLength = 0;
	private final double progressRatio = 0.05;
	
	public MultipartInputStream(byte[] header, ChunkLimitedInputStream fileChunk) {
		headerStream = new ByteArrayInputStream(header);
		fileStream = fileChunk;
		// Resetting first lets a shared file stream that finished the previous chunk return this
		// chunk's bytes.
		fileChunk.resetChunk();
		footerStream = new ByteArrayInputStream(Multipart.getFooterBytes());
		
		// Add up total length
		totalLength += header.length;
		
		// Only the last chunk counts its exact remainder; any other chunk is counted as a full
		// DEFAULT_CHUNK_SIZE (3,145,728 bytes). Header and footer lengths are added on either
		// side.
		if (fileChunk.isLastChunk()) {
			totalLength += fileChunk.remainingInChunk();
		} else {
			totalLength += MultipartFile.DEFAULT_CHUNK_SIZE;
		}

		totalLength += Multipart.getFooterBytes().length;
	}
	
	@Override
	public void close() throws IOException {
		closed = true;
		
		try {
			headerStream.close();
		} catch (Exception e) {}
		
		try {
			fileStream.close();
		} catch (Exception e) {}

		try {
			footerStream.close();
		} catch (Exception e) {}
		
		super.close();
	}
	
	/**
	 * Closes the file's source at once, even when the whole file has not been read.
	 */
	public void closeFileChunk() throws IOException {
		fileStream.closeByUser(false);
	}
	
	public long getTotalLength() {
		return totalLength;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		if (closed) {
			throw new IOException("Stream Closed");
		}
		
		int bRead;
		
		if (inHeader) {
			bRead = headerStream.read(buffer);
			
			if (bRead != -1) {
				return bRead;
			} else {
				headerStream.close();
				inHeader = false;
			}
			
		}

		if (!inHeader && !inFooter) {
			bRead = fileStream.read(buffer);
			
			if (bRead != -1) {
				return bRead;
			} else {
				// This close only closes the file's source after the whole file is read, so
				// earlier chunks leave it open for the next body.
				fileStream.close();
				inFooter = true;
			}
		}
		
		if (inFooter) {
			bRead = footerStream.read(buffer);

			if (bRead == -1) {
				footerStream.close();
			}
			
			return bRead;
		}
		
		return 0;
	}
	
	@Override
	public int read() throws IOException {
		if (closed) {
			throw new IOException("Stream Closed");
		}
		
		int bRead;
		
		if (inHeader) {
			bRead = headerStream.read();
			
			if (bRead != -1) {
				return bRead;
			} else {
				headerStream.close();
				inHeader = false;
			}
			
		}

		if (!inHeader && !inFooter) {
			bRead = fileStream.read();
			
			if (bRead != -1) {
				return bRead;
			} else {
				fileStream.close();
				inFooter = true;
			}
		}
		
		if (inFooter) {
			bRead = footerStream.read();

			if (bRead == -1) {
				footerStream.close();
			}
			
			return bRead;
		}
		
		return 0;
	}
	
}
