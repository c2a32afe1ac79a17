/*
 * Reads a source stream as a series of chunks of at most chunkLimit bytes. Reads return -1 once
 * the current chunk is full or the declared total length is reached. resetChunk starts the next
 * chunk, while bytesRead keeps counting across chunks. The constructor can skip bytes already
 * sent, so reading resumes partway through the file. A whole-number percentage goes to an optional
 * callback about every 1% of the total. A plain close only closes the source after the full length
 * is read; closeByUser closes it at once, and passing true makes later reads throw.
 */
package com.vellevio.android.httplibrary.multipart;

import android.util.Log;

import com.vellevio.android.httplibrary.exception.ClosedByUserException;
import com.vellevio.android.httplibrary.request.faulttolerant.ProgressCallback;

import java.io.IOException;
import java.io.InputStream;

public class ChunkLimitedInputStream extends InputStream {

	private final String logTag = ChunkLimitedInputStream.class.getSimpleName();
	private final InputStream sourceStream;

	/** Record of the total chunk size */
	private final int chunkLimit;

	/** The number of bytes which have been read for this chunk */
	private int chunkBytesRead;

	/** True if this chunk is finished */
	private boolean chunkFinished;
	
	/** Total number of bytes for the entire stream */
	private final long totalLength;

	/** Total number of bytes which have been read from the stream */
	private long bytesRead;
	
	/** true if the stream was closed by the user */
	private boolean closedByUser;
	
	private ProgressCallback progressCallback;
	private final double progressRatio = 0.01;
	private long lastReportedBytes = 0;
	private long progressStepBytes = 0;
	
	private void reportProgress() {
		// Reports only when bytesRead has moved more than one step past the last report, or has
		// hit the exact end; e.g. with total 1000 and step 10, single-byte reads report at 11
		// (1%), 22 (2%), and so on, and at 1000 (100%).
		if (bytesRead > lastReportedBytes + progressStepBytes || bytesRead == totalLength) {
			// An empty stream counts as fully read
			int progress = totalLength > 0 ? (int) (bytesRead * 100 / totalLength) : 100;
			if (progressCallback != null) {
				progressCallback.onProgress(progress);
			}
			lastReportedBytes = bytesRead;
		}
	}
	
	public void setProgressCallback(ProgressCallback progressCallback) {
		this.progressCallback = progressCallback;
	}

	public ChunkLimitedInputStream(InputStream sourceStream, int chunkSize, long fileSize) throws IOException {
		this(sourceStream, chunkSize, fileSize, 0);
	}
	
	public ChunkLimitedInputStream(InputStream sourceStream, int chunkSize, long fileSize,
			long bytesReadAlready) throws IOException {
		this.sourceStream = sourceStream;
		this.chunkLimit = chunkSize;
		this.totalLength = fileSize;
		this.bytesRead = bytesReadAlready;
		// skip may return 0 before the end, so one read() decides: end of stream stops the loop,
		// otherwise that byte counts as skipped.
		long remainingToSkip = bytesReadAlready;
		while (remainingToSkip > 0) {
			long skipped = this.sourceStream.skip(remainingToSkip);
			if (skipped <= 0) {
				if (this.sourceStream.read() == -1) {
					break;
				}
				skipped = 1;
			}
			remainingToSkip -= skipped;
		}
		// Step is 1% of fileSize, e.g. 3,000,000 bytes gives 30,000; files under 100 bytes get a
		// step of 0, so every read that moves forward reports.
		progressStepBytes = (long) (fileSize * progressRatio);
	}

	public void closeByUser(boolean closedByUser) throws IOException {
		Log.d(logTag, "Total read: " + bytesRead);
		this.closedByUser = closedByUser;
		this.sourceStream.close();
	}

	@Override
	public int available() throws IOException {
		if (this.chunkFinished)
			return 0;

		// Caps the source's count at what is left in this chunk, e.g. limit 100, 80 read, source
		// has 50, returns 20.
		if (sourceStream.available() > chunkLimit - chunkBytesRead)
			return chunkLimit - chunkBytesRead;

		return sourceStream.available();
	}

	@Override
	public void close() throws IOException {
		// Closing before the declared length is reached leaves the source open, so the next chunk
		// can continue reading from it.
		if (bytesRead == totalLength) {
			closeByUser(false);
		}
	}

	/** Returns the number of bytes left in the stream if this is the last chunk, otherwise -1 **/
	public long remainingInChunk() {
		if (isLastChunk()) {
			return totalLength - bytesRead;
		} else {
			return -1;
		}
	}

	public boolean hasRemaining() {
		return bytesRead < totalLength;
	}
	
	public boolean isLastChunk() {
		// Compares what remains of the whole stream, not of the current chunk, with the limit;
		// e.g. limit 100, total 250, 150 read leaves 100, so true.
		return totalLength - bytesRead <= chunkLimit;
	}
	
	/**
	 * Needed before each new chunk, since a finished chunk keeps returning -1 until this clears
	 * the flag.
	 */
	public void resetChunk() {
		chunkBytesRead = 0;
		chunkFinished = false;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		if (chunkFinished)
			return -1;

		if (closedByUser) {
			throw new ClosedByUserException("Stream was closed by user");
		}

		// Never asks the source for more than the chunk has left, so a chunk stops at exactly
		// chunkLimit bytes even with a larger buffer.
		int bytesToRead = buffer.length < chunkLimit - chunkBytesRead ? 
				buffer.length : chunkLimit - chunkBytesRead;

		int bRead = sourceStream.read(buffer, 0, bytesToRead);

		if (bRead != -1) {
			chunkBytesRead += bRead;
			bytesRead += bRead;
		}

		reportProgress();

		// Reaching the declared total also ends the chunk, so the next read returns -1 without
		// touching the source.
		if (chunkBytesRead >= chunkLimit || bytesRead >= totalLength) {
			chunkFinished = true;
		}

		return bRead;
	}

	@Override
	public int read() throws IOException {
		if (chunkFinished)
			return -1;

		if (closedByUser) {
			throw new ClosedByUserException("Stream was closed by user");
		}
		int bRead = sourceStream.read();

		if (bRead != -1) {
			chunkBytesRead++;
			bytesRead++;
		}

		reportProgress();

		if (chunkBytesRead >= chunkLimit || bytesRead >= totalLength) {
			chunkFinished = true;
		}

		return bRead;
	}

}
