/*
 * Copies bytes from an InputStream to an OutputStream in chunks of up to bufferSize bytes. Copying
 * ends at the byte limit, at end of input, or after another thread calls stop. Checked I/O
 * exceptions escape unwrapped and undeclared through sneakyThrow.
 */
package com.vellevio.tpm;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for copying the contents of an InputStream to an 
 * OutputStream.
 */

public class StreamCopier {
	
	/**
	 * volatile so a stop from another thread is seen by the loop. It is checked only after each
	 * chunk and never cleared, so later copies on this object end after one chunk.
	 */
	private volatile boolean stopped = false;
	private int bufferSize = 1024;
	private boolean autoFlush = false; 
	
	public StreamCopier() {
		this(1024);
	}
	
	public long copy(InputStream in, OutputStream out) {
		return copy(in, out, Long.MAX_VALUE);		
	}
	
	public StreamCopier(int bufferSize) {
		this(bufferSize, false);
	}
	
	public long copy(InputStream in, OutputStream out, long maxBytes) {
		try {
			int actualBufferSize = bufferSize;
			byte[] buffer = new byte[bufferSize];
			int bytesRead = 0;
			long totalBytesRead=0;
			do {
				// The chunk size only ever shrinks, down to the bytes left under the limit. With a
				// size of 1024 and maxBytes of 2500, the reads ask for 1024, 1024, then 452.
				if ((maxBytes-totalBytesRead)<actualBufferSize) {
					actualBufferSize = (int)(maxBytes - totalBytesRead);
				}
				bytesRead = in.read(buffer, 0 , actualBufferSize);
				if (bytesRead>0) {
					if ((totalBytesRead+bytesRead)>maxBytes) {
						bytesRead = (int)(maxBytes-totalBytesRead);
					}
					out.write(buffer,0,bytesRead);
					if (autoFlush) out.flush();
					totalBytesRead += bytesRead;
				}
			} while (bytesRead!=-1 && !stopped && (totalBytesRead<maxBytes));
			return totalBytesRead;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public StreamCopier(int bufferSize, boolean autoFlush) {
		// A size of zero or less is ignored, so the default of 1024 stays.
		if (bufferSize>0) {
			this.bufferSize = bufferSize;
		}
		this.autoFlush = autoFlush;
	}
	
	public void stop() {
		stopped = true;
	}

	/**
	 * Rethrows any throwable, including checked exceptions, unchanged.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked generic cast lets the throwable pass through as-is. The RuntimeException
		// return type only exists so callers can write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

}
