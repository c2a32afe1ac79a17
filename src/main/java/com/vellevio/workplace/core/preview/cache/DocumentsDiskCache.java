package com.vellevio.workplace.core.preview.cache;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk cache for storing document pages and associated metadata
 * (number of pages as String value) using an LRU disk cache.
 * <p/>
 * The underlying cache is opened lazily on first access instead of in the constructor.
 */
public class DocumentsDiskCache {

	public static final String TAG = GenericUtils.getClassSimpleName(DocumentsDiskCache.class);

	private DiskLruCache diskLruCache;
	private final File directory;
	private final long maxSizeBytes;

	public DocumentsDiskCache(final File directory, long maxSizeBytes) {
		this.maxSizeBytes = maxSizeBytes;
		this.directory = directory;
	}

	private void open() throws IOException {
		if(diskLruCache == null) {
			// Opened on the first read or write; later calls reuse the same instance.
			diskLruCache = DiskLruCache.open(directory, 1, 1, maxSizeBytes);
		}
	}

	/**
	 * @return page disk cache data or null if data does not exist
	 */
	public PageData readPage(final Key.Page key) throws IOException {
		open();
		PageData result = null;
		final DiskLruCache.Snapshot snapshot = diskLruCache.get(key.toString());
		if (snapshot != null) {
			InputStream inputStream = snapshot.getInputStream(0);
			try {
				result = PageData.fromStream(inputStream);
				// A stored entry that yields null bytes surfaces as IOException rather than as a
				// PageData without bytes.
				checkNotNull(result.getBytes(),
						"Failed to retrieve " + key.toString());
			} finally {
				// The stream and the snapshot are released even when reading or the check throws.
				GenericUtils.closeQuietlyWithTag(TAG, new Closeable[]{inputStream});
				snapshot.close();
			}
		}
		return result;
	}

	/**
	 * @return page count or -1 if value does not exist
	 */
	public int readCount(final Key.Count key) throws IOException {
		open();
		int result = -1;
		final DiskLruCache.Snapshot snapshot = diskLruCache.get(key.toString());
		if (snapshot != null) {
			InputStream inputStream = snapshot.getInputStream(0);
			try {
				byte[] bytes = GenericUtils.readBytes(inputStream);
				// Decoded with the platform default charset, matching writeCount(). Non-numeric
				// content throws NumberFormatException to the caller.
				result = Integer.parseInt(new String(bytes));
				checkPageCount(result);
			} finally {
				GenericUtils.closeQuietlyWithTag(TAG, new Closeable[]{inputStream});
				snapshot.close();
			}
		}
		return result;
	}

	/**
	 * Write a page into the disk cache. Pages without bytes are not written.
	 *
	 * @throws IOException if writing fails or another edit of the same key is in progress
	 */
	public void writePage(final Key.Page key, final PageData value)
			throws IOException {
		checkNotNull(value, "value must be non-null");
		if (value.getBytes() == null) {
			// Returns before open(), so a page without bytes never touches the disk cache.
			return;
		}
		open();
		final DiskLruCache.Editor editor = diskLruCache.edit(key.toString());
		checkNotNull(editor, "Another edit() in progress, synchronization error!");
		OutputStream ostream = editor.newOutputStream(0);
		try {
			ostream.write(value.getBytes());
			ostream.flush();
		} finally {
			GenericUtils.closeQuietlyWithTag(TAG, new Closeable[]{ostream});
			// Runs even if write() throws, and only after the stream has been closed.
			editor.commit();
			diskLruCache.flush();
		}
	}

	/**
	 * Write a page count into the disk cache.
	 *
	 * @throws IOException if writing fails or another edit of the same key is in progress
	 */
	public void writeCount(final Key.Count key, final int value)
			throws IOException {
		// Checked before open(), so a rejected count never reaches the disk.
		checkPageCount(value);
		open();
		final DiskLruCache.Editor editor = diskLruCache.edit(key.toString());
		checkNotNull(editor, "Another edit() in progress, synchronization error!");
		OutputStream ostream = editor.newOutputStream(0);
		try {
			String intValue = String.valueOf(value);
			ostream.write(intValue.getBytes());
			ostream.flush();
		} finally {
			GenericUtils.closeQuietlyWithTag(TAG, new Closeable[]{ostream});
			editor.commit();
			diskLruCache.flush();
		}
	}

	public void close() {
		// There is nothing to close if no read or write ever opened the cache.
		if (diskLruCache == null) {
			return;
		}
		try {
			diskLruCache.flush();
			diskLruCache.close();
		} catch (IOException e) {
			// IOExceptions are logged, not rethrown.
			Logz.logErrorWithThrowableTo(TAG,
					"Error closing DiskCache", e, true, true);
		}
	}

	private void checkNotNull(Object value, String msg) throws IOException {
		if (value == null) {
			throw new IOException(msg);
		}
	}

	private void checkPageCount(int value) {
		// Only -1 is refused, since readCount() returns it for a missing entry; other negative
		// values pass.
		if (value == -1) {
			throw new IllegalStateException(
					"Page count must be greated than or equal to 0 in disk cache, was: "
							+ value);
		}
	}

	/**
	 * Simple wrapper object representing the content of a document page as byte array
	 */
	public static class PageData {

		private final byte[] bytes;

		private PageData(final byte[] bytes) {
			this.bytes = bytes;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public boolean hasBytes() {
			return bytes != null;
		}

		public static PageData fromStream(InputStream stream) {
			byte[] bytes = GenericUtils.readBytes(stream);
			return new PageData(bytes);
		}

		/**
		 * Accepts null; writePage() then skips the page.
		 */
		public static PageData fromBytes(byte[] bytes) {
			return new PageData(bytes);
		}

	}

}
